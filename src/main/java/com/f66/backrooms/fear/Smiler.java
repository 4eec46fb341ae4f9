/*
 * Runs one stalking sprite per player. card() checks that the player is free and standing in the
 * dark, picks a dim spot ahead, and spawn() places a text-display sprite there and starts a single
 * shared repeating task. On each run, tick() goes through every State. It removes the sprite if
 * its player left, died or changed world, or if its lifetime, blocked count or push distance ran
 * out. Otherwise the sprite creeps closer, holds still while a nearby player looks at it, or backs
 * off from a torch beam. Reaching the player ends in bite(); every other ending goes through
 * vanish(). The task cancels itself once the map is empty.
 */
package com.f66.backrooms.fear;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.mind.Sprites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class Smiler {

    /** Periodo del ciclo proprio, in tick. */
    private static final int TICK = 2;

    /** Segno nel PDC del player: finche' c'e' lo Smiler non compare e sparisce. */
    private static final NamespacedKey A_TERRA = NamespacedKey.fromString("assedio:a-terra");

    /**
     * One per targeted player, keyed by that player's UUID in smilers; born and lastStare are
     * server tick numbers, while blocked, pushed and ticks count movement cycles.
     */
    private static final class State {
        UUID target;
        TextDisplay display;
        int born;
        int blocked;
        int pushed;
        int lastStare;
        int ticks;
        /**
         * Records whether the target has ever had the sprite in view; vanish passes the result to
         * the ticket.
         */
        final Gaze.Watch watch = new Gaze.Watch(false);
        Gaze.Ticket ticket;
    }

    private final BackroomsPlugin core;
    /**
     * Holds at most one entry per player, because card and spawn both refuse a player who already
     * has one.
     */
    private final Map<UUID, State> smilers = new HashMap<>();
    /**
     * Null whenever no timer is running; spawn starts it, and tick and stop clear it.
     */
    private BukkitTask task;

    // configurabile
    private boolean enabled = true;
    private Set<String> levels = Set.of();
    private int maxLight = 4;
    private int wallLight = 8;
    private double step = 0.6;
    private int stepTicks = 4;
    private double damage = 8;
    private double sanityBite = 30;
    private int lifeSeconds = 90;
    private int blockedSeconds = 20;
    private double lookDegrees = 25;

    public Smiler(BackroomsPlugin core) {
        this.core = core;
    }

    public void loadConfig(ConfigurationSection nested) {
        if (nested == null) {
            return;
        }
        enabled = nested.getBoolean("enabled", true);
        levels = nested.isList("levels") ? Set.copyOf(nested.getStringList("levels")) : Set.of();
        maxLight = nested.getInt("max_light", 4);
        wallLight = nested.getInt("lamp_light", 8);
        step = nested.getDouble("step_blocks", 0.6);
        // Clamped to at least 1 because tick divides by stepTicks.
        stepTicks = Math.max(1, nested.getInt("step_ticks", 4));
        damage = nested.getDouble("damage", 8.0);
        sanityBite = nested.getDouble("sanity_bite", 30.0);
        lifeSeconds = nested.getInt("life_seconds", 90);
        blockedSeconds = nested.getInt("blocked_seconds", 20);
        lookDegrees = nested.getDouble("look_degrees", 25.0);
    }

    public Set<String> levels() {
        return levels;
    }

    /** Pesca la carta: spawn a terra SOLO se il sito e' buio. */
    public boolean card(Player player) {
        if (!enabled || smilers.containsKey(player.getUniqueId())
                || core.getEntitySpawner().hunted(player)) {
            return false;
        }
        if (player.getPersistentDataContainer().has(A_TERRA)) {
            return false;
        }
        Block at = player.getLocation().getBlock();
        // Takes the brighter of the feet block and the head block.
        int light = Math.max(at.getLightLevel(), at.getRelative(0, 1, 0).getLightLevel());
        // Dentro il buio la luce del sito non conta.
        if (light > maxLight && !core.getDark().in(player)) {
            return false;
        }
        // Makes up to six tries at a spot ahead. A null spot gives up at once; the first spot
        // whose block above is no brighter than maxLight is used; if all six are too bright,
        // nothing spawns.
        for (int i = 0; i < 6; i++) {
            Location f = FearPlaces.ahead(player, 15, 25, 35, 6);
            if (f == null) {
                return false;
            }
            if (f.clone().add(0, 1, 0).getBlock().getLightLevel() <= maxLight) {
                return spawn(player, f);
            }
        }
        return false;
    }

    public boolean spawn(Player player, Location at) {
        if (smilers.containsKey(player.getUniqueId())) {
            return false;
        }
        TextDisplay spr = Sprites.spawn(at.clone().add(0, 0.9, 0), Sprites.SMILER,
                Display.Billboard.CENTER, 1.0f, 15, true, "smiler");
        State s = new State();
        s.target = player.getUniqueId();
        s.display = spr;
        s.born = Bukkit.getCurrentTick();
        s.ticket = Gaze.take();
        smilers.put(player.getUniqueId(), s);
        player.playSound(at, Sound.AMBIENT_CAVE, SoundCategory.HOSTILE, 0.8f, 0.5f);
        // All sprites share one timer, which is started only if none is running.
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), this::tick, TICK, TICK);
        }
        return true;
    }

    private void tick() {
        long t0 = core.getTimers().start();
        int now = Bukkit.getCurrentTick();
        // Iterates over a copy because vanish and bite remove entries from smilers during the
        // loop.
        for (Map.Entry<UUID, State> e : new ArrayList<>(smilers.entrySet())) {
            State s = e.getValue();
            Player p = Bukkit.getPlayer(s.target);
            // Because && binds tighter than ||, an invalid display is tolerated only in the first
            // cycle after spawning. Lifetime is lifeSeconds*20 ticks (90 gives 1800). The blocked
            // limit counts failed moves: 20*20/4 = 100. Each push is step*0.7 = 0.42 blocks, so
            // the 29th push (12.18) ends it.
            if (p == null || !p.isOnline() || p.isDead() || !s.display.isValid()
                    && now - s.born > TICK || p.getWorld() != s.display.getWorld()
                    || now - s.born > lifeSeconds * 20 || s.blocked > blockedSeconds * 20 / stepTicks
                    || s.pushed * step * 0.7 > 12 || p.getPersistentDataContainer()
                    .has(A_TERRA)) {
                vanish(e.getKey(), s, p != null && p.isOnline());
                continue;
            }
            // This point half a block above the display stands in for the face in the sight, torch
            // and distance checks.
            Location head = s.display.getLocation().add(0, 0.5, 0);
            // Registra se la preda lo vede.
            s.watch.check(p, head);
            // Lo sguardo su di lui LO TIENE: fissandolo non avanza, e ogni 20 tick
            // chi lo fissa ne risente.
            boolean stared = false;
            List<Player> seers = watchers(p);
            for (Player w : seers) {
                if (FearPlaces.looking(w, head, lookDegrees) && clear(w.getEyeLocation(), head)) {
                    stared = true;
                    if (now - s.lastStare >= 20) {
                        core.getMind().staring(w);
                    }
                }
            }
            // lastStare is updated only after the loop, so every watcher staring in the same cycle
            // gets the effect.
            if (stared && now - s.lastStare >= 20) {
                s.lastStare = now;
            }
            // La torcia lo respinge.
            boolean torchHit = false;
            for (Player w : seers) {
                if (core.getTorch().beamHits(w, head, 1.6, 24)) {
                    torchHit = true;
                    break;
                }
            }
            Vector toP = p.getEyeLocation().toVector().subtract(head.toVector());
            double dist = toP.length();
            // This is checked before the stare and torch rules, so being watched or lit does not
            // stop a bite within 1.4 blocks of the eyes.
            if (dist <= 1.4) {
                bite(e.getKey(), s, p);
                continue;
            }
            s.ticks++;
            // Avanza/retrocede ogni stepTicks/2 cicli, a piccoli passi.
            if (s.ticks % Math.max(1, stepTicks / 2) != 0) {
                continue;
            }
            if (torchHit) {
                s.pushed++;
                // Backs off directly away from the eyes and is forced, so lit blocks do not stop
                // it; a push leaves blocked unchanged.
                move(s, toP.clone().normalize().multiply(-step * 0.7), true);
                continue;
            }
            if (stared) {
                continue; // fermo NEL CONO; fuori dallo sguardo continua ad avanzare
            }
            // The step is capped at dist-1.0 so it stops about a block short: at dist 1.5 it moves
            // 0.5. Movement is forced while the target is in the dark, and toP keeps its vertical
            // part.
            boolean ok = move(s, toP.clone().normalize()
                    .multiply(Math.min(step, dist - 1.0)), core.getDark().in(p));
            if (!ok) {
                s.blocked++;
            } else {
                s.blocked = 0;
            }
        }
        if (smilers.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
        core.getTimers().stop("smiler", t0);
    }

    /**
     * Includes the target itself when in game; squared distances avoid a square root.
     */
    private static List<Player> watchers(Player target) {
        List<Player> watchers = new ArrayList<>();
        for (Player w : target.getWorld().getPlayers()) {
            // Solo chi e' in gioco, vivo ed entro 32 blocchi.
            if (LevelRegistry.inGioco(w) && !w.isDead()
                    && w.getLocation().distanceSquared(target.getLocation()) < 32 * 32) {
                watchers.add(w);
            }
        }
        return watchers;
    }

    /**
     * Returns true when no block lies between eye and point. Points closer than 0.5 count as
     * clear, and the ray stops 0.4 short so the block holding the sprite is not hit.
     */
    private static boolean clear(Location eye, Location to) {
        Vector dir = to.toVector().subtract(eye.toVector());
        double d = dir.length();
        if (d < 0.5) {
            return true;
        }
        return eye.getWorld().rayTraceBlocks(eye, dir.normalize(), d - 0.4, FluidCollisionMode.NEVER, true)
                == null;
    }

    /**
     * Tries the direct step, then the step turned 0.6 rad each way. A candidate needs its block
     * and the block half a block up to be passable and, unless forced, less block light than
     * wallLight. The sprite teleports to the first candidate that passes; returns false if none
     * does.
     */
    private boolean move(State s, Vector delta, boolean forced) {
        Location cur = s.display.getLocation();
        World w = cur.getWorld();
        // Se il diretto e' bloccato prova a scivolare a destra/sinistra.
        for (Vector d : new Vector[]{delta, rot(delta, 0.6), rot(delta, -0.6)}) {
            Location nxt = cur.clone().add(d);
            Block body = w.getBlockAt(nxt.clone().add(0, 0.5, 0));
            if (!body.isPassable() || !w.getBlockAt(nxt).isPassable()) {
                continue;
            }
            // Evita i blocchi illuminati, salvo quando la torcia lo respinge o nel blackout.
            if (!forced && body.getLightFromBlocks() >= wallLight) {
                continue;
            }
            s.display.teleport(nxt);
            return true;
        }
        return false;
    }

    /**
     * Rotates about the vertical axis, keeping Y: (1,0,0) by 0.6 gives about (0.825,0,0.565).
     */
    private static Vector rot(Vector v, double radians) {
        double c = Math.cos(radians);
        double si = Math.sin(radians);
        return new Vector(v.getX() * c - v.getZ() * si, v.getY(),
                v.getX() * si + v.getZ() * c);
    }

    /**
     * Removal of the display is delayed 6 ticks so the bite glyph stays visible, but the map entry
     * goes at once so tick skips it from then on.
     */
    private void bite(UUID owner, State s, Player p) {
        Sprites.glyph(s.display, Sprites.SMILER_BITE);
        core.getVisor().flash(p, "morso", 12);
        p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, SoundCategory.HOSTILE, 0.5f, 1.6f);
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, SoundCategory.HOSTILE, 1.0f, 0.7f);
        p.damage(damage);
        Director.darkness(p, 2);
        core.getMind().add(p, -sanityBite);
        Bukkit.getScheduler().runTaskLater(core.getJavaPlugin(), s.display::remove, 6L);
        smilers.remove(owner);
        s.ticket.seen();
    }

    /**
     * Removes the display at once and reports to the ticket whether the target ever saw the
     * sprite.
     */
    private void vanish(UUID owner, State s, boolean sawPlayer) {
        if (sawPlayer && s.display.isValid()) {
            s.display.getWorld().playSound(s.display.getLocation(), Sound.ENTITY_PHANTOM_FLAP,
                    SoundCategory.HOSTILE, 0.4f, 0.6f);
        }
        s.display.remove();
        smilers.remove(owner);
        s.ticket.end(s.watch.seen());
    }

    public boolean active(Player player) {
        return smilers.containsKey(player.getUniqueId());
    }

    /**
     * Drops the sprite without sound; if the map becomes empty, the running timer cancels itself
     * on its next run.
     */
    public void forget(UUID player) {
        State s = smilers.remove(player);
        if (s != null) {
            s.display.remove();
        }
    }

    /**
     * Cancels the timer even if sprites remain scheduled elsewhere, and resets it so a later spawn
     * starts a fresh one.
     */
    public void stop() {
        for (State s : smilers.values()) {
            s.display.remove();
        }
        smilers.clear();
        if (task != null) {
            task.cancel();
        }
        task = null;
    }
}
