/*
 * Exposes level lookups, player transitions, threat checks and fear pacing through BackroomsApi by
 * forwarding each call to a manager reached from the BackroomsPlugin core. Most methods are single
 * delegations. enter, moveTo and leave instead run several managers in a set order, so that player
 * state, level occupancy, spawned entities and the director stay consistent. Several subsystems
 * are null-checked before use; when they are absent, the call skips them or reports false.
 */
package com.f66.backrooms.api;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.exit.ExitTrigger;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.player.BackroomsPlayerState;
import com.f66.backrooms.raid.Raid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The {@link BackroomsApi} implementation, a thin adapter over the plugin core. */
public final class ApiImpl implements BackroomsApi {

    private final BackroomsPlugin core;

    public ApiImpl(BackroomsPlugin core) {
        this.core = core;
    }

    @Override public boolean isLevelWorld(World world) {
        return world != null && core.getLevelRegistry().isBackroomsWorld(world);
    }

    @Override public String levelOf(World world) {
        // A null world, or a world not registered to any level, yields null rather than an
        // exception.
        BackroomsLevel level = world == null ? null : core.getLevelRegistry().getByWorld(world);
        return level == null ? null : level.getId();
    }

    @Override public List<String> levels() {
        List<String> out = new ArrayList<>();
        // Builds a new list of ids in registry iteration order, so callers can modify it without
        // touching the registry.
        for (BackroomsLevel level : core.getLevelRegistry().getAll()) out.add(level.getId());
        return out;
    }

    @Override public boolean isRegenerating(String levelId) {
        return core.getLevelRegistry().isRegenerating(levelId);
    }

    @Override public Location farSpawn(String levelId, UUID groupId) {
        return core.getTransitionManager().farSpawn(levelId, groupId);
    }

    @Override public FarSpawn farSpawnPrepared(String levelId, UUID groupId) {
        return core.getTransitionManager().farSpawnPrepared(levelId, groupId);
    }

    @Override public void enter(Player player, String levelId, Location location) {
        // An unknown level id makes the whole call a no-op before any state or occupancy changes.
        BackroomsLevel level = core.getLevelRegistry().get(levelId);
        if (level == null) return;
        BackroomsPlayerState state = core.getPlayerStateManager().getOrCreate(player);
        // Custom data from an earlier visit is wiped and the entry time and level id are set
        // before onPlayerEnter, so level code sees a fresh state for this level.
        state.clearCustomData();
        state.setEntryTimestamp(System.currentTimeMillis());
        state.setCurrentLevelId(levelId);
        // The level is marked occupied before its enter hook and the director start run.
        core.getLevelRegistry().markOccupied(levelId);
        level.onPlayerEnter(player, state);
        core.getDirector().begin(player, level);
        // Advancement progress one tick later.
        Bukkit.getScheduler().runTaskLater(core.getJavaPlugin(), () -> {
            // The grant runs one tick later, when the player may have disconnected, so it only
            // proceeds for online players.
            if (player.isOnline()) core.getAdvancementManager().grantLevelDiscovery(player, levelId);
        }, 1L);
    }

    @Override public void moveTo(Player player, String levelId) {
        // Entities spawned for the player are removed whether or not the move succeeds; the
        // director only restarts when the transition reports success and the target level exists.
        core.getEntitySpawner().despawnFor(player.getUniqueId());
        if (core.getTransitionManager().moveTo(player, levelId)) {
            BackroomsLevel level = core.getLevelRegistry().get(levelId);
            if (level != null) core.getDirector().begin(player, level);
        }
    }

    @Override public void leave(Player player) {
        // The level comes from the player's current world, so the leave hook runs only while they
        // stand in a level world and still have state.
        BackroomsLevel level = core.getLevelRegistry().getByWorld(player.getWorld());
        BackroomsPlayerState state = core.getPlayerStateManager().get(player);
        if (level != null && state != null) level.onPlayerLeave(player, state);
        // Cleanup runs in this order: spawned entities, then the core's per-player data, then the
        // state record itself.
        core.getEntitySpawner().despawnFor(player.getUniqueId());
        core.clearPlayer(player.getUniqueId());
        core.getPlayerStateManager().remove(player);
    }

    @Override public int escalation(Player player) {
        BackroomsPlayerState state = core.getPlayerStateManager().get(player);
        // A player with no state record reports escalation 0.
        return state == null ? 0 : state.getEscalationLevel();
    }

    @Override public void despawnFor(Player player) {
        core.getEntitySpawner().despawnFor(player.getUniqueId());
    }

    @Override public void activateExits(Player player, int level5Phase) {
        // Intentionally a no-op.
    }

    @Override public List<String> activeExits(Player player) {
        List<String> out = new ArrayList<>();
        BackroomsLevel level = core.getLevelRegistry().getByWorld(player.getWorld());
        // Outside a level world the result is an empty list.
        if (level == null) return out;
        for (ExitTrigger trigger : level.getExitTriggers()) {
            // Each entry reads as id and target joined by an arrow; for example, trigger "door"
            // leading to "level1" becomes "door->level1".
            out.add(trigger.getId() + "->" + trigger.getTargetLevelId());
        }
        return out;
    }

    @Override public void regenerateWhenEmpty(String levelId) {
        core.getLevelRegistry().regenerateWhenEmpty(levelId);
    }

    @Override public List<ItemStack> kitFor(String levelId) {
        return core.kitFor(levelId);
    }

    @Override public boolean noclip(Player player) {
        return core.getTransitionManager().noclip(player);
    }

    @Override public void refillStamina(Player player) {
        // Stamina and mind are refilled only when those subsystems exist, while heat is cooled
        // unconditionally.
        if (core.getStamina() != null) core.getStamina().refill(player);
        if (core.getMind() != null) core.getMind().refill(player);
        core.getHeat().cool(player);
    }

    @Override public void notice(Player player, Component... lines) {
        // Without a notice subsystem, each line is sent as a separate chat message.
        if (core.getNotices() != null) core.getNotices().notice(player, lines);
        else for (Component line : lines) player.sendMessage(line);
    }

    @Override public int hidingState(Player player, Entity entity) {
        return core.getHiding().state(player, entity);
    }

    @Override public void ejectFromHiding(Player player) {
        core.getHiding().eject(player);
    }

    @Override public Location lastSeen(Player player) {
        return core.getHiding().lastSeen(player);
    }

    @Override public boolean hunted(Player player) {
        // True when any of the three chasers is active for the player; a missing subsystem counts
        // as inactive.
        return (core.getOmbra() != null && core.getOmbra().active(player))
                || (core.getSegugio() != null && core.getSegugio().active(player))
                || (core.getDirector() != null && core.getDirector().figure().active(player));
    }

    @Override public boolean threatened(Player player) {
        // Widens hunted with the Smiler, which does not count as hunting.
        return hunted(player)
                || (core.getSmiler() != null && core.getSmiler().active(player));
    }

    @Override public boolean threat(Player player, String kind) {
        // Only one threat at a time: an already threatened player gets false and nothing starts.
        // The Smiler may appear in any level when its level list is empty, otherwise only in
        // listed ones; with the list {"level0"} and the player in "level1", the result is false
        // and card is never called. Any other kind returns false.
        if (threatened(player)) return false;
        return switch (kind) {
            case "ombra" -> core.getOmbra() != null && core.getOmbra().start(player);
            case "smiler" -> core.getSmiler() != null
                    && (core.getSmiler().levels().isEmpty()
                        || core.getSmiler().levels().contains(levelOf(player.getWorld())))
                    && core.getSmiler().card(player);
            default -> false;
        };
    }

    @Override public void silenceFear(Player player, int ticks) {
        core.getDirector().hold(player, ticks);
    }

    @Override public void pauseFear(Player player, boolean paused) {
        core.getDirector().pause(player, paused);
    }

    @Override public boolean fearPaused(Player player) {
        return core.getDirector().paused(player);
    }

    @Override public boolean isRaidWorld(World world) {
        return world != null
                && LevelRegistry.isRaidLevel(levelOf(world));
    }

    @Override public boolean inRaid(Player player) {
        // A missing raid subsystem means no player is in a raid.
        return core.getRaid() != null && core.getRaid().inRaid(player);
    }

    @Override public boolean staffFree(Player player) {
        return Raid.staffFree(player);
    }
}
