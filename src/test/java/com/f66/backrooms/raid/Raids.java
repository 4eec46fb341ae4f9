package com.f66.backrooms.raid;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.api.event.BackroomsRaidLeaveEvent;
import com.f66.backrooms.api.event.BackroomsRaidStartEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * What the raid tests share: the started server with its areas ready, a soul-soil portal lit with
 * flint and steel in {@code world}, and the player's ways of walking in, queueing, clicking and placing.
 */
final class Raids implements Listener {

    final TestServer ts;
    final Raid raid;
    /** A block inside the lit portal. */
    final Location portal;
    /** "start Alice raid_1", "leave Alice extracted", in the order fired. */
    final List<String> events = new ArrayList<>();

    /**
     * Starts with the jar's config.yml, its texts {@code edits[0]} replaced by {@code edits[1]} and so on. The room
     * guards stay away: they wake near the player and can kill them while a test waits on something else.
     */
    Raids(File dir, String... edits) {
        String config;
        try (InputStream in = Raids.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            List<String> all = new ArrayList<>(List.of(edits));
            // Room guards are always turned off. Each edit must be found in the text, so a changed
            // config.yml fails here instead of leaving a test on the default.
            all.addAll(List.of("max_per_run: 24", "max_per_run: 0"));
            for (int i = 0; i < all.size(); i += 2) {
                if (!config.contains(all.get(i))) throw new IllegalStateException("not in config.yml: " + all.get(i));
                config = config.replace(all.get(i), all.get(i + 1));
            }
            // Written before the server starts, so the plugin reads this config.
            Files.writeString(new File(TestServer.data(dir), "config.yml").toPath(), config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ts = new TestServer(dir);
        raid = ts.plugin.getRaid();
        World w = Bukkit.getWorld("world");
        // The frame is 4 blocks wide and 5 high, border only. Its inside is x 11 to 12 and y -59
        // to -57.
        for (int x = 10; x <= 13; x++) {
            for (int y = -60; y <= -56; y++) {
                if (x == 10 || x == 13 || y == -60 || y == -56) {
                    w.getBlockAt(x, y, 20).setType(Material.SOUL_SOIL);
                }
            }
        }
        // Lit at a block inside the frame, with no igniting entity.
        Bukkit.getPluginManager().callEvent(new BlockIgniteEvent(w.getBlockAt(11, -59, 20),
                BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, null));
        portal = new Location(w, 11.5, -59, 20.5);
        Bukkit.getPluginManager().registerEvents(this, ts.plugin);
        // Waits at most 20 × 60 ticks for raid_1 to be ready; it does not fail if the area is
        // still not ready.
        for (int i = 0; i < 20 * 60 && !raid.areas().isReady("raid_1"); i++) {
            ts.server.tick();
        }
    }

    @EventHandler
    public void onStart(BackroomsRaidStartEvent e) {
        events.add("start " + e.getPlayer().getName() + " " + e.getLevel());
    }

    @EventHandler
    public void onLeave(BackroomsRaidLeaveEvent e) {
        events.add("leave " + e.getPlayer().getName() + " " + e.getOutcome());
    }

    /** The player steps into a nether portal where they stand (the portal event the server fires). */
    void portalAt(CraftPlayer p, Location at) {
        p.teleport(at);
        Bukkit.getPluginManager().callEvent(new PlayerPortalEvent(p, at, at, PlayerTeleportEvent.TeleportCause.NETHER_PORTAL));
        ts.server.tick();
    }

    /** Through the portal into the lobby, into raid_1's corridor, ready, and the countdown. */
    void run(CraftPlayer... players) {
        World lobby = Bukkit.getWorld(RaidLobby.WORLD);
        // Each player stands one block further north in raid_1's corridor queue.
        double z = -12.5;
        for (CraftPlayer p : players) {
            // A player already in the lobby is not sent through the portal again.
            if (!raid.inLobby(p)) {
                portalAt(p, portal);
            }
            p.teleport(new Location(lobby, 0.5, 65, z--));
        }
        // Two seconds for the queue to take them, then five for the countdown after ready.
        ts.server.tick(40);
        for (CraftPlayer p : players) {
            ts.server.playerCommand(p, "bckr pronto");
        }
        ts.server.tick(20 * 5);
    }

    RaidRun.Raider raider(CraftPlayer p) {
        return raid.runOf(p.getUniqueId()).raiders.get(p.getUniqueId());
    }

    void rightClick(CraftPlayer p, Block b) {
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                p.getInventory().getItemInMainHand(), b, BlockFace.UP, EquipmentSlot.HAND, null));
    }

    /** The player places {@code m} at {@code b}; false (and the block as before) when a listener refused it. */
    boolean place(CraftPlayer p, Block b, Material m) {
        BlockState before = b.getState();
        b.setType(m);
        BlockPlaceEvent e = new BlockPlaceEvent(b, before, b.getRelative(BlockFace.DOWN), new ItemStack(m), p, true,
                EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            // Puts the old block back without physics.
            before.update(true, false);
        }
        return !e.isCancelled();
    }

    /** An empty block with a floor beside the player, {@code skip} such blocks further on. */
    static Block free(CraftPlayer p, int skip) {
        Location at = p.getLocation();
        // Scans 9 × 9 blocks at foot level, skipping her own column. A spot needs air, a solid
        // floor, and air above.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                Block b = at.getWorld().getBlockAt(at.getBlockX() + dx, at.getBlockY(), at.getBlockZ() + dz);
                if ((dx != 0 || dz != 0) && b.getType().isAir() && b.getRelative(BlockFace.DOWN).getType().isSolid()
                        && b.getRelative(BlockFace.UP).getType().isAir() && skip-- == 0) {
                    return b;
                }
            }
        }
        throw new IllegalStateException("no free block around " + at);
    }

    static boolean saw(CraftPlayer p, String text) {
        return p.seen().stream().anyMatch(line -> line.contains(text));
    }
}
