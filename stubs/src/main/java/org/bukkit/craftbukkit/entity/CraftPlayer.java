// Stand-in for the Paper server API: the player class; a connected player played by the console or a test.
// What the player would see or hear is recorded (seen()) and printed by the server, one line each.
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import standin.StandInServer;

public class CraftPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final PersistentDataContainer data;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private final List<String> seen = new ArrayList<>();
    private Location location;
    private final GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true;

    public CraftPlayer(StandInServer server, String name, UUID uuid, Location location, PersistentDataContainer data) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = location;
        this.data = data;
    }

    /** Records something the player sees or hears, and has the server print it. */
    public void show(String kind, String text) {
        String line = kind + ": " + text;
        synchronized (seen) {
            seen.add(line);
        }
        server.print("[" + name + "] " + line);
    }

    /** Everything shown to the player so far, one line each. */
    public List<String> seen() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    public void quit() {
        online = false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        location.getWorld().getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        show("teleport", location.toString());
        return true;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permissionDefault(permission, false);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> server.progress(this, a));
    }

    @Override
    public void sendMessage(String message) {
        show("chat", StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        show("chat", StandInServer.plain(LegacyComponentSerializer.legacySection().serialize(message)));
    }

    @Override
    public String toString() {
        return "CraftPlayer{" + name + "}";
    }
}
