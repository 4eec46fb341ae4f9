/*
 * Shows at most one short-lived shadow sprite per player, placed to the side or behind them, and
 * watches it until it is looked at, expires or loses its player. The spawn distance per player
 * shrinks each time a shadow ends unseen and returns to the start distance once one is looked at.
 * show() places the sprite and lazily starts a single per-tick task. That task handles looks,
 * sounds and expiry for every shadow, updates the distance through next(), and cancels itself once
 * no shadow remains. forget and stop remove the displays and the distances.
 */
package com.f66.backrooms.mind;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class Peripherals {

    private final JavaPlugin plugin;
    private static final class Shadow {
        /**
         * born and life are in server ticks. looked stays true after the first look, so the look
         * sound plays once.
         */
        org.bukkit.entity.TextDisplay display; int born, life; boolean stubborn, looked;
    }
    private final Map<UUID, Shadow> shadows = new HashMap<>();
    // distanza di comparsa per giocatore: si accorcia a ogni ombra ignorata,
    // torna a quella iniziale quando la guardi.
    private final java.util.Map<UUID, Double> distance = new java.util.HashMap<>();
    private BukkitTask task;
    private double startDistance = 4, minDistance = 2, closer = 0.75;
    private int lifeTicks = 50; double lookDegrees = 15; int minLight = 4;

    public Peripherals(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadConfig(org.bukkit.configuration.ConfigurationSection s) {
        if (s == null) return;
        startDistance = s.getDouble("start_distance", 4);
        // minDistance is capped at startDistance, closer cannot be negative, and lifetimes are at
        // least 10 ticks.
        minDistance = Math.min(startDistance, s.getDouble("min_distance", 2));
        closer = Math.max(0, s.getDouble("closer_by", 0.75));
        lifeTicks = Math.max(10, s.getInt("life_ticks", 50));
        lookDegrees = s.getDouble("look_degrees", 15);
        minLight = s.getInt("min_light", 4);
    }

    /** La logica pura: guardata torna alla distanza iniziale; ignorata si avvicina. */
    public static double next(double current, boolean looked, double start, double min, double closer) {
        // Example with start 4, min 2 and closer 0.75: ignored shadows step 4 to 3.25, 2.5, then
        // 2, which holds; any look returns 4.
        return looked ? start : Math.max(min, current - closer);
    }

    public boolean active(Player player) {
        return shadows.containsKey(player.getUniqueId());
    }

    /** true se ne ha mostrata una. La distanza di comparsa dipende dalle ombre ignorate. */
    public boolean show(Player player, boolean stubborn) {
        // Only one shadow per player can be alive at once.
        if (active(player)) return false;
        double away = distance.getOrDefault(player.getUniqueId(), startDistance);
        var random = ThreadLocalRandom.current();
        var eye = player.getEyeLocation();
        // punti ai fianchi o alle spalle, fuori dal campo visivo
        var forward = eye.getDirection().setY(0);
        // Looking straight up or down leaves no horizontal direction, so the x axis is used
        // instead.
        if (forward.lengthSquared() < 1.0E-6) forward = new org.bukkit.util.Vector(1, 0, 0);
        forward.normalize();
        for (int tries = 0; tries < 8; tries++) {
            // Eight random bearings are tried: 60 to 110 degrees for a flank or 150 to 180 degrees
            // for behind, mirrored to either side at random.
            double degrees = random.nextBoolean() ? random.nextDouble(60, 110)   // un fianco
                    : random.nextDouble(150, 180);                               // dietro la nuca
            if (random.nextBoolean()) degrees = -degrees;
            var dir = com.f66.backrooms.fear.FearPlaces.rotate(forward, Math.toRadians(degrees));
            int x = (int) Math.floor(eye.getX() + dir.getX() * away);
            int z = (int) Math.floor(eye.getZ() + dir.getZ() * away);
            var place = com.f66.backrooms.fear.FearPlaces.standing(
                    player.getWorld(), x, player.getLocation().getBlockY(), z);
            // A bearing is skipped when no standing spot is returned, when the block above it is
            // darker than minLight, or when the head is under 1 block away.
            if (place == null) continue;
            if (place.clone().add(0, 1, 0).getBlock().getLightLevel() < minLight) continue;
            // linea libera tra l'occhio e la TESTA dell'ombra
            var head = place.clone().add(0, 1.2, 0);
            var toHead = head.toVector().subtract(eye.toVector());
            double reach = toHead.length();
            if (reach < 1) continue;
            // The ray stops 0.3 short of the head point and ignores passable blocks; any hit means
            // a wall is in the way.
            if (player.getWorld().rayTraceBlocks(eye, toHead.normalize(),
                    reach - 0.3, org.bukkit.FluidCollisionMode.NEVER, true) != null) continue;
            var display = Sprites.spawn(place, Sprites.SHADOW, org.bukkit.entity.Display.Billboard.VERTICAL,
                    1.0f, -1, false, "peripheral");      // glifo del resource pack
            player.showEntity(plugin, display);  // INVISIBILE per gli altri: e la tua ombra
            var entry = new Shadow();
            entry.display = display; entry.born = Bukkit.getCurrentTick();
            // le tenaci durano il doppio
            entry.life = lifeTicks + (stubborn ? lifeTicks : 0); entry.stubborn = stubborn;
            shadows.put(player.getUniqueId(), entry);
            // The per-tick task starts only when it is not already running.
            if (task == null) task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1, 1);
            return true;
        }
        return false;
    }

    private void tick() {
        long now = Bukkit.getCurrentTick();
        var iterator = shadows.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var shadow = entry.getValue();
            var player = Bukkit.getPlayer(entry.getKey());
            // A shadow also ends when its player is offline, dead or in another world, or when its
            // display is no longer valid.
            boolean gone = player == null || !player.isOnline() || player.isDead()
                    || !shadow.display.isValid() || player.getWorld() != shadow.display.getWorld();
            // al primo sguardo: le normali svaniscono con un suono,
            // le tenaci restano e fanno sentire il battito
            if (!gone && com.f66.backrooms.fear.FearPlaces.looking(player,
                    shadow.display.getLocation().add(0, 1.2, 0), lookDegrees)) {
                // A stubborn shadow plays a heartbeat on the first look and stays until it
                // expires. A normal one plays a sound at its spot and ends at once.
                if (!shadow.looked) {
                    shadow.looked = true;
                    if (shadow.stubborn) {
                        player.playSound(player.getLocation(),
                                org.bukkit.Sound.ENTITY_WARDEN_HEARTBEAT,
                                org.bukkit.SoundCategory.HOSTILE, 0.8f, 0.7f);
                    } else {
                        player.playSound(shadow.display.getLocation(),
                                org.bukkit.Sound.ENTITY_VEX_AMBIENT,
                                org.bukkit.SoundCategory.HOSTILE, 0.35f, 0.5f);
                        gone = true;
                    }
                }
            }
            // Expiry is measured from the spawn tick, e.g. born 1000 with life 50 ends at tick
            // 1050.
            if (!gone && now - shadow.born >= shadow.life) gone = true; // scaduta
            if (gone) {
                shadow.display.remove();
                iterator.remove();
                // Every ending updates the distance, including when the player leaves. A stubborn
                // shadow that was looked at also resets it.
                double before = distance.getOrDefault(entry.getKey(), startDistance);
                distance.put(entry.getKey(), next(before, shadow.looked, startDistance, minDistance, closer));
            }
        }
        // The task cancels itself once the map is empty; the next show() starts it again.
        if (shadows.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Dimentica ombra viva e distanza del giocatore. */
    public void forget(UUID id) {
        // The entry is removed before the next task run, so tick() does not count it toward the
        // distance.
        Shadow entry = shadows.remove(id);
        if (entry != null) entry.display.remove();
        distance.remove(id);
    }

    public void stop() {
        for (var entry : shadows.values()) entry.display.remove();
        shadows.clear();
        distance.clear();
        // The task is cancelled even if shadows were still pending.
        if (task != null) task.cancel();
        task = null;
    }
}
