package com.f66.backrooms.player;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.level.LevelRegistry;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Breath and noise of the players in the Backrooms. Sprinting spends the bar (0..1) and resting
 * fills it again; an empty bar stops the sprint until it is back to {@code resume_at}. Sprinting and
 * jumping are noise: a player stays noisy for the noise window after the last of them.
 */
public final class Stamina implements Listener {

    private final JavaPlugin plugin;
    private final Map<UUID, State> states = new HashMap<>();
    private BukkitTask task;

    // Overwritten by the config sections stamina and noise.
    private boolean enabled = true;
    private double spend = 1.0 / (10 * 20);   // per tick of sprint: a full bar lasts sprint_seconds
    private double regain = 1.0 / (15 * 20);  // per tick of rest: an empty bar is full after rest_seconds
    private double resumeAt = 0.3;
    private int noiseTicks = 40;

    public Stamina(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadConfig(ConfigurationSection stamina, ConfigurationSection noise) {
        if (stamina != null) {
            enabled = stamina.getBoolean("enabled", true);
            spend = 1.0 / (Math.max(1, stamina.getDouble("sprint_seconds", 10)) * 20);
            regain = 1.0 / (Math.max(1, stamina.getDouble("rest_seconds", 15)) * 20);
            resumeAt = clamp(stamina.getDouble("resume_at", 0.3));
        }
        if (noise != null) {
            noiseTicks = (int) Math.round(Math.max(0, noise.getDouble("window_seconds", 2)) * 20);
        }
    }

    public void start() {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        states.clear();
    }

    public void forget(UUID id) {
        states.remove(id);
    }

    /** A full bar. */
    public void refill(Player player) {
        State state = states.get(player.getUniqueId());
        if (state != null) {
            state.value = 1;
            state.spent = false;
        }
    }

    /** Adds (or takes, when negative) breath on the 0..1 scale. */
    public void add(Player player, double amount) {
        State state = state(player);
        state.value = clamp(state.value + amount);
        if (state.spent && state.value >= resumeAt) {
            state.spent = false;
        }
    }

    /** The player sprinted or jumped within the noise window. */
    public boolean noisy(Player player) {
        State state = states.get(player.getUniqueId());
        return state != null && (long) Bukkit.getCurrentTick() - state.lastNoise <= noiseTicks;
    }

    /** The server tick of the player's last noise; Integer.MIN_VALUE if none. */
    public int lastNoise(Player player) {
        State state = states.get(player.getUniqueId());
        return state == null ? Integer.MIN_VALUE : state.lastNoise;
    }

    /** Every tick: sprinting spends breath and is noise, anything else gives breath back. */
    private void tick() {
        int now = Bukkit.getCurrentTick();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!counts(player)) {
                continue;
            }
            State state = state(player);
            if (player.isSprinting()) {
                state.lastNoise = now;
                if (!enabled) {
                    continue;
                }
                state.value = Math.max(0, state.value - spend);
                if (state.value == 0) {
                    state.spent = true;
                }
                if (state.spent) {
                    player.setSprinting(false);
                }
            } else if (enabled) {
                state.value = Math.min(1, state.value + regain);
                if (state.spent && state.value >= resumeAt) {
                    state.spent = false;
                }
            }
        }
    }

    /** Out of breath, the sprint does not start. */
    @EventHandler(ignoreCancelled = true)
    public void onSprint(PlayerToggleSprintEvent event) {
        State state = states.get(event.getPlayer().getUniqueId());
        if (enabled && event.isSprinting() && state != null && state.spent && counts(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /** A jump is noise, and on a raid level it brings the Hound's next hunt closer. */
    @EventHandler(ignoreCancelled = true)
    public void onJump(PlayerJumpEvent event) {
        Player player = event.getPlayer();
        if (!counts(player)) {
            return;
        }
        state(player).lastNoise = Bukkit.getCurrentTick();
        if (plugin instanceof BackroomsPlugin core && core.getSegugio() != null) {
            core.getSegugio().jumped(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        states.remove(event.getPlayer().getUniqueId());
    }

    /** In play in a Backrooms world. */
    private static boolean counts(Player player) {
        return player.getWorld().getName().startsWith("bkrms_") && LevelRegistry.inGioco(player) && !player.isDead();
    }

    private State state(Player player) {
        return states.computeIfAbsent(player.getUniqueId(), id -> new State());
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    private static final class State {
        double value = 1;
        boolean spent;
        int lastNoise = Integer.MIN_VALUE;
    }
}
