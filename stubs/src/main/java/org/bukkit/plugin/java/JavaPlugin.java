// Stand-in for the Paper server API: org.bukkit.plugin.java.JavaPlugin. The stand-in's loader hands in the description
// and data folder while the main class is constructed (standin.PluginLoading).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        standin.PluginLoading loading = standin.PluginLoading.current();
        this.description = loading.description();
        this.dataFolder = loading.dataFolder();
        this.logger = Logger.getLogger(description.getName());
        loading.enabler(this::setEnabled);
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return description;
    }

    /**
     * The plugin whose code holds {@code clazz}: here all plugins share the class path, so the one whose main class
     * sits in the nearest enclosing package.
     */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        String name = clazz.getName();
        JavaPlugin best = null;
        int bestLength = -1;
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            String main = p.getDescription().getMain();
            String pkg = main.substring(0, Math.max(0, main.lastIndexOf('.')));
            if (p instanceof JavaPlugin jp && (pkg.isEmpty() || name.startsWith(pkg + ".")) && pkg.length() > bestLength) {
                best = jp;
                bestLength = pkg.length();
            }
        }
        if (best == null) {
            throw new IllegalArgumentException(clazz + " is not provided by a plugin");
        }
        return best;
    }

    @Override
    public final Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * This is private and sets no defaults. Paper's public reloadConfig also attaches the jar's
     * config.yml as defaults, so a key missing from the file falls back to the bundled value.
     */
    private void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        config = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + dataFolder + "/config.yml", e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The plugin.yml command of this plugin with that name or alias, or null. */
    public PluginCommand getCommand(String name) {
        // The name is looked up exactly as given. Paper lowercases it, and if that finds no
        // command of this plugin, it retries with this plugin's name and a colon in front.
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
