/*
 * Runs one hunt per player by an invisible zombie with all its AI goals removed, whose position a
 * text-display sprite copies on every run. start spawns both, records a Hunt under the player's
 * UUID and starts a repeating task every STEP ticks if none is running. tick takes each hunt
 * through its phases in a fixed order: lunge flight, then the reveal, then the torch stun, then a
 * switch on the hiding state that chases, drags the player out of a hiding place, or searches.
 * Every way out (caught, end, forget, stop) goes through remove, which deletes both entities and
 * closes the gaze ticket; caught always releases the director's silence, and end does so only for
 * an online player. The task cancels itself once the map is empty, and the next start launches it
 * again.
 */
package com.f66.backrooms.hunt;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.fear.Director;
import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.fear.Gaze;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.mind.Sprites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Ombra, the Shadow: an invisible zombie body mirrored by a sprite that
 * first shows itself ahead of the player, then hunts them. Holding the
 * torch beam on it stuns it; hiding makes it search around the last
 * place it saw the player until it gives up.
 */
public final class Ombra {

    /**
     * Byte flag in the player's persistent data, so the hunt hint is sent only on the first hunt a
     * player ever sees.
     */
    private static final NamespacedKey HINT = NamespacedKey.fromString("backrooms:hunt_hint");
    /** Task cadence. */
    private static final int STEP = 2;

    private final BackroomsPlugin core;

    /**
     * Mutable per-player hunt state. All times are server tick numbers from Bukkit.getCurrentTick,
     * compared against the current tick.
     */
    private static final class Hunt {
        Zombie body;
        TextDisplay figure;
        int started;
        /**
         * revealUntil set to 0 means the reveal is over. moves counts the reappearances, which
         * reveal caps at three.
         */
        int revealUntil, nextMove, moves;
        final Gaze.Watch watch;
        Gaze.Ticket ticket;
        /**
         * Earliest tick for the next path request: path sets it 10 ticks ahead, and the search
         * wander sets it 60 ticks ahead.
         */
        int nextPath;
        int searchUntil;
        Location searchAt;
        boolean searching;
        int lungeLeft;
        int stunUntil;
        int torchTicks;
        Location pathTo;
        /**
         * -1 means the door clock is not running. It starts on the first SPOTTED run and is
         * cleared whenever the state is anything else.
         */
        int doorSince = -1;
        Hunt(boolean needsLight) {
            watch = new Gaze.Watch(needsLight);
        }
    }
    /**
     * Keyed by player UUID. start refuses a player who already has an entry, so there is at most
     * one hunt per player.
     */
    private final Map<UUID, Hunt> hunts = new HashMap<>();
    /**
     * Null while no hunts exist. start sets it, and both tick (on an empty map) and stop clear it.
     */
    private BukkitTask task;

    // — configuration —
    private boolean enabled = true;
    private java.util.Set<String> levels = java.util.Set.of("level_0");
    private double speed = 5.0;
    private double damage = 12.0;
    private int maxSeconds = 120;
    /**
     * Search duration in seconds as inclusive {min, max}. loadConfig keeps the smaller value
     * first.
     */
    private int[] search = {15, 25};
    private double catchDistance = 1.5;
    private int afterCaught = 30, afterEscape = 40;
    private int stunTicks = 40, torchToStun = 20;
    private double lungeDistance = 8.0, lungeAngle = 30.0;
    private int lungeRounds = 3;

    public Ombra(BackroomsPlugin core) {
        this.core = core;
    }

    /**
     * A null section keeps all current values. Otherwise any missing key falls back to its
     * default, except levels and search_seconds, which keep their previous value unless a list, or
     * exactly two integers, is given.
     */
    public void loadConfig(ConfigurationSection s) {
        if (s == null) {
            return;
        }
        enabled = s.getBoolean("enabled", true);
        if (s.isList("levels")) {
            levels = Set.copyOf(s.getStringList("levels"));
        }
        speed = Math.max(1.0, s.getDouble("speed_blocks_per_second", 5.0));
        damage = Math.max(0.0, s.getDouble("damage", 12.0));
        // The floor of 20 seconds also bounds the director silence that start requests.
        maxSeconds = Math.max(20, s.getInt("max_seconds", 120));
        List<Integer> se = s.getIntegerList("search_seconds");
        if (se.size() == 2) {
            // The order of the two values does not matter: [25, 15] becomes {15, 25}.
            search = new int[]{Math.min(se.get(0), se.get(1)), Math.max(se.get(0), se.get(1))};
        }
        catchDistance = s.getDouble("catch_distance", 1.5);
        afterCaught = s.getInt("sanity_after_caught", 30);
        afterEscape = s.getInt("sanity_after_escape", 40);
        stunTicks = Math.max(0, s.getInt("stun_ticks", 40));
        torchToStun = Math.max(1, s.getInt("torch_ticks_to_stun", 20));
        lungeDistance = Math.max(0.0, s.getDouble("lunge_distance", 8.0));
        // Clamped to 5–90 degrees; for example, 120 becomes 90.
        lungeAngle = Math.max(5.0, Math.min(90.0, s.getDouble("lunge_angle", 30.0)));
        // Converts ticks into task runs: the default 6 gives 3 rounds. A value of 1 divides to 0
        // and is raised to 1, so a lunge always takes at least one run.
        lungeRounds = Math.max(1, s.getInt("lunge_ticks", 6) / STEP);
    }

    /**
     * The MOVEMENT_SPEED attribute value for a speed in blocks/second,
     * so ordinary zombie pathfinding walks it.
     */
    public static double speedAttribute(double blocksPerSecond) {
        // Example: 5.0 blocks per second gives sqrt(5 / 43.6) ≈ sqrt(0.1147) ≈ 0.339.
        return Math.sqrt(blocksPerSecond / 43.6);
    }

    public boolean allowedIn(String level) {
        return enabled && levels.contains(level);
    }

    public Set<String> levels() {
        return levels;
    }

    public boolean active(Player p) {
        return hunts.containsKey(p.getUniqueId());
    }

    /**
     * Place the Shadow ahead of the player (or behind, as a fallback) and
     * start the hunt. Refused while another hunter is already on them.
     */
    public boolean start(Player p) {
        // Checks for an existing hunt, a dead player, and the entity spawner's own hunt come
        // first, and then the two other hunters when they exist, so no entity is spawned for a
        // player who is already being hunted.
        if (active(p) || p.isDead() || core.getEntitySpawner().hunted(p)) {
            return false;
        }
        if (core.getSegugio() != null && core.getSegugio().active(p)) { return false; }
        if (core.getSmiler() != null && core.getSmiler().active(p)) {
            return false;
        }
        // A null level means the world is not one of the plugin's levels.
        String lvl = core.getApi().levelOf(p.getWorld());
        if (lvl == null || !allowedIn(lvl)) {
            return false;
        }
        Location spot = FearPlaces.ahead(p, 14, 22, 30, 20);
        // If neither the spot ahead nor the one behind is found, start fails before anything is
        // spawned.
        if (spot == null) { spot = FearPlaces.behind(p, 14); }
        if (spot == null) {
            return false;
        }

        // The consumer configures the zombie before Bukkit adds it to the world, so it never
        // appears visible, audible or with default speed.
        Zombie body = spot.getWorld().spawn(spot, Zombie.class, z -> {
            z.setAdult();
            z.setSilent(true);
            z.setInvulnerable(true);
            z.setPersistent(false);
            z.setRemoveWhenFarAway(false);       // the tick owns the lifetime
            z.setShouldBurnInDay(false);
            z.setCanPickupItems(false);
            z.setCollidable(false);
            z.getEquipment().clear();
            // A duration of -1 is infinite. The three false flags hide the effect's ambient look,
            // particles and icon.
            z.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, -1, 0, false, false, false));
            AttributeInstance sp = z.getAttribute(Attribute.MOVEMENT_SPEED);
            if (sp != null) {
                sp.setBaseValue(speedAttribute(speed));   // ordinary pathfinding walks at OUR speed
            }
            AttributeInstance ft = z.getAttribute(Attribute.FOLLOW_RANGE);
            if (ft != null) {
                ft.setBaseValue(40.0);
            }
            AttributeInstance kb = z.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
            if (kb != null) {
                kb.setBaseValue(1.0);
            }
        });
        // No AI goals: the tick drives the body.
        Bukkit.getMobGoals().removeAllGoals(body);
        // The tag lets other parts of the plugin recognise the body as the Shadow.
        EntitySpawner.tagEntity(body, "ombra");

        TextDisplay figure = Sprites.spawn(spot, Sprites.SHADOW, Display.Billboard.VERTICAL, 1.15f, -1, true, "ombra");
        // The figure mirrors the body by teleport in the tick; a short
        // interpolation smooths the mirror.
        figure.setTeleportDuration(4);

        Hunt h = new Hunt(true);
        h.body = body;
        h.figure = figure;
        h.started = Bukkit.getCurrentTick();
        // The reveal lasts Gaze.waitTicks from the start, and the first reappearance comes no
        // sooner than 40 ticks (two seconds) in.
        h.revealUntil = h.started + Gaze.waitTicks();
        h.nextMove = h.started + 40;
        // The ticket is closed when the reveal finishes, and again from remove.
        h.ticket = Gaze.take();
        hunts.put(p.getUniqueId(), h);

        core.getVisor().statica(p, 20);
        Director.darkness(p, 1);
        p.playSound(spot, Sound.ENTITY_WARDEN_EMERGE, SoundCategory.HOSTILE, 1f, 0.7f);
        p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, SoundCategory.HOSTILE, 1f, 1.2f);
        hint(p);

        // Silence the director for the longest the hunt can last.
        core.getDirector().silence(p, maxSeconds);

        // The first delay and the period are both STEP, so the first tick runs two ticks after the
        // first hunt starts.
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), this::tick, STEP, STEP);
        }
        core.getJavaPlugin().getLogger().info("backrooms: the Shadow hunts " + p.getName());
        return true;
    }

    private void hint(Player p) {
        var pdc = p.getPersistentDataContainer();
        // Any stored byte counts as "already shown"; the value itself is never read.
        if (pdc.has(HINT, PersistentDataType.BYTE)) {
            return; // shown only once per player
        }
        pdc.set(HINT, PersistentDataType.BYTE, (byte) 1);
        core.getNotices().notice(p, Lang.c(p, "hunt.hint"));
    }

    /* ------------------------------------------------------------------
       Tick
       ------------------------------------------------------------------ */

    private void tick() {
        // Times the whole pass under the "ombra" timer.
        long t0 = core.getTimers().start();
        int now = Bukkit.getCurrentTick();
        // Iterates a copy because end and caught remove entries from hunts inside the loop;
        // iterating the live map would throw ConcurrentModificationException.
        for (var en : new ArrayList<>(hunts.entrySet())) {
            Player p = Bukkit.getPlayer(en.getKey());
            Hunt h = en.getValue();
            // The body may not report valid in the first ticks after spawning.
            if (p == null || !p.isOnline() || p.isDead() || (!h.body.isValid() && now - h.started > STEP)
                    || p.getWorld() != h.body.getWorld()) {
                // A logout, death, world change or lost body ends the hunt as not escaped, so no
                // sanity value or escape sound is applied.
                end(en.getKey(), h, p, false);
                continue;
            }
            // maxSeconds is converted to ticks: the default 120 gives 2400. Running out of time
            // counts as an escape.
            if (now - h.started > maxSeconds * 20) {
                end(en.getKey(), h, p, true);
                continue;
            }

            // The figure is moved first on every run, so it follows the body in every phase,
            // including reveal and stun.
            h.figure.teleport(h.body.getLocation());     // the visible mirror follows the body

            // The walk: a low smoke trail and soft steps.
            if (now % 10 < STEP) {
                // Since now advances by STEP, exactly one run in each 10-tick block matches, which
                // is twice a second.
                h.body.getWorld().spawnParticle(Particle.SMOKE,
                        h.body.getLocation().add(0, 1.0, 0), 4, 0.25, 0.6, 0.25, 0.0);
                p.playSound(h.body.getLocation(), Sound.BLOCK_WOOL_STEP, SoundCategory.HOSTILE, 0.6f, 0.6f);
            }

            // The lunge flight: close in on the player over a few ticks.
            if (h.lungeLeft > 0) {
                Location bl = h.body.getLocation();
                Vector step = p.getLocation().toVector().subtract(bl.toVector());
                h.lungeLeft--;
                // Each round covers the remaining gap divided by the rounds still left, aimed at
                // the player's current position. With 3 rounds it moves 1/3, then 1/2, then the
                // whole of what remains, so the last round lands on the player.
                h.body.teleport(bl.add(step.multiply(1.0 / (h.lungeLeft + 1))));
                h.figure.teleport(h.body.getLocation());
                if (h.lungeLeft == 0) {
                    // A lunge always ends in caught once it finishes, whatever the hiding state or
                    // torch would say.
                    caught(en.getKey(), h, p);
                }
                continue;
            }

            // Reveal phase before the hunt.
            if (h.revealUntil > 0) {
                // While revealing, nothing else runs: no stun, no chase, no catch.
                reveal(p, h, now);
                continue;
            }

            // The torch beam stuns it.
            if (now < h.stunUntil) {
                // The stun counts down only by time; a torch beam during the stun neither extends
                // nor restarts it.
                continue; // standing still — pathfinding is stopped
            }
            // While the beam hits, the counter grows by STEP per run. The default 20 needs 10 runs
            // in a row (one second), and any miss resets it to zero. After a stun the count starts
            // again from zero.
            if (core.getTorch().beamHits(p, h.body.getLocation().add(0, 1.2, 0), 1.4, 14.0)) {
                h.torchTicks += STEP;
                if (h.torchTicks >= torchToStun) {
                    h.torchTicks = 0;
                    h.stunUntil = now + stunTicks;
                    h.body.getPathfinder().stopPathfinding();
                    core.getHiding().seen(p);
                    p.playSound(h.body.getLocation(), Sound.ENTITY_ENDERMAN_HURT, SoundCategory.HOSTILE, 0.8f, 0.5f);
                    continue;
                }
            } else {
                h.torchTicks = 0;
            }

            // The distance is measured once and shared by all three branches.
            int state = core.getHiding().state(p, h.body);
            double dist = h.body.getLocation().distance(p.getLocation());
            if (state != Hiding.SPOTTED) {
                h.doorSince = -1;
            }
            switch (state) {
                case Hiding.NONE -> { // eyes on it — the lunge protocol
                    h.searching = false;
                    // Being within catchDistance catches at once, before any lunge check.
                    if (dist <= catchDistance) {
                        caught(en.getKey(), h, p);
                    } else if (dist <= lungeDistance
                            && FearPlaces.looking(p, h.body.getLocation().add(0, 1.2, 0), lungeAngle)
                            && p.hasLineOfSight(h.body)) {
                        // One committed leap; the tick completes it.
                        h.lungeLeft = lungeRounds;
                        // Pathfinding is stopped so the body moves only by the lunge's teleports.
                        // A lunge needs the player within lungeDistance, looking within lungeAngle
                        // of its chest and with a clear line of sight.
                        h.body.getPathfinder().stopPathfinding();
                        // Never set back, because the hunt always ends when the lunge completes.
                        h.figure.setTeleportDuration(2); // the dash must not lag its own mirror
                        p.playSound(h.body.getLocation(), Sound.ENTITY_ENDERMAN_SCREAM, SoundCategory.HOSTILE, 1.0f, 0.5f);
                        core.getJavaPlugin().getLogger().info("backrooms: the Shadow lunges at " + p.getName());
                    } else {
                        // While the player is in sight but too far or looking away, the body walks
                        // toward them at speed multiplier 1, throttled by path.
                        path(h, p.getLocation(), now, 1f);
                    }
                }
                case Hiding.SPOTTED -> { // in there: to the DOOR, then wait it out
                    h.searching = false;
                    // A null door front makes nearDoor true, so the player is ejected and caught
                    // at once.
                    Location front = core.getHiding().doorFront(p);
                    if (h.doorSince < 0) {
                        h.doorSince = now;   // the door-standing clock
                    }
                    boolean nearDoor = front == null || dist <= 2.3
                            || Segugio.flat(h.body.getLocation(), front) <= 1.8;
                    // After eight seconds at the door, being within six
                    // blocks is enough to drag the player out.
                    boolean cornered = now - h.doorSince > 160 && dist <= 6;
                    if (!nearDoor && !cornered) {
                        path(h, front, now, 1f);
                    } else {
                        // The door clock is cleared before the player is ejected and caught.
                        h.doorSince = -1;
                        core.getHiding().eject(p);
                        caught(en.getKey(), h, p);
                    }
                }
                default -> { // out of sight: search around where it last saw the player
                    if (!h.searching) {
                        h.searching = true;
                        Location at = core.getHiding().lastSeen(p);
                        // Falls back to the body's own location when the last-seen point is
                        // missing, unloaded or in another world.
                        h.searchAt = at != null && at.isWorldLoaded() && at.getWorld() == h.body.getWorld()
                                ? at : h.body.getLocation();
                        ThreadLocalRandom r = ThreadLocalRandom.current();
                        // With the default {15, 25}, the search lasts 300 to 500 ticks. Setting
                        // nextPath to now makes the first wander start on this same run.
                        h.searchUntil = now + 20 * (search[0] + r.nextInt(search[1] - search[0] + 1));
                        h.nextPath = now;
                    }
                    if (now >= h.searchUntil) {
                        // Running out the search clock counts as an escape, with the sanity value
                        // and sound that come with it.
                        end(en.getKey(), h, p, true);
                    } else {
                        if (now >= h.nextPath) {
                            h.nextPath = now + 60;
                            ThreadLocalRandom r = ThreadLocalRandom.current();
                            // nextInt(-5, 6) returns -5 to 5, so the target lies in an 11×11
                            // column square around searchAt at its height.
                            int x = h.searchAt.getBlockX() + r.nextInt(-5, 6);
                            int z = h.searchAt.getBlockZ() + r.nextInt(-5, 6);
                            // x >> 4 and z >> 4 are chunk coordinates. The chunk is checked first
                            // so that FearPlaces.standing never reads an unloaded chunk.
                            Location to = !h.searchAt.getWorld().isChunkLoaded(x >> 4, z >> 4) ? null
                                    : FearPlaces.standing(h.searchAt.getWorld(), x, h.searchAt.getBlockY(), z);
                            // A missing spot falls back to searchAt itself. These wanders go
                            // straight to the pathfinder at 0.7 and skip path's budget and
                            // throttle.
                            h.body.getPathfinder().moveTo(to != null ? to : h.searchAt, 0.7);
                        }
                        // The hollow moans (~every 1.5 s, quiet).
                        if (now % 30 < STEP && dist < 10) {
                            // Plays once in each 30-tick window, and only while the body is within
                            // 10 blocks.
                            p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, SoundCategory.HOSTILE, 0.9f, 1.0f);
                        }
                    }
                }
            }
        }
        // This check runs after the loop, so a pass that ends the last hunt also stops the task.
        if (hunts.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
        core.getTimers().stop("ombra", t0);
    }

    /** Before the hunt: reappear ahead of the player, up to three times, until seen or out of time. */
    private void reveal(Player p, Hunt h, int now) {
        // Aims at the same point 1.2 blocks above the feet that the torch and lunge checks use.
        boolean seen = h.watch.check(p, h.body.getLocation().add(0, 1.2, 0));
        // Setting revealUntil to 0 makes the next tick skip the reveal and go on to the stun and
        // chase phases.
        if (seen || now >= h.revealUntil) {
            h.revealUntil = 0;
            core.getDirector().note(p, "ombra " + (seen ? "seen" : "NOT seen") + " before the hunt");
            h.ticket.end(seen);
            return;
        }
        // After the third move it just waits to be seen or for revealUntil to run out.
        if (now < h.nextMove || h.moves >= 3) {
            return;
        }
        Location to = FearPlaces.aheadOf(p, FearPlaces.lookNow(p), 10, 18, 25, 12);
        if (to == null) {
            h.nextMove = now + 10;   // retry shortly
            return;
        }
        h.nextMove = now + 40;      // two seconds to be seen
        h.moves++;
        h.body.teleport(to);
        h.figure.teleport(to);
        p.playSound(to, Sound.ENTITY_WARDEN_EMERGE, SoundCategory.HOSTILE, 1f, 0.7f);
    }

    /**
     * Path requests are throttled to one every 10 ticks. A target within 1.5 blocks of the last
     * one (2.25 squared) is skipped while the body still has a path; for example, a target that
     * shifted 1.2 blocks (1.44) is not re-pathed. If Segugio.pathBudget refuses, nothing is
     * recorded, so the next run tries again.
     */
    private static void path(Hunt h, Location to, int now, double speed) {
        if (now < h.nextPath) {
            return;
        }
        boolean same = h.pathTo != null && h.pathTo.getWorld() == to.getWorld()
                && h.pathTo.distanceSquared(to) <= 2.25;
        if (same && h.body.getPathfinder().hasPath()) {
            return;
        }
        if (!Segugio.pathBudget(now)) {
            return;
        }
        h.nextPath = now + 10;
        // Stores a clone so that later changes to the passed Location cannot move the remembered
        // target.
        h.pathTo = to.clone();
        h.body.getPathfinder().moveTo(to, speed);
    }

    /**
     * Ends the hunt with a hit. It applies damage, darkness and static, removes the entities and
     * the map entry, sets the mind value to afterCaught and releases the director. It does not
     * check whether the player is online.
     */
    private void caught(UUID id, Hunt h, Player p) {
        // Keep the player's velocity: the hit must not knock them back.
        Vector keep = p.getVelocity();
        // The velocity is saved before the hit and restored after it.
        p.damage(damage);
        p.setVelocity(keep);
        Director.darkness(p, 5);
        core.getVisor().statica(p, 20);
        p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_ROAR, SoundCategory.HOSTILE, 1f, 0.8f);
        remove(h);
        hunts.remove(id);
        core.getMind().set(p, afterCaught);
        core.getDirector().release(p);
        core.getJavaPlugin().getLogger().info("backrooms: the Shadow caught " + p.getName());
    }

    /**
     * The entities and the entry are always removed; the player-side effects need an online
     * player. escaped=false only cleans up and releases the director, with no sanity change.
     */
    private void end(UUID id, Hunt h, Player p, boolean escaped) {
        remove(h);
        hunts.remove(id);
        if (p == null || !p.isOnline()) {
            return;
        }
        if (escaped) {
            core.getMind().set(p, afterEscape);
            p.playSound(p.getLocation(), Sound.ENTITY_PHANTOM_FLAP, SoundCategory.HOSTILE, 0.6f, 0.5f);
            core.getJavaPlugin().getLogger().info("backrooms: " + p.getName() + " lost the Shadow");
        }
        core.getDirector().release(p);
    }

    /**
     * Each part is checked for null on its own, so a partly built Hunt can still be cleaned up.
     */
    private static void remove(Hunt h) {
        if (h.body != null) { h.body.remove(); }
        if (h.figure != null) { h.figure.remove(); }
        if (h.ticket != null) { h.ticket.end(h.watch != null && h.watch.seen()); }
    }

    /**
     * Drops a hunt without touching mind or director; an unknown id does nothing. The task keeps
     * running until tick finds the map empty.
     */
    public void forget(UUID id) {
        Hunt h = hunts.remove(id);
        if (h != null) {
            remove(h);
        }
    }

    /**
     * Removes every hunt's entities and cancels the task at once, without releasing any player's
     * director silence.
     */
    public void stop() {
        for (Hunt h : hunts.values()) {
            remove(h);
        }
        hunts.clear();
        if (task != null) {
            task.cancel();
        }
        task = null;
    }

}
