package com.f66.backrooms.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The seam between a Backrooms level plugin and the core.
 */
public interface BackroomsApi {

    /** Is {@code world} a Backrooms level world? */
    boolean isLevelWorld(World world);

    /** Level id a world belongs to, or null for non-Backrooms worlds. */
    String levelOf(World world);

    /** Ids of every registered level. */
    List<String> levels();

    /** Is the level being regenerated right now? */
    boolean isRegenerating(String levelId);

    /** A far arrival location in {@code levelId} for {@code groupId}. */
    Location farSpawn(String levelId, UUID groupId);

    /**
     * Prepared far-spawn: a center location plus a future completing with the
     * exact arrival location.
     */
    record FarSpawn(Location center, CompletableFuture<Location> exact) {}

    FarSpawn farSpawnPrepared(String levelId, UUID groupId);

    /**
     * A player entered {@code levelId}: clears custom data, stamps the entry
     * timestamp, sets the current level, marks the level occupied, calls the
     * level's {@code onPlayerEnter}, begins the Director session, and grants
     * the level-discovery advancement a tick later. Does nothing for an
     * unknown level.
     */
    void enter(Player player, String levelId, Location to);

    /**
     * Moves the player to {@code levelId}: despawns the player's entities and,
     * when the move succeeds, begins the Director session there.
     */
    void moveTo(Player player, String levelId);

    /** The player left: runs the level's leave hook, despawns their entities and clears their state. */
    void leave(Player player);

    /** The player's escalation level, 0 when they have no state. */
    int escalation(Player player);

    /** Despawn every engine entity targeting {@code player}. */
    void despawnFor(Player player);

    /** Arm the exit set for {@code level5Phase}. */
    void activateExits(Player player, int level5Phase);

    /**
     * The exit descriptors ("exitId->targetLevelId") for the player's current
     * level; empty when not in a level.
     */
    List<String> activeExits(Player player);

    /** Regenerate {@code targetLevelId} once it is empty. */
    void regenerateWhenEmpty(String targetLevelId);

    /** The core's starting kit for {@code levelId}. */
    List<ItemStack> kitFor(String levelId);

    /** Hold the Director's manifestations for {@code player} for {@code ticks}. */
    void silenceFear(Player player, int ticks);

    /** Start noclip for {@code player}; returns whether it began. */
    boolean noclip(Player player);

    /** Refills stamina and composure and cools heat. */
    void refillStamina(Player player);

    /** Shows {@code lines} through the core's notice bridge, or as chat
     *  messages when there is none. */
    void notice(Player player, Component... lines);

    /** Hiding state of {@code entity} with respect to {@code player}. */
    int hidingState(Player player, Entity entity);

    /** Force the player out of their hiding spot. */
    void ejectFromHiding(Player player);

    /** The last seen location tracked for {@code player}. */
    org.bukkit.Location lastSeen(Player player);

    /** True while Ombra, Segugio or the Director's figure is hunting {@code player}. */
    boolean hunted(Player player);

    /** True while any manifestation is hunting {@code player}. */
    default boolean threatened(Player player) {
        return hunted(player);
    }

    /** Start a hunter ({@code "ombra"} or {@code "smiler"}) on the player,
     *  returning whether it started (false when the player is already
     *  threatened, or no such hunter is available). */
    default boolean threat(Player player, String kind) {
        return false;
    }

    /** Pause or resume the Director's fear schedule for {@code player}. */
    default void pauseFear(Player player, boolean paused) {}

    /** Whether the fear schedule is paused for {@code player}. */
    default boolean fearPaused(Player player) {
        return false;
    }

    /** Is {@code world} a raid level world? */
    default boolean isRaidWorld(World world) {
        return false;
    }

    /** Is {@code player} in a raid? */
    default boolean inRaid(Player player) {
        return false;
    }

    /** Is {@code player} exempt from zone rules; by default when OP. */
    default boolean staffFree(Player player) {
        return player.isOp();
    }
}
