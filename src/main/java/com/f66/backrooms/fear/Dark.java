package com.f66.backrooms.fear;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.generator.LightGrid;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.LevelRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** I blackout: ogni tanto le lampade attorno al giocatore si spengono per lui solo
    (blocchi finti mandati al suo client) e dopo un po' tornano quelle vere.

    - Mentre dura, in(player) e' vero: per lo Smiler la luce del posto non conta.
    - Nel buio puo' arrivare la figura (nei suoi livelli, con la sua probabilita') oppure
      lo Smiler, con la probabilita' che la figura gli lascia.
    - Le lampade si cercano sulla griglia del generatore, se il mondo ne ha una; se no in
      una piccola scatola attorno al giocatore. */
public final class Dark {

    /** Raggio, in blocchi, delle lampade spente sulla griglia. */
    private static final int RADIUS = 20;
    /** Mezza scatola della ricerca senza griglia. */
    private static final int BOX = 10;
    private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}};

    private enum Guest { ROLL, FIGURE, SMILER }

    private static final class Blackout {
        final World world;
        final int until;
        final Map<Long, Block> lamps = new HashMap<>();
        Location scanned;     // dove si sono cercate le lampade l'ultima volta

        Blackout(World world, int until) {
            this.world = world;
            this.until = until;
        }
    }

    private final BackroomsPlugin core;
    private final Map<UUID, Integer> next = new HashMap<>();
    private final Map<UUID, Blackout> blackouts = new HashMap<>();
    private BukkitTask task;

    // configurabile
    private int[] every = {60, 120};
    private int[] duration = {20, 45};

    public Dark(BackroomsPlugin core) {
        this.core = core;
    }

    public void loadConfig(ConfigurationSection c) {
        if (c == null) return;
        every = range(c, "every_seconds", every);
        duration = range(c, "duration_seconds", duration);
    }

    private static int[] range(ConfigurationSection c, String key, int[] fallback) {
        List<Integer> l = c.getIntegerList(key);
        return l.size() == 2
                ? new int[]{Math.max(1, Math.min(l.get(0), l.get(1))), Math.max(1, Math.max(l.get(0), l.get(1)))}
                : fallback;
    }

    private static int between(int[] r) {
        return r[0] + ThreadLocalRandom.current().nextInt(r[1] - r[0] + 1);
    }

    public void start() {
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), this::tick, 20, 20);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
        for (UUID id : new ArrayList<>(blackouts.keySet())) forget(id);
        next.clear();
    }

    public void forget(UUID id) {
        next.remove(id);
        Blackout b = blackouts.remove(id);
        Player p = Bukkit.getPlayer(id);
        if (b != null && p != null && p.getWorld() == b.world) restore(p, b);
    }

    /** Se il giocatore e' dentro un blackout. */
    public boolean in(Player p) {
        return blackouts.containsKey(p.getUniqueId());
    }

    /** Un blackout subito, con il tiro per la figura e lo Smiler. */
    public boolean blackout(Player p) {
        return begin(p, Guest.ROLL);
    }

    /** Un blackout subito, con la figura. */
    public boolean blackoutFigure(Player p) {
        return begin(p, Guest.FIGURE);
    }

    /** Un blackout subito, con lo Smiler. */
    public boolean blackoutSmiler(Player p) {
        return begin(p, Guest.SMILER);
    }

    private void tick() {
        long t = core.getTimers().start();
        int now = Bukkit.getCurrentTick();
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            BackroomsLevel level = core.getLevelRegistry().getByWorld(p.getWorld());
            boolean playing = level != null && LevelRegistry.inGioco(p) && !p.isDead();
            Blackout b = blackouts.get(id);
            if (b != null) {
                if (!playing || p.getWorld() != b.world || now >= b.until) end(p, b);
                else darken(p, b);
                continue;
            }
            if (!playing) continue;
            Integer at = next.get(id);
            if (at == null) {
                next.put(id, now + between(every) * 20);
            } else if (now >= at) {
                next.put(id, now + between(every) * 20);
                // quando il regista tace, tace anche il buio
                if (!core.getDirector().quiet(p)) begin(p, Guest.ROLL);
            }
        }
        blackouts.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
        core.getTimers().stop("dark", t);
    }

    private boolean begin(Player p, Guest guest) {
        BackroomsLevel level = core.getLevelRegistry().getByWorld(p.getWorld());
        if (level == null || p.isDead() || in(p)) return false;
        int seconds = between(duration);
        Blackout b = new Blackout(p.getWorld(), Bukkit.getCurrentTick() + seconds * 20);
        blackouts.put(p.getUniqueId(), b);
        darken(p, b);
        p.playSound(p.getLocation(), Sound.BLOCK_LEVER_CLICK, SoundCategory.BLOCKS, 1.0f, 0.5f);
        p.playSound(p.getLocation(), Sound.BLOCK_LANTERN_BREAK, SoundCategory.BLOCKS, 0.6f, 0.5f);
        Director director = core.getDirector();
        director.note(p, "blackout " + seconds + "s, " + b.lamps.size() + " lamps");

        Figure figure = director.figure();
        Smiler smiler = core.getSmiler();
        double roll = ThreadLocalRandom.current().nextDouble();
        if (guest == Guest.FIGURE || guest == Guest.ROLL && roll < figure.chance()
                && figure.allowedIn(level.getId())) {
            meet(p, "figure", () -> figure.start(p, seconds));
        } else if (guest == Guest.SMILER || guest == Guest.ROLL && roll >= figure.chance()
                && roll < figure.chance() + figure.smilerChance()
                && (smiler.levels().isEmpty() || smiler.levels().contains(level.getId()))) {
            meet(p, "smiler", () -> smiler(p, smiler));
        }
        return true;
    }

    /** Lo Smiler pesca la sua carta; se non trova un posto buio, compare comunque davanti,
        o di lato o dietro se davanti non c'e' posto. */
    private boolean smiler(Player p, Smiler smiler) {
        if (smiler.card(p)) return true;
        if (smiler.active(p) || core.getEntitySpawner().hunted(p)) return false;
        // un posto in vista, cosi' la strada fino al giocatore e' libera
        Location at = null;
        for (int turn = 0; turn < 4 && at == null; turn++) {
            at = FearPlaces.aheadOf(p, FearPlaces.rotate(FearPlaces.lookNow(p), turn * Math.PI / 2), 15, 25, 35, 6);
        }
        return at != null && smiler.spawn(p, at);
    }

    /** Annuncia l'incontro a Gaze e ne scrive l'esito nel diario. */
    private void meet(Player p, String what, BooleanSupplier start) {
        Director director = core.getDirector();
        Gaze.Ticket ticket = Gaze.open(what, seen -> director.note(p, what + (seen ? " seen" : " not seen")));
        boolean came;
        try {
            came = start.getAsBoolean();
        } finally {
            if (!ticket.taken()) Gaze.close();
        }
        if (came) director.note(p, what + " in the blackout");
    }

    private void end(Player p, Blackout b) {
        blackouts.remove(p.getUniqueId());
        next.put(p.getUniqueId(), Bukkit.getCurrentTick() + between(every) * 20);
        if (p.getWorld() != b.world) return;
        restore(p, b);
        p.playSound(p.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, SoundCategory.BLOCKS, 0.4f, 1.4f);
    }

    /** Spegne per il giocatore le lampade vicine non ancora spente; cerca di nuovo solo
        quando si e' spostato di qualche blocco. */
    private void darken(Player p, Blackout b) {
        Location at = p.getLocation();
        if (b.scanned != null && b.scanned.distanceSquared(at) < 16) return;
        b.scanned = at;
        for (Block lamp : lamps(p)) {
            if (b.lamps.putIfAbsent(lamp.getBlockKey(), lamp) == null) {
                p.sendBlockChange(lamp.getLocation(), unlit(lamp));
            }
        }
    }

    /** Rimanda al giocatore i blocchi veri delle lampade spente. */
    private static void restore(Player p, Blackout b) {
        for (Block lamp : b.lamps.values()) {
            if (b.world.isChunkLoaded(lamp.getX() >> 4, lamp.getZ() >> 4)) {
                p.sendBlockChange(lamp.getLocation(), lamp.getBlockData());
            }
        }
    }

    private static List<Block> lamps(Player p) {
        World w = p.getWorld();
        Location at = p.getLocation();
        int x = at.getBlockX();
        int y = at.getBlockY();
        int z = at.getBlockZ();
        List<Block> out = new ArrayList<>();
        if (w.getGenerator() instanceof LightGrid grid && grid.lightY() >= 0) {
            int s = Math.max(1, grid.lightSpacing());
            for (int gx = Math.floorDiv(x - RADIUS, s) * s; gx <= x + RADIUS; gx += s) {
                for (int gz = Math.floorDiv(z - RADIUS, s) * s; gz <= z + RADIUS; gz += s) {
                    int dx = gx - x;
                    int dz = gz - z;
                    if (dx * dx + dz * dz <= RADIUS * RADIUS) lamp(w, gx, grid.lightY(), gz, out);
                }
            }
        } else {
            for (int dx = -BOX; dx <= BOX; dx++) {
                for (int dz = -BOX; dz <= BOX; dz++) {
                    for (int dy = -3; dy <= 6; dy++) lamp(w, x + dx, y + dy, z + dz, out);
                }
            }
        }
        return out;
    }

    private static void lamp(World w, int x, int y, int z, List<Block> out) {
        if (!w.isChunkLoaded(x >> 4, z >> 4)) return;
        Block b = w.getBlockAt(x, y, z);
        if (b.getBlockData().getLightEmission() > 0) out.add(b);
    }

    /** Il blocco spento: il soffitto accanto alla lampada, o aria se non c'e'. */
    private static BlockData unlit(Block lamp) {
        if (lamp.getType().isOccluding()) {
            for (int[] d : SIDES) {
                Block n = lamp.getRelative(d[0], d[1], d[2]);
                if (n.getType().isOccluding() && n.getBlockData().getLightEmission() == 0) return n.getBlockData();
            }
        }
        return Material.AIR.createBlockData();
    }
}
