package com.f66.backrooms.raid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;

/** One raid: who is inside, the guard mobs, the kits. */
final class RaidRun {

    enum Outcome { INSIDE, EXTRACTED, DEAD, EXPIRED, COMBATLOG, LOST, SERVER, LEFT }

    /** Per-player state for one raid: return point and what was carried in. */
    static final class Raider {
        final UUID id;
        final String name;
        Location back;
        GameMode mode;
        ItemStack[] entry;
        boolean insured;
        /** Time of the last PvP hit, for combat-log checks. */
        long lastPvp;
        boolean online = true;
        Outcome outcome = Outcome.INSIDE;
        /** Extraction in progress. */
        RaidArea.Door channel;
        int channelLeft;
        int clueUntil;
        BossBar bar;
        /** Seconds spent in the dark. */
        int darkSeconds;
        Item darkGift;
        /** Mobs tied to this player. */
        final List<Mob> mobs = new ArrayList<>();
        int nextMobsAt;

        Raider(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean inside() {
            return outcome == Outcome.INSIDE;
        }
    }

    final int id;
    final RaidArea area;
    final long startedAt = System.currentTimeMillis();
    final boolean pvp;
    final Map<UUID, Raider> raiders = new LinkedHashMap<>();
    final List<Entity> guards = new ArrayList<>();
    /** Kits keyed by chunk. */
    final Map<Long, UUID> kits = new HashMap<>();
    /** Torches keyed by chunk. */
    final Map<Long, Block> torches = new HashMap<>();
    final RaidThief.State thief = new RaidThief.State();
    int seconds;
    int boarding;
    boolean hintsSaid;
    boolean closed;

    RaidRun(int id, RaidArea area, boolean pvp) {
        this.id = id;
        this.area = area;
        this.pvp = pvp;
    }

    boolean anyInside() {
        return raiders.values().stream().anyMatch(Raider::inside);
    }
}
