// Stand-in for the Paper server API: org.bukkit.command.PluginCommand, a plugin.yml command run by its plugin.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) {
            return false;
        }
        return owner.onCommand(sender, this, commandLabel, args);
    }
}
