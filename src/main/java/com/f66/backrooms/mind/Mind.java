/*
 * Tracks a sanity value from 0 to 100 for each player, kept in a State held in a per-UUID map. The
 * tick method, fed once per second, reads the light, movement, nearby figures and companions, and
 * stares recorded through staring(). It passes them to the pure step model, then adds a base drain
 * and a floor. The result drives the visor border tier and the boss bar, and it decides when to
 * start the Ombra or ask Peripherals for a figure. Damage events lower the value, death resets it,
 * and quit or stop drop the state, hide the bar and clear Peripherals.
 */
package com.f66.backrooms.mind;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.BackroomsLevel;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class Mind implements Listener {

    private final BackroomsPlugin core;
    private final Peripherals peripherals;
    /**
     * Created lazily by state(p); removed only by forget and stop.
     */
    private final java.util.Map<UUID, State> states = new java.util.HashMap<>();

    // valori sovrascritti da config.yml
    private boolean enabled = true;
    private double start = 100;
    private double dark = 0.34;        // al buio
    private double near = 0.67;        // figura vista in raggio
    private double stare = 2.0;        // entita che ti fissa
    private double light = 0.2;        // in luce da fermo
    private double companion = 0.2;    // un altro viaggiatore vicino
    private double hit = 5;            // per colpo subito
    private int darkLight = 3, brightLight = 8;
    private double nearRadius = 12, companionRadius = 6;
    /**
     * Indexed by scare tier 0..3; tier 0 costs nothing.
     */
    private double[] scareCost = {0, 1, 2, 5};            // jumpscare per tier
    /**
     * Descending sanity thresholds; border() counts how many are crossed and showBar() colours by
     * the first two.
     */
    private double[] thresholds = {60, 30, 10};           // soglie del bordo
    private double floorWithoutHiding = 10;
    private double shadowsBelow = 70, stubbornBelow = 20;
    /**
     * Each pair is a {min, max} range in seconds between peripheral figures, tighter as sanity
     * falls.
     */
    private int[][] shadowEvery = {{90, 150}, {45, 90}, {25, 50}}; // {lontane, standard, accanite}
    private double torchFactor = 0.5;  // la torcia riduce il costo del buio (0 = nessun costo)
    private double base = 0;           // consumo costante al secondo, dopo i costi tipizzati
    private java.util.Set<String> sureLevels = java.util.Set.of("level_0");
    private int[] sureBetween = {240, 420};
    private boolean bar = true;

    public Mind(BackroomsPlugin core) {
        this.core = core;
        this.peripherals = new Peripherals(core.getJavaPlugin());
    }

    /**
     * Missing keys fall back to the literal defaults here, not to the field initialisers.
     * Peripherals receives the same section p, even when it is null.
     */
    public void loadConfig(org.bukkit.configuration.ConfigurationSection s,
                           org.bukkit.configuration.ConfigurationSection p) {
        if (s != null) {
            enabled = s.getBoolean("enabled", true);
            start = clamp(s.getDouble("start", 100));
            dark = s.getDouble("dark_per_second", 0.6);
            near = s.getDouble("figure_near_per_second", 0.67);
            stare = s.getDouble("smiler_stare_per_second", 2.0);
            light = s.getDouble("light_still_per_second", 0.2);
            companion = s.getDouble("companion_per_second", 0.2);
            hit = s.getDouble("per_hit", 5);
            darkLight = s.getInt("dark_light", 3);
            brightLight = s.getInt("bright_light", 8);
            nearRadius = s.getDouble("figure_radius", 12);
            companionRadius = s.getDouble("companion_radius", 6);
            java.util.List<Double> sc = s.getDoubleList("per_scare");
            // Only a list of exactly three entries is accepted; these become tiers 1..3, and tier
            // 0 stays free.
            if (sc.size() == 3) scareCost = new double[]{0, sc.get(0), sc.get(1), sc.get(2)};
            java.util.List<Double> th = s.getDoubleList("border_below");
            if (th.size() == 3) thresholds = new double[]{th.get(0), th.get(1), th.get(2)};
            floorWithoutHiding = s.getDouble("floor_without_hiding", 10);
            torchFactor = Math.max(0, Math.min(1, s.getDouble("torch_factor", 0.5)));
            base = Math.max(0, s.getDouble("base_per_second", 0.0));
            bar = s.getBoolean("bar", true);
        }
        if (p != null) {
            shadowsBelow = p.getDouble("below", 70);
            stubbornBelow = p.getDouble("stubborn_below", 20);
            shadowEvery = new int[][]{
                    range(p, "every_seconds_high", 90, 150),
                    range(p, "every_seconds_low", 45, 90),
                    range(p, "every_seconds_stubborn", 25, 50)};
        }
        peripherals.loadConfig(p);
    }

    /**
     * Reads a two-integer list and returns it sorted, so [150, 90] yields {90, 150}. Any other
     * length gives {a, b}.
     */
    private static int[] range(org.bukkit.configuration.ConfigurationSection s, String key, int a, int b) {
        java.util.List<Integer> v = s.getIntegerList(key);
        return v.size() == 2 ? new int[]{Math.min(v.get(0), v.get(1)), Math.max(v.get(0), v.get(1))}
                : new int[]{a, b};
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(100, v));
    }

    /** Il modello puro: la variazione di un secondo, costi e recuperi sommati,
     *  poi limitata a 0..100. */
    public static double step(double sanity, boolean dark, boolean figure, int stares,
                              boolean lightStill, boolean companion,
                              double darkRate, double nearRate, double stareRate,
                              double lightRate, double companionRate) {
        // Example with the field defaults: sanity 50, dark, a figure and one stare give delta
        // -0.34 - 0.67 - 2.0 = -3.01, so the result is 46.99.
        double delta = 0;
        if (dark) delta -= darkRate;
        if (figure) delta -= nearRate;
        delta -= stareRate * stares;
        if (lightStill) delta += lightRate;
        if (companion) delta += companionRate;
        return clamp(sanity + delta);
    }

    /** Sotto quante soglie siamo. */
    public static int border(double sanity, double[] thresholds) {
        int tier = 0;
        // With {60, 30, 10}, sanity 45 is only below 60 and gives tier 1; sanity 5 gives tier 3.
        for (double threshold : thresholds) if (sanity < threshold) tier++;
        return tier;
    }

    public double sanity(Player p) {
        State state = states.get(p.getUniqueId());
        // -1 means there is no state yet; this lookup does not create one.
        return state == null ? -1 : state.sanity;
    }

    /** Imposta la mente e aggiorna il bordo del visore. */
    public void set(Player p, double value) {
        // Creates the state at start if missing, then pushes the new border tier to the visor
        // right away.
        State state = state(p);
        state.sanity = clamp(value);
        core.getVisor().base(p, border(state.sanity, thresholds));
    }

    /** Variazione generica; ignorata se disattivata o fuori dal gioco. */
    public void add(Player p, double delta) {
        // counts() requires both a Backrooms world and inGioco, so damage or scares elsewhere
        // leave sanity unchanged.
        if (!enabled || !counts(p)) return;
        set(p, state(p).sanity + delta);
    }

    /** Costo di un jumpscare per tier. */
    public void scare(Player p, int level) {
        // The tier is clamped to 0..3, so level 7 charges scareCost[3].
        add(p, -scareCost[Math.max(0, Math.min(3, level))]);
    }

    public void refill(Player p) {
        // Only refills players already tracked, so it never creates a state.
        if (states.containsKey(p.getUniqueId())) set(p, 100);
    }

    // giocatori fissati da un'entita: costo al prossimo tick
    private final java.util.Map<UUID, Integer> staring = new java.util.HashMap<>();

    public void staring(Player p) {
        // Calls within the same second add up, but tick() caps their effect at one stare.
        staring.merge(p.getUniqueId(), 1, Integer::sum);
    }

    /** La carta dell'Ombra: una sola volta per livello, se l'ombra non e gia attiva. */
    public boolean ombraCard(Player p) {
        State state = state(p);
        // The ombraCard flag is cleared by tick() on each level change. It is set only when start
        // succeeds, so a failed start leaves the card usable.
        if (state.ombraCard || core.getOmbra().active(p)) return false;
        if (!core.getOmbra().start(p)) return false;
        state.ombraCard = true;
        return true;
    }

    private static final class State {
        double sanity;
        int seconds, nextShadow;
        /**
         * NaN marks that no position is known yet, so the first tick counts as no movement.
         */
        double lastX = Double.NaN, lastY, lastZ;
        String level = "";
        boolean ombraCard;
        net.kyori.adventure.bossbar.BossBar bar;
        /**
         * sureAt and restUntil are in the same seconds counter as seconds. barShown holds the last
         * rounded value drawn.
         */
        boolean sureDone; int sureAt, restUntil; int barShown = -1;
    }

    private State state(Player p) {
        return states.computeIfAbsent(p.getUniqueId(), k -> {
            State s = new State(); s.sanity = start; return s;
        });
    }

    private boolean counts(Player p) {
        // Both conditions must hold for add() to apply.
        return core.getLevelRegistry().isBackroomsWorld(p.getWorld())
                && com.f66.backrooms.level.LevelRegistry.inGioco(p);
    }

    /** Il tick per-giocatore, chiamato ogni secondo dal tracker. */
    public void tick(Player p, BackroomsLevel level) {
        if (!enabled) return;
        State state = state(p);
        // primo tick nel livello (o cambio livello): (ri)arma la certezza
        if (!level.getId().equals(state.level)) {
            state.level = level.getId();
            // Level change: the first peripheral figure comes at least 30 s later. The guaranteed
            // Ombra is rescheduled at a random time within sureBetween.
            state.nextShadow = state.seconds + 30;
            state.ombraCard = false; state.sureDone = false;
            // With {240, 420}, nextInt(181) gives an offset from 240 to 420 seconds inclusive.
            state.sureAt = state.seconds + sureBetween[0]
                    + java.util.concurrent.ThreadLocalRandom.current().nextInt(sureBetween[1] - sureBetween[0] + 1);
        }
        // The counter advances before the death check, so timers keep running while dead, but no
        // cost is applied.
        state.seconds++;
        if (p.isDead()) return;
        core.getVisor().refresh(p);

        // ambiente: illuminazione
        Block feet = p.getLocation().getBlock();
        // The higher of the feet block and the block above it is used.
        int blockLight = Math.max(feet.getLightLevel(), feet.getRelative(0, 1, 0).getLightLevel());
        // la torcia e una contromisura parziale
        boolean torchHeld = core.getTorch().lit(p);
        // A held torch with torchFactor 0 makes darkness free; otherwise the torch only scales the
        // rate.
        boolean darkEnough = blockLight <= darkLight && (!torchHeld || torchFactor > 0);
        // con la torcia accesa il buio costa meno
        double darkRate = torchHeld
                ? dark * torchFactor : dark;

        // movimento: solo per capire se "sei in luce da fermo"
        double moved = Double.isNaN(state.lastX) ? 0 : Math.abs(p.getX() - state.lastX)
                + Math.abs(p.getY() - state.lastY) + Math.abs(p.getZ() - state.lastZ);
        // Movement is the Manhattan distance since the last tick, and the position is saved every
        // tick for the next comparison.
        state.lastX = p.getX(); state.lastY = p.getY(); state.lastZ = p.getZ();
        boolean moving = moved >= 0.3;
        boolean standingLit = blockLight >= brightLight && !moving;

        // figure e compagni vicini
        boolean figureNear = false, companionNear = false;
        // The search box is nearRadius horizontally and 6 blocks vertically. The companion check
        // then uses a true spherical distance.
        for (var e : p.getNearbyEntities(nearRadius, 6, nearRadius)) {
            // Players can only count as companions, never as figures.
            if (e instanceof Player other) {
                if (!companionNear && com.f66.backrooms.level.LevelRegistry.inGioco(other)
                        && !other.isDead() && other.getLocation().distanceSquared(p.getLocation())
                        <= companionRadius * companionRadius) companionNear = true;
                continue;
            }
            // Once one figure is found, the other entities are skipped except for the companion
            // check.
            if (figureNear || e instanceof org.bukkit.entity.Item) continue;
            String tag = e.getPersistentDataContainer().get(EntitySpawner.TAG,
                    org.bukkit.persistence.PersistentDataType.STRING);
            // Untagged entities and these tag prefixes never count as a frightening figure. A
            // tagged entity counts only with line of sight.
            if (tag == null || tag.startsWith("peripheral") || tag.startsWith("chalk") // tag che non spaventano
                    || tag.startsWith("supply") || tag.startsWith("stretch")
                    || tag.startsWith("goal") || tag.startsWith("raid-door")
                    || tag.startsWith("farlights")) continue;
            if (p.hasLineOfSight(e)) figureNear = true;
        }

        int stareCount = Math.min(1, staring.getOrDefault(p.getUniqueId(), 0));
        // The stare count is consumed each second, so a stare must be reported again to cost
        // again.
        staring.remove(p.getUniqueId());

        // Order matters: first the typed costs and recoveries, then the base drain (only where the
        // Ombra is allowed), then the floor. For example, sanity 3 in a level without the Ombra is
        // raised to 10.
        state.sanity = step(state.sanity, darkEnough, figureNear, stareCount,
                standingLit, companionNear, darkRate, near, stare, light, companion);
        boolean ombraAllowed = core.getOmbra().allowedIn(level.getId());
        if (base > 0 && ombraAllowed) state.sanity = clamp(state.sanity - base);

        // dove l'ombra non e ammessa la mente ha un pavimento
        if (!ombraAllowed) state.sanity = Math.max(state.sanity, floorWithoutHiding);
        // The bar is redrawn only when the rounded value changes.
        showBar(p, state);

        // 1) bordo del visore secondo le soglie
        core.getVisor().base(p, border(state.sanity, thresholds));

        // While busy, the guaranteed Ombra, the zero-sanity Ombra and peripheral figures are all
        // held back.
        boolean busy = core.getOmbra().active(p) || core.getDirector().silenced(p)
                || core.getDirector().calm(p);
        // certezza: un'ombra garantita per livello, anche a sanity piena
        if (core.getOmbra().active(p)) { // un'ombra gia in corso chiude la certezza di questo livello
            // restUntil gates the zero-sanity start below, so there are 180 s of rest after an
            // Ombra is seen.
            state.sureDone = true; state.restUntil = state.seconds + 180; // e avvia il riposo
        }
        if (ombraAllowed && !state.sureDone && sureLevels.contains(level.getId())
                && state.seconds >= state.sureAt) {
            // When busy, the attempt waits 90 s; after a failed start it retries in 20 s. On
            // success, the tick ends here and skips the checks below.
            if (busy) state.sureAt = state.seconds + 90;
            else if (core.getOmbra().start(p)) { state.sureDone = true;
                core.getDirector().note(p, "ombra (sure)"); return; }
            else state.sureAt = state.seconds + 20;
        }

        // 2) sanity a zero: parte l'ombra
        if (state.sanity <= 0 && ombraAllowed && !busy && state.seconds >= state.restUntil) {
            if (core.getOmbra().start(p)) core.getDirector().note(p, "ombra (sanity 0)");
            return;
        }

        // 3) figure periferiche a intervalli che si accorciano
        if (state.sanity < shadowsBelow && !busy && state.seconds >= state.nextShadow) {
            // Example with defaults 70 and 20: sanity 25 is not below 20 but is below 35, so the
            // figure uses {45, 90}; sanity 50 uses {90, 150}.
            int[] every = state.sanity < stubbornBelow ? shadowEvery[2]
                    : state.sanity < shadowsBelow / 2 ? shadowEvery[1] : shadowEvery[0];
            boolean stubborn = state.sanity < stubbornBelow;
            // False means Peripherals found no spot or already has one active. The next attempt
            // then comes in 5 s instead of the full interval.
            boolean shown = peripherals.show(p, stubborn);
            state.nextShadow = state.seconds + (shown ? every[0] + java.util.concurrent.ThreadLocalRandom
                    .current().nextInt(every[1] - every[0] + 1) : 5); // riprova presto se non c'e un posto
        }
    }

    /** Ogni colpo subito scuote la mente. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // MONITOR with ignoreCancelled sees only damage that went through. The static Heat flag
        // excludes damage dealt by heat.
        if (!(event.getEntity() instanceof Player p) || event.getFinalDamage() <= 0
                || com.f66.backrooms.world.Heat.hurting) return; // il calore non conta
        switch (event.getCause()) {
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, CUSTOM -> {
                // Only attacks, projectiles and custom damage count, and only for players already
                // tracked. add() still applies the enabled and in-game checks.
                if (states.containsKey(p.getUniqueId())) add(p, -hit);
            }
            default -> { }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the state, hides the bar, and clears pending stares and any peripheral figure.
        forget(event.getPlayer().getUniqueId());
    }

    private void showBar(Player p, State state) {
        if (!bar) {
            if (state.bar != null) { p.hideBossBar(state.bar); state.bar = null; }
            return;
        }
        // Example with thresholds {60, 30, 10}: sanity 45.4 shows 45 in yellow at progress 0.45;
        // 25 is red; 60 is green.
        int shown = (int) Math.round(state.sanity);
        if (state.bar != null && shown == state.barShown) return;
        net.kyori.adventure.bossbar.BossBar.Color color = shown < thresholds[1]
                ? net.kyori.adventure.bossbar.BossBar.Color.RED
                : shown < thresholds[0] ? net.kyori.adventure.bossbar.BossBar.Color.YELLOW
                : net.kyori.adventure.bossbar.BossBar.Color.GREEN;
        float progress = Math.max(0, Math.min(1, shown / 100f));
        if (state.bar == null) {
            // The bar is created once and then updated in place until disabled or forgotten.
            state.bar = net.kyori.adventure.bossbar.BossBar.bossBar(
                    Lang.c(p, "sanity.bar"), progress, color,
                    net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_10);
            p.showBossBar(state.bar);
        } else { state.bar.progress(progress); state.bar.color(color); }
        state.barShown = shown;
    }

    /** Config della certezza: livelli e finestra in secondi. */
    public void loadSure(org.bukkit.configuration.ConfigurationSection a) {
        if (a == null) return;
        // The sure level list is replaced only when the key is a list. The range always falls back
        // to {240, 420}.
        if (a.isList("sure_levels")) sureLevels = java.util.Set.copyOf(a.getStringList("sure_levels"));
        sureBetween = range(a, "sure_between_seconds", 240, 420);
    }

    public void forget(UUID playerId) {
        State state = states.remove(playerId);
        // The bar is hidden only if the player is still online and a bar exists.
        Player player = state == null || state.bar == null ? null : Bukkit.getPlayer(playerId);
        if (player != null) player.hideBossBar(state.bar);
        staring.remove(playerId);
        peripherals.forget(playerId);
    }

    /** La morte resetta la mente. */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        State state = states.get(event.getEntity().getUniqueId());
        if (state == null) return;
        // Only tracked players are reset. The bar and visor border catch up on the next tick.
        state.sanity = start;
        state.nextShadow = state.seconds + 30;
    }

    public void stop() {
        // The keys are copied first because forget removes entries from states during the loop.
        for (UUID id : java.util.List.copyOf(states.keySet())) forget(id); // nasconde le barre
        peripherals.stop();
        states.clear();
    }

    public Peripherals peripherals() {
        return peripherals;
    }
}
