package com.f66.backrooms.fear;

import com.f66.backrooms.BackroomsPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/** The figure in the dark: a person-shaped mannequin, one per player, that starts out
    of sight behind the player and creeps closer while it is not seen.

    - While it is dark, it steps closer each time it has gone unseen for a while; the
      steps get louder as it gets nearer.
    - Within lunge range it breathes; if the player turns to look at it, it lunges.
    - When the dark phase ends it moves in front of the player. If it is looked at long
      enough it stays for a moment and then goes; if it is looked at up close, it
      lunges; if it is never seen, it ends quietly. */
public final class Figure {

    private static final int STEP = 2;

    private final BackroomsPlugin core;
    private static final class FigureState {
        Mannequin mannequin;
        int darkEnd;          // the tick at which the dark phase ends
        int nextStep;         // the tick of the next step closer
        int unseen;           // for how many ticks it has not been seen
        int lungeLeft;        // rounds until it lands
        int moves;            // moves in front of the player after the reveal
        int nextMove;         // the tick of the next move in front of the player
        int revealAt = -1;    // the tick the dark phase ended
        int seenAt = -1;      // the tick it was seen, after which it goes
        int nextBreath;       // the tick of its next breathing
        int born;
        Gaze.Watch watch;     // whether they looked at it long enough
        Gaze.Ticket ticket;   // the announced intention of the encounter
    }
    private final Map<UUID, FigureState> figures = new HashMap<>();
    private BukkitTask task;

    // config
    private boolean enabled = true;
    private Set<String> levels = Set.of("level_1", "level_2", "level_3", "level_5",
            "level_7", "level_84", "level_64637");
    private double chance = 0.30;
    private double smilerChance = 0.30;
    private int[] startDistance = {20, 28};
    private int[] stepSeconds = {3, 5};
    private int[] stepBlocks = {2, 4};
    private double lungeDistance = 8;
    private double lungeAngle = 30;
    private double damage = 12;
    private double sanity = 20;
    private int lungeRounds = 3;   // rounds of the two-tick task
    private int showTicks = 20;

    public Figure(BackroomsPlugin core) {
        this.core = core;
    }

    public void loadConfig(ConfigurationSection c) {
        if (c == null) return;
        enabled = c.getBoolean("enabled", true);
        if (c.isList("levels")) levels = Set.copyOf(c.getStringList("levels"));
        chance = Math.max(0, Math.min(1, c.getDouble("chance", 0.30)));
        smilerChance = Math.max(0, Math.min(1 - chance, c.getDouble("smiler_chance", 0.30)));
        startDistance = range(c, "start_distance", startDistance);
        stepSeconds = range(c, "step_seconds", stepSeconds);
        stepBlocks = range(c, "step_blocks", stepBlocks);
        lungeDistance = Math.max(2, c.getDouble("lunge_distance", 8));
        lungeAngle = Math.max(5, Math.min(90, c.getDouble("lunge_angle", 30)));
        lungeRounds = Math.max(1, c.getInt("lunge_ticks", 6) / STEP);
        damage = Math.max(0, c.getDouble("damage", 12));
        sanity = Math.max(0, c.getDouble("sanity_hit", 20));
        showTicks = Math.max(0, (int) Math.round(c.getDouble("show_seconds", 1.0) * 20));
    }

    private static int[] range(ConfigurationSection c, String key, int[] fallback) {
        List<Integer> l = c.getIntegerList(key);
        return l.size() == 2
                ? new int[]{Math.max(0, Math.min(l.get(0), l.get(1))),
                        Math.max(0, Math.max(l.get(0), l.get(1)))}
                : fallback;
    }

    private static int between(int[] r) {
        return r[0] + ThreadLocalRandom.current().nextInt(r[1] - r[0] + 1);
    }

    public boolean allowedIn(String levelName) {
        return enabled && levels.contains(levelName);
    }

    public double chance() {
        return chance;
    }

    public double smilerChance() {
        return smilerChance;
    }

    public boolean active(Player player) {
        return figures.containsKey(player.getUniqueId());
    }

    /** Start the encounter, with no random draw. darkSeconds is the time in the dark
        before it shows itself. Returns false if there is no place to put it. */
    public boolean start(Player player, int darkSeconds) {
        if (active(player)) return false;
        if (player.isDead()) return false;
        if (core.getEntitySpawner().hunted(player)) return false;
        if (core.getSmiler() != null && core.getSmiler().active(player)) return false;
        Location spot = Gaze.hidden(player, startDistance[0], startDistance[1], null, 180, 24);
        if (spot == null) spot = FearPlaces.behind(player, startDistance[0]);
        if (spot == null) return false;
        Mannequin m = Apparitions.mannequin(spot, player, Apparitions.nullSkin(), Pose.STANDING);
        if (m == null) return false;
        Apparitions.face(m, player.getLocation());
        int now = Bukkit.getCurrentTick();
        FigureState fig = new FigureState();
        fig.mannequin = m;
        fig.born = now;
        fig.darkEnd = now + Math.max(1, darkSeconds) * 20;
        fig.nextStep = now + between(stepSeconds) * 20;
        fig.ticket = Gaze.take();
        figures.put(player.getUniqueId(), fig);
        // its first sound: a soft step where it stands
        player.playSound(spot, Sound.BLOCK_WOOL_STEP, SoundCategory.HOSTILE, 0.5f, 0.6f);
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), this::tick, STEP, STEP);
        core.getJavaPlugin().getLogger().info(String.format(Locale.ROOT,
                "backrooms: a figure in the dark for %s (%.0f blocks)", player.getName(),
                spot.distance(player.getLocation())));
        return true;
    }

    private void tick() {
        long t = core.getTimers().start();
        int now = Bukkit.getCurrentTick();
        for (Map.Entry<UUID, FigureState> entry : new ArrayList<>(figures.entrySet())) {
            FigureState fig = entry.getValue();
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p == null || !p.isOnline() || p.isDead()
                    || (!fig.mannequin.isValid() && now - fig.born > STEP)
                    || p.getWorld() != fig.mannequin.getWorld()) {
                end(entry.getKey(), fig);
                continue;
            }
            Location m = fig.mannequin.getLocation();
            Location eye = m.clone().add(0, 1.4, 0);
            double dist = flat(m, p.getLocation());

            // during the lunge it closes the remaining distance in equal steps
            if (fig.lungeLeft > 0) {
                Vector d = p.getLocation().toVector().subtract(m.toVector());
                fig.lungeLeft--;
                Location next = m.clone().add(d.multiply(1.0 / (fig.lungeLeft + 1)));
                next.setDirection(p.getLocation().toVector().subtract(next.toVector()));
                fig.mannequin.teleport(next);
                if (fig.lungeLeft == 0) hit(entry.getKey(), fig, p);
                continue;
            }

            // once the dark phase is over, it shows itself in front of the player
            if (fig.revealAt < 0 && now >= fig.darkEnd) {
                reveal(p, fig, dist, now);
            }

            if (fig.revealAt >= 0) {
                lightsOn(entry.getKey(), fig, p, eye, dist, now);
                continue;
            }

            // caught in the torch beam or in view: the unseen count starts over
            boolean spotted = (core.getTorch() != null && core.getTorch().beamHits(p, eye, 1.4, 24))
                    || !Gaze.unseen(p, eye);
            fig.unseen = spotted ? 0 : fig.unseen + STEP;
            if (dist <= lungeDistance) {
                if (Gaze.inView(p, eye, lungeAngle)) lunge(p, fig);
                else if (now >= fig.nextBreath) {
                    // close but not looked at: it breathes
                    fig.nextBreath = now + 40;
                    p.playSound(eye, Sound.ENTITY_PLAYER_BREATH, SoundCategory.HOSTILE, 1.0f, 0.5f);
                }
                continue;
            }

            // it moves in the dark: closer each time, only after staying unseen
            if (now < fig.nextStep) continue;
            fig.nextStep = now + between(stepSeconds) * 20;
            if (fig.unseen < 20) continue;
            double target = Math.max(lungeDistance - 1, dist - between(stepBlocks));
            Vector toward = m.toVector().subtract(p.getLocation().toVector()).setY(0);
            Location step = Gaze.hidden(p, Math.max(2, target - 1), target + 1, toward, 60, 12);
            if (step == null) continue;
            step.setDirection(p.getLocation().toVector().subtract(step.toVector()));
            fig.mannequin.teleport(step);
            // louder the closer it gets
            float volume = (float) Math.min(1.4, 0.4 + (startDistance[1] - target) / startDistance[1] * 1.2);
            p.playSound(step, Sound.BLOCK_STONE_STEP, SoundCategory.HOSTILE, volume, 0.6f);
            p.playSound(step, Sound.BLOCK_WOOL_STEP, SoundCategory.HOSTILE, volume, 0.5f);
        }
        if (figures.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
        core.getTimers().stop("figure", t);
    }

    /** The dark phase is over: it moves in front of the player and waits to be seen. */
    private void reveal(Player p, FigureState fig, double dist, int now) {
        fig.revealAt = now;
        fig.watch = new Gaze.Watch(true);   // it has to be lit to count as seen
        fig.nextMove = now + 40;            // first move after two seconds
        moveInFront(p, fig, dist);
    }

    /** Moves it somewhere ahead of the player, outside lunge range if it was outside
        it before. */
    private void moveInFront(Player p, FigureState fig, double dist) {
        double target = Math.max(3, dist);
        double minimum = dist > lungeDistance ? lungeDistance + 1 : 3;
        for (Location spot : new Location[]{
                FearPlaces.aheadOf(p, FearPlaces.lookNow(p), Math.max(minimum, target - 4),
                        target + 2, 25, 16),
                FearPlaces.aheadOf(p, FearPlaces.lookNow(p), minimum, target + 2, 35, 16),
                FearPlaces.ahead(p, minimum, Math.max(minimum + 3, target + 2), 35, 16)}) {
            if (spot == null || flat(spot, p.getLocation()) < minimum - 0.5) continue;
            spot.setDirection(p.getLocation().toVector().subtract(spot.toVector()));
            fig.mannequin.teleport(spot);
            return;
        }
    }

    /** After the reveal: seen up close it lunges, seen from afar it stays a moment and
        goes, never seen it ends once the waiting time is over. */
    private void lightsOn(UUID id, FigureState fig, Player p, Location eye, double dist,
                          int now) {
        boolean lookedAt = fig.watch.check(p, eye);

        if (lookedAt && dist <= lungeDistance) {
            lunge(p, fig);
            return;
        }
        // Remember the tick they saw it.
        if (lookedAt && fig.seenAt < 0) fig.seenAt = now;
        // Once seen, it stays for showTicks and then goes.
        if (fig.seenAt >= 0) {
            if (now - fig.seenAt >= showTicks) gone(id, fig, p);
            return;
        }
        if (now - fig.revealAt >= Gaze.waitTicks()) {
            end(id, fig);
            return;
        }
        if (now >= fig.nextMove && fig.moves < 3) {
            fig.moves++;
            fig.nextMove = now + 40;
            moveInFront(p, fig, dist);
        }
    }

    private void lunge(Player p, FigureState fig) {
        fig.lungeLeft = lungeRounds;
        fig.ticket.seen();
        p.playSound(fig.mannequin.getLocation(), Sound.ENTITY_ENDERMAN_SCREAM,
                SoundCategory.HOSTILE, 1.0f, 0.5f);
    }

    private void hit(UUID id, FigureState fig, Player p) {
        Vector v = p.getVelocity();
        p.damage(damage);
        p.setVelocity(v);
        Director.darkness(p, 2);
        core.getVisor().statica(p, 20);
        if (core.getMind() != null) core.getMind().add(p, -sanity);
        p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_ROAR, SoundCategory.HOSTILE, 1.0f, 0.8f);
        fig.mannequin.remove();
        figures.remove(id);
        core.getJavaPlugin().getLogger().info("backrooms: the figure in the dark caught "
                + p.getName());
    }

    private void gone(UUID id, FigureState fig, Player p) {
        p.playSound(fig.mannequin.getLocation(), Sound.ENTITY_PHANTOM_FLAP,
                SoundCategory.HOSTILE, 0.5f, 0.5f);
        fig.ticket.seen();
        fig.mannequin.remove();
        figures.remove(id);
    }

    private void end(UUID id, FigureState fig) {
        fig.ticket.end(fig.watch != null && fig.watch.seen());
        fig.mannequin.remove();
        figures.remove(id);
    }

    private static double flat(Location a, Location b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    public void forget(UUID id) {
        FigureState fig = figures.remove(id);
        if (fig != null) fig.mannequin.remove();
    }

    public void stop() {
        for (FigureState fig : figures.values()) fig.mannequin.remove();
        figures.clear();
        if (task != null) task.cancel();
        task = null;
    }
}
