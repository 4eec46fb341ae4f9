package com.f66.backrooms.raid;

import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.fear.Gaze;
import com.f66.backrooms.hunt.Ombra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Il LADRO DI TORCE: uno zombi senza IA vanilla che compare fuori dalla vista dei raider, va verso le fiaccole piazzate nel raid,
 * le spegne e se le porta via. Non attacca: scappa quando un raider gli si avvicina o lo colpisce.
 * Se muore, le fiaccole che aveva preso cadono a terra.
 */
final class RaidThief implements Listener {
    /** Il raidId (Integer) del raid di cui e' il ladro di torce. */
    static final NamespacedKey THIEF = NamespacedKey.fromString("backrooms:raid-thief");

    /** Le fasi: o ruba fiaccole, o se la sta dando a gambe. */
    private enum Phase { STEAL, FLEE }

    /** Lo stato del ladro di UN raid. */
    static final class State {
        /** Il corpo vivo, se c'e'. */
        Zombie body;
        /** La fase corrente: il nuovo giro nasce alla fase iniziale. */
        Phase phase = Phase.STEAL;
        /** Le fiaccole portate via: cadono quando muore. */
        int carry;
        /** Quando provare a spawnarne uno (secondi di raid); -1 = non ancora fissato. */
        int nextAt = -1;
        /** La fiaccola verso cui sta andando. */
        Block target;
        /** Da quanti tick e' fermo sopra la fiaccola. */
        int stealTicks;
        /** Da quanti tick scappa (oltre un limite, sparisce comunque). */
        int fleeTicks;
        /** Tra quanti tick rifare il pathfinding. */
        int repath;
        /** Da quanti tick cammina verso quello stesso target (se non arriva, lo lascia perdere). */
        int walkTicks;
        /** Le fiaccole che ha gia' provato a prendere senza riuscire ad ARRIVARE: non ci ritorna. */
        final Set<Long> skip = new HashSet<>();
    }

    private final Raid raid;

    RaidThief(Raid raid) {
        this.raid = raid;
    }

    static void placed(RaidRun run, Block block) {
        run.torches.put(block.getBlockKey(), block);
    }

    /** Le fiaccole vere qui: quelle ancora accese E con la chunk caricata. Tolte dall'elenco le spente. */
    private static List<Block> torches(RaidRun run) {
        List<Block> out = new ArrayList<>();
        for (var it = run.torches.values().iterator(); it.hasNext(); ) {
            Block t = it.next();
            if (!loaded(t.getWorld(), t.getX(), t.getZ())) continue; // chunk non caricata: non e' "spenta", semplicemente non si tocca
            if (RaidBuild.TORCHES.contains(t.getType())) out.add(t); else it.remove();
        }
        return out;
    }

    /** La chunk di questa coordinata e' caricata? */
    private static boolean loaded(World world, int x, int z) {
        return world.isChunkLoaded(x >> 4, z >> 4);
    }

    // --- il temporale -------------------------------------------------------------------------------

    /** Chiamato una volta al secondo dal Raid: conta, e ogni tanto ci prova. */
    void second(RaidRun run) {
        State s = run.thief;
        if (s.body != null) {
            // c'e' gia': se il corpo non c'e' piu', si fissa il prossimo ritorno
            if (!s.body.isValid()) { s.body = null; s.nextAt = run.seconds + between(afterFlee); }
            return;
        }
        if (!enabled) return;
        if (s.nextAt < 0) s.nextAt = firstAfter;
        if (run.seconds < s.nextAt) return;

        List<Block> torches = torches(run);
        if (torches.size() < minTorches) { s.nextAt = run.seconds + 20; return; }
        if (!spawn(run, torches)) s.nextAt = run.seconds + 20; // nessun posto buono: ci riprova dopo
    }

    /** Lo spawna subito, senza aspettare il timer ne' il minimo di fiaccole: lo usa il comando. */
    boolean now(RaidRun run) {
        if (run.thief.body != null && run.thief.body.isValid()) return false;
        List<Block> torches = torches(run);
        return !torches.isEmpty() && spawn(run, torches);
    }

    // --- il giro ------------------------------------------------------------------------------------

    /** Fa spuntare il ladro ad anello attorno alla fiaccola piu' lontana dai raider. Vero se ha trovato un posto. */
    private boolean spawn(RaidRun run, List<Block> torches) {
        List<Player> raiders = players(run);
        if (raiders.isEmpty()) return false;

        // La piu' lontana dai raider (entro 64 blocchi): e' quella che nessuno tiene d'occhio.
        Block best = null;
        double bestD = -1;
        for (Block t : torches) {
            double d = nearest(raiders, t.getLocation().add(0.5, 0, 0.5));
            if (d <= 64 && d > bestD) { bestD = d; best = t; }
        }
        if (best == null) return false;

        World world = best.getWorld();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        Location at = null;
        for (int i = 0; i < 24 && at == null; i++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            double d = spawnDistance[0] + rng.nextDouble() * (spawnDistance[1] - spawnDistance[0]);
            int x = (int) Math.floor(best.getX() + Math.cos(angle) * d);
            int z = (int) Math.floor(best.getZ() + Math.sin(angle) * d);
            if (!loaded(world, x, z)) continue;
            Location p = FearPlaces.standing(world, x, best.getY(), z);
            // mai troppo vicino a un raider, e mai dove qualcuno lo vede spuntare
            if (p == null || nearest(raiders, p) < 12) continue;
            boolean seen = false;
            for (Player r : raiders) if (!Gaze.unseen(r, p.clone().add(0, 1, 0))) seen = true;
            if (!seen) at = p;
        }
        if (at == null) return false;

        Zombie z = world.spawn(at, Zombie.class, e -> {
            e.setAdult();
            e.setPersistent(false);
            e.setRemoveWhenFarAway(false);
            e.setShouldBurnInDay(false);
            e.setCanPickupItems(false);
            e.getEquipment().setItem(EquipmentSlot.HAND, new ItemStack(Material.TORCH));
            e.getEquipment().setDropChance(EquipmentSlot.HAND, 0f);
            e.getPersistentDataContainer().set(THIEF, PersistentDataType.INTEGER, run.id);
            e.addScoreboardTag("backrooms_thief");
            AttributeInstance speed = e.getAttribute(Attribute.MOVEMENT_SPEED);
            if (speed != null) speed.setBaseValue(Ombra.speedAttribute(fleeSpeed)); // base = velocita' di fuga; camminando usa una frazione
            AttributeInstance follow = e.getAttribute(Attribute.FOLLOW_RANGE);
            if (follow != null) follow.setBaseValue(64);
            // non prende fuoco
            e.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, PotionEffect.INFINITE_DURATION, 0, false, false, false));
        });
        Bukkit.getMobGoals().removeAllGoals(z); // niente IA vanilla: lo guida solo step()

        State s = run.thief;
        s.body = z;
        s.phase = Phase.STEAL;
        s.carry = 0;
        s.target = null;
        s.stealTicks = 0;
        s.repath = 0;
        s.skip.clear();
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(raid.plugin(), this::tick, 5L, 5L);
        raid.plugin().getLogger().info(String.format(Locale.ROOT,
                "backrooms: raid #%d: the torch thief comes at %d %d %d (%d torches down)",
                run.id, at.getBlockX(), at.getBlockY(), at.getBlockZ(), torches.size()));
        return true;
    }

    // --- la caccia ----------------------------------------------------------------------------------

    private BukkitTask task;

    private void tick() {
        long t0 = raid.timers().start();
        boolean alive = false;
        for (RaidRun run : new ArrayList<>(raid.runs.values())) {
            State s = run.thief;
            if (s.body == null) continue;
            if (!s.body.isValid() || run.closed) { // raid finito (o mob tolto a mano): si chiude il libro
                if (s.body.isValid()) s.body.remove();
                s.body = null;
                s.nextAt = run.seconds + between(afterFlee);
                continue;
            }
            alive = true;
            try {
                step(run, s);
            } catch (RuntimeException ex) {
                // un ladro rotto non si porta dietro il tick di TUTTI i raid
                raid.plugin().getLogger().warning("backrooms: raid #" + run.id + ": torch thief: " + ex);
                if (s.body != null && s.body.isValid()) s.body.remove();
                s.body = null;
                s.nextAt = run.seconds + between(afterFlee);
            }
        }
        if (!alive && task != null) { task.cancel(); task = null; }
        raid.timers().stop("raid-thief", t0);
    }

    private void step(RaidRun run, State s) {
        Zombie z = s.body;
        Location me = z.getLocation();
        List<Player> raiders = players(run);
        double watched = nearest(raiders, me);

        // un raider troppo vicino: scappa
        if (s.phase == Phase.STEAL) {
            if (watched <= fleeDistance) flee(run, s, "close");
        }
        if (s.phase == Phase.FLEE) {
            s.fleeTicks += 5;
            if (watched >= 32 || s.fleeTicks > 240) { gone(run, s); return; }
            if (--s.repath <= 0) {
                s.repath = 4;
                Location far = away(raiders, me);
                if (far != null) z.getPathfinder().moveTo(far, Math.sqrt(healthShare(z))); // ferito, corre piu' piano
            }
            return;
        }

        // RUBA LA PROSSIMA FIACCOLA
        if (s.target == null || !loaded(s.target.getWorld(), s.target.getX(), s.target.getZ())
                || !RaidBuild.TORCHES.contains(s.target.getType())) {
            s.target = pick(run, raiders, me);
            s.stealTicks = 0;
            s.repath = 0;
            s.walkTicks = 0;
            if (s.target == null) { flee(run, s, "nothing left"); return; }
        }
        Location spot = s.target.getLocation().add(0.5, 0, 0.5);
        double dy = spot.getY() - me.getY();
        if (Math.hypot(spot.getX() - me.getX(), spot.getZ() - me.getZ()) > 1.5 || dy < -1 || dy > 3) {
            // non ci e' ancora: ci sta andando, e se non arriva in tempo la lascia perdere
            s.stealTicks = 0;
            s.walkTicks += 5;
            if (s.walkTicks > 200) { s.skip.add(s.target.getBlockKey()); s.target = null; return; }
            if (--s.repath <= 0) {
                s.repath = 4;
                z.getPathfinder().moveTo(spot, Math.sqrt(walkSpeed / fleeSpeed)); // cammina piu' piano di quando scappa
            }
            return;
        }

        // e' accanto alla fiaccola: tempo di prenderla
        z.getPathfinder().stopPathfinding();
        z.lookAt(spot);
        s.stealTicks += 5;
        if (s.stealTicks % 10 == 0) { // colpi sul legno
            z.swingMainHand();
            z.getWorld().playSound(spot, Sound.BLOCK_WOOD_HIT, SoundCategory.HOSTILE, 1f, 1.4f);
        }
        if (s.stealTicks >= stealSeconds * 20) {
            s.target.setType(Material.AIR, false);
            run.torches.remove(s.target.getBlockKey());
            s.carry++;
            raid.plugin().getLogger().info("backrooms: raid #" + run.id
                    + ": the torch thief took a torch (" + s.carry + ")");
            z.getWorld().playSound(spot, Sound.BLOCK_FIRE_EXTINGUISH, SoundCategory.HOSTILE, 1f, 1.2f);
            z.getWorld().playSound(spot, Sound.ENTITY_ITEM_PICKUP, SoundCategory.HOSTILE, 1f, 0.6f);
            s.target = null; // prossima fiaccola
        }
    }

    /** La fiaccola piu' vicina alla SUA posizione, entro 64 blocchi e lontana dai raider. */
    private Block pick(RaidRun run, List<Player> raiders, Location me) {
        Block best = null;
        double bestD = Double.MAX_VALUE;
        for (Block t : torches(run)) {
            Location spot = t.getLocation().add(0.5, 0, 0.5);
            if (spot.getWorld() != me.getWorld()) continue;
            if (run.thief.skip.contains(t.getBlockKey())) continue; // lì non ci si riesce ad arrivare
            if (nearest(raiders, spot) <= fleeDistance + 2) continue; // troppo vicina ai raider
            double d = spot.distanceSquared(me);
            if (d < bestD && d < 64 * 64) { bestD = d; best = t; }
        }
        return best;
    }

    /** Un punto lontano dal raider piu' vicino. */
    private static Location away(List<Player> raiders, Location me) {
        Player nearest = null;
        double bestD = Double.MAX_VALUE;
        for (Player r : raiders) {
            double d = r.getLocation().distanceSquared(me);
            if (d < bestD) { bestD = d; nearest = r; }
        }
        Vector dir = nearest == null ? new Vector(1, 0, 0) : me.toVector().subtract(nearest.getLocation().toVector()).setY(0);
        if (dir.lengthSquared() < 1.0e-6) dir = new Vector(1, 0, 0);
        dir.normalize();
        // 20 blocchi in quella direzione, o un po' girato se li' non si sta in piedi
        for (double turn : new double[] {0, 0.6, -0.6, 1.2, -1.2}) {
            Vector v = dir.clone().rotateAroundY(turn).multiply(20);
            Location to = FearPlaces.standing(me.getWorld(),
                    (int) Math.floor(me.getX() + v.getX()), me.getBlockY(),
                    (int) Math.floor(me.getZ() + v.getZ()));
            if (to != null) return to;
        }
        return null;
    }

    /** Fattore di velocita' in fuga: da 0.45 (quasi morto) a 1 (salute piena). */
    private static double healthShare(Zombie z) {
        AttributeInstance max = z.getAttribute(Attribute.MAX_HEALTH);
        double full = max == null ? 20.0 : max.getValue();
        return 0.45 + 0.55 * Math.max(0.0, Math.min(1.0, z.getHealth() / full));
    }

    // --- la ritirata --------------------------------------------------------------------------------

    private void flee(RaidRun run, State s, String why) {
        if (s.phase == Phase.FLEE) return;
        s.phase = Phase.FLEE;
        s.fleeTicks = 0;
        s.repath = 0;
        s.target = null;
        s.body.getWorld().playSound(s.body.getLocation(), Sound.ENTITY_ZOMBIE_AMBIENT,
                SoundCategory.HOSTILE, 1f, 1.6f);
        raid.plugin().getLogger().info("backrooms: raid #" + run.id
                + ": the torch thief runs away (" + why + ", " + s.carry + " torches)");
    }

    private void gone(RaidRun run, State s) {
        if (s.body != null && s.body.isValid()) s.body.remove();
        s.body = null;
        s.nextAt = run.seconds + between(afterFlee);
        raid.plugin().getLogger().info("backrooms: raid #" + run.id
                + ": the torch thief got away with " + s.carry + " torches (back in "
                + (s.nextAt - run.seconds) + " s)");
        s.carry = 0;
    }

    /** I raider dentro al raid, vivi e nel mondo del raid. */
    private static List<Player> players(RaidRun run) {
        List<Player> out = new ArrayList<>();
        for (RaidRun.Raider r : run.raiders.values()) {
            Player p = r.inside() ? Bukkit.getPlayer(r.id) : null;
            if (p != null && !p.isDead() && p.getWorld() == run.area.world) out.add(p);
        }
        return out;
    }

    /** La distanza dal raider piu' vicino nello stesso mondo; Double.MAX_VALUE se non ce n'e'. */
    private static double nearest(List<Player> raiders, Location at) {
        double best = Double.MAX_VALUE;
        for (Player r : raiders) {
            if (r.getWorld() == at.getWorld()) best = Math.min(best, r.getLocation().distance(at));
        }
        return best;
    }

    // --- la morte -----------------------------------------------------------------------------------

    /** Il raid di cui questa entita' e' il ladro, o null. */
    private RaidRun runOf(Entity entity) {
        if (!(entity instanceof Zombie) || raid.runs.isEmpty()) return null;
        Integer id = entity.getPersistentDataContainer().get(THIEF, PersistentDataType.INTEGER);
        return id == null ? null : raid.runs.get(id);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHurt(EntityDamageEvent event) {
        RaidRun run = runOf(event.getEntity());
        if (run != null && run.thief.body == event.getEntity()) flee(run, run.thief, "hit");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(EntityDeathEvent event) {
        RaidRun run = runOf(event.getEntity());
        if (run == null) return;
        State s = run.thief;
        event.getDrops().clear(); // solo le fiaccole rubate, a pile da 64
        for (int n = s.carry; n > 0; n -= 64) event.getDrops().add(new ItemStack(Material.TORCH, Math.min(64, n)));
        raid.plugin().getLogger().info("backrooms: raid #" + run.id + ": the torch thief is dead ("
                + s.carry + " torches dropped)");
        s.carry = 0;
        s.body = null;
        // ucciso: torna dopo l'attesa (piu' lunga) fissata per la morte
        s.nextAt = run.seconds + between(afterKill);
    }

    void close(RaidRun run) {
        if (run.thief.body != null && run.thief.body.isValid()) run.thief.body.remove();
        run.thief.body = null;
    }

    /** Valori di default, sovrascritti da loadConfig. */
    private boolean enabled = true;
    private int firstAfter = 480;
    private int minTorches = 3;
    private int[] afterKill = {600, 900};
    private int[] afterFlee = {45, 180};
    private int[] spawnDistance = {15, 25};
    private double walkSpeed = 4.3;
    private double fleeSpeed = 6.8;
    private double fleeDistance = 6;
    private double stealSeconds = 2.7;

    void loadConfig(ConfigurationSection cfg) {
        if (cfg == null) return;
        enabled = cfg.getBoolean("enabled", true);
        firstAfter = Math.max(0, cfg.getInt("first_after_minutes", 8)) * 60;
        minTorches = Math.max(1, cfg.getInt("min_torches", 3));
        int[] k = range(cfg, "after_kill_minutes", new int[] {10, 15});
        afterKill = new int[] {k[0] * 60, k[1] * 60};
        afterFlee = range(cfg, "after_flee_seconds", afterFlee);
        spawnDistance = range(cfg, "spawn_distance", spawnDistance);
        walkSpeed = Math.max(1, cfg.getDouble("walk_speed", walkSpeed));
        fleeSpeed = Math.max(1, cfg.getDouble("flee_speed", fleeSpeed));
        fleeDistance = Math.max(2, cfg.getDouble("flee_distance", fleeDistance));
        stealSeconds = Math.max(0.2, cfg.getDouble("steal_seconds", stealSeconds));
    }

    private static int[] range(ConfigurationSection cfg, String key, int[] def) {
        List<Integer> v = cfg.getIntegerList(key);
        return v.size() == 2 ? new int[] {Math.min(v.get(0), v.get(1)), Math.max(v.get(0), v.get(1))} : def;
    }

    private static int between(int[] r) {
        return r[0] + ThreadLocalRandom.current().nextInt(r[1] - r[0] + 1);
    }
}
