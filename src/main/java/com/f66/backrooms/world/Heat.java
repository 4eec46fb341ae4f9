/*
 * Tracks a heat value from 0 to 100 for each player, advanced by each call to tick: it rises next
 * to configured hot blocks, drops faster in water and slowly otherwise. Reaching fireAt turns on
 * visual fire and sends a rate-limited notice. Reaching 100 sends another notice and deals damage
 * on every damageEvery-th call, with the static hurting flag set only during that damage. All
 * state lives in one map keyed by player UUID; loadConfig replaces the tunables, and death, quit,
 * level changes and forget drop the entry.
 */
package com.f66.backrooms.world;

import com.f66.backrooms.level.BackroomsLevel;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Caldo addosso. Accanto ai blocchi caldi (rame, magma) il calore sale, in acqua scende in
 * fretta. Sopra una soglia il giocatore prende fuoco visivamente, e al massimo del calore
 * subisce danni.
 */
public final class Heat implements Listener {

    private final Map<UUID, double[]> heat = new HashMap<>();
    // [0] calore, [1] contatore dei tick, [2] ultimo avviso "heat.hot", [3] ultimo avviso
    // "heat.burn" (due slot separati per non bloccarsi a vicenda).

    private boolean enabled = true;
    /**
     * By default only players in level_2 build heat; tick clears players on any other level.
     */
    private Set<String> levels = Set.of("level_2");
    private final Set<Material> hot = EnumSet.of(
            Material.COPPER_BLOCK, Material.CUT_COPPER, Material.COPPER_GRATE,
            Material.CHISELED_COPPER, Material.COPPER_BULB, Material.MAGMA_BLOCK);
    private double rise = 5, fall = 4, water = 25, fireAt = 50, damage = 1;
    private int damageEvery = 2, warnEvery = 60;
    // Vero mentre il danno da calore viene inflitto.
    public static boolean hurting;

    public void loadConfig(ConfigurationSection s) {
        if (s == null) return;
        enabled = s.getBoolean("enabled", true);
        // The level set is replaced only when the key holds a list; otherwise the previous set
        // stays.
        if (s.isList("levels")) levels = Set.copyOf(s.getStringList("levels"));
        List<String> blocks = s.getStringList("hot_blocks");
        // A missing or empty list keeps the current blocks. Unknown names and non-block materials
        // are skipped, so a list of only bad names leaves the set empty and nearHot never matches.
        if (!blocks.isEmpty()) {
            hot.clear();
            for (String b : blocks) {
                Material m = Material.matchMaterial(b);
                if (m != null && m.isBlock()) hot.add(m);
            }
        }
        rise = s.getDouble("rise_per_second", 5);
        fall = s.getDouble("fall_per_second", 4);
        water = s.getDouble("water_per_second", 25);
        fireAt = s.getDouble("fire_at", 50);
        damage = s.getDouble("damage", 1);
        // Clamped to at least 1 because it is used as a modulo divisor in tick; a warnEvery of 0
        // lets every notice through.
        damageEvery = Math.max(1, s.getInt("damage_every_seconds", 2));
        warnEvery = Math.max(0, s.getInt("warn_every_seconds", 60));
    }

    // La morte azzera il calore.
    @EventHandler
    public void onDeath(org.bukkit.event.entity.PlayerDeathEvent e) {
        clear(e.getEntity());
    }

    /** Logica pura di un tick di calore. */
    public static double step(double cur, boolean nearHot, boolean inWater,
                              double rise, double fall, double water) {
        // Water wins over hot blocks. For example, cur 98 with nearHot and rise 5 gives 103,
        // clamped to 100.
        return Math.max(0, Math.min(100, cur + (inWater ? -water : nearHot ? rise : -fall)));
    }

    public void tick(Player p, BackroomsLevel level) {
        if (!enabled || p.isDead() || !levels.contains(level.getId())) {
            clear(p);
            return;
        }
        // The warning slots start at -1e9 so the first notice always passes the warnEvery check.
        double[] st = heat.computeIfAbsent(p.getUniqueId(), k -> new double[]{0, 0, -1e9, -1e9});
        st[1]++;
        double before = st[0];
        st[0] = step(st[0], nearHot(p), p.isInWater(), rise, fall, water);

        boolean onFire = st[0] >= fireAt;
        // Visual fire is changed only when the wanted state differs from the current one, and the
        // notice is sent only when fire turns on.
        if (onFire != burning(p)) {
            p.setVisualFire(onFire ? net.kyori.adventure.util.TriState.TRUE
                    : net.kyori.adventure.util.TriState.NOT_SET);
            if (onFire) warn(p, st, 2, "heat.hot");
        }
        // The burn notice fires only on the call that first reaches 100.
        if (st[0] >= 100 && before < 100) warn(p, st, 3, "heat.burn");

        // The counter is incremented before this check, so with damageEvery 2 damage lands on
        // counts 2, 4, 6 and so on. Calls at 80 or above that deal no damage fall through to the
        // sizzle sound on every third count.
        if (st[0] >= 100 && (int) st[1] % damageEvery == 0) {
            hurting = true;
            // The finally block resets hurting even if damage throws.
            try { p.damage(damage); } finally { hurting = false; }
            p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_HURT_ON_FIRE,
                    org.bukkit.SoundCategory.PLAYERS, 0.7f, 1.0f);
        } else if (st[0] >= 80 && (int) st[1] % 3 == 0) {
            p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_LAVA_EXTINGUISH,
                    org.bukkit.SoundCategory.AMBIENT, 0.3f, 1.2f);
        }
    }

    private void warn(Player p, double[] st, int slot, String key) {
        // For example, with warnEvery 60, a last notice at count 10 and a current count of 50, the
        // gap of 40 suppresses the notice.
        if (st[1] - st[slot] < warnEvery) return;
        st[slot] = st[1];
        com.f66.backrooms.chat.Notices.say(p, com.f66.backrooms.lang.Lang.c(p, key));
    }

    private static boolean burning(Player p) {
        return p.getVisualFire() == net.kyori.adventure.util.TriState.TRUE;
    }

    private boolean nearHot(Player p) {
        var w = p.getWorld();
        int x = p.getLocation().getBlockX();
        int y = p.getLocation().getBlockY();
        int z = p.getLocation().getBlockZ();
        // Scans a 3x3 area from one block below the feet to two above, 36 blocks in all.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = -1; dy <= 2; dy++)
                    if (hot.contains(w.getBlockAt(x + dx, y + dy, z + dz).getType())) return true;
        return false;
    }

    /** Azzera il calore e spegne il fuoco visivo. */
    public void cool(Player p) {
        // Unlike forget, this keeps the entry, so the tick counter and warning timestamps survive.
        double[] st = heat.get(p.getUniqueId());
        if (st != null) st[0] = 0;
        if (burning(p)) p.setVisualFire(net.kyori.adventure.util.TriState.NOT_SET);
    }

    public double heat(Player p) {
        double[] st = heat.get(p.getUniqueId());
        return st == null ? 0 : st[0];
    }

    private void clear(Player p) {
        // Fire is turned off only when an entry existed; forget turns it off regardless.
        if (heat.remove(p.getUniqueId()) != null && burning(p)) {
            p.setVisualFire(net.kyori.adventure.util.TriState.NOT_SET);
        }
    }

    /** Dimentica il calore del giocatore e spegne comunque il fuoco visivo. */
    public void forget(Player p) {
        heat.remove(p.getUniqueId());
        if (burning(p)) p.setVisualFire(net.kyori.adventure.util.TriState.NOT_SET);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (heat.remove(e.getPlayer().getUniqueId()) != null && burning(e.getPlayer())) {
            e.getPlayer().setVisualFire(net.kyori.adventure.util.TriState.NOT_SET);
        }
    }
}
