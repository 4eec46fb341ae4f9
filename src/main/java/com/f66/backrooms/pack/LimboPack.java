package com.f66.backrooms.pack;

import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.LevelRegistry;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * La resource pack delle Backrooms: spedita al player quando entra in un mondo delle
 * Backrooms o nella lobby del raid, e rimossa quando ne esce.
 */
public final class LimboPack implements Listener {

    /** Indirizzo predefinito della pack. */
    public static final String DEFAULT_URL = "https://packs.example/backrooms.zip";

    /** UUID fisso ricavato dal nome, così la rimozione colpisce sempre la stessa pack. */
    public static final UUID ID = UUID.nameUUIDFromBytes("crft:backrooms-pack".getBytes(StandardCharsets.UTF_8));

    private final JavaPlugin plugin;
    private final LevelRegistry levels;
    /**
     * Players who were sent the pack. remove() acts only on these.
     */
    private final Set<UUID> sent = new HashSet<>();
    /**
     * Players already warned about a failure. This is cleared on quit, so the next session may
     * warn again.
     */
    private final Set<UUID> warned = new HashSet<>();

    private boolean enabled = true;
    private boolean required = true;
    private String url = DEFAULT_URL;

    /** Le info della pack da spedire; {@code null} se la pack è disattivata o l'indirizzo non è valido. */
    private volatile ResourcePackInfo info;

    public LimboPack(JavaPlugin plugin, LevelRegistry levels) {
        this.plugin = plugin;
        this.levels = levels;
    }

    /**
     * Synchronized with the hash callback below, which also writes info.
     */
    public synchronized void loadConfig(ConfigurationSection cfg) {
        String sha1 = "";
        // A null section keeps the previous enabled, required and url values and leaves sha1
        // empty.
        if (cfg != null) {
            enabled = cfg.getBoolean("enabled", true);
            required = cfg.getBoolean("required", true);
            url = cfg.getString("url", DEFAULT_URL);
            sha1 = cfg.getString("sha1", "");
        }
        // Cleared first, so disabled, blank or invalid settings leave nothing to send.
        info = null;
        if (!enabled || url == null || url.isBlank()) return;

        URI uri;
        try {
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("backrooms: pack.url is not a valid address: " + url);
            return;
        }
        // L'sha1 della config, se valido; altrimenti si spedisce senza hash finché non
        // viene calcolato in modo asincrono scaricando la pack.
        if (sha1 != null && sha1.trim().matches("[0-9a-fA-F]{40}")) {
            info = ResourcePackInfo.resourcePackInfo(ID, uri, sha1.trim().toLowerCase(Locale.ROOT));
            plugin.getLogger().info("backrooms: resource pack " + url + " (sha1 from config)");
            return;
        }
        // Until the hash arrives, players get the pack without a hash.
        ResourcePackInfo pending = ResourcePackInfo.resourcePackInfo(ID, uri, "");
        info = pending;
        ResourcePackInfo.resourcePackInfo().id(ID).uri(uri)
                .computeHashAndBuild(r -> Bukkit.getScheduler().runTaskAsynchronously(plugin, r))
                .whenComplete((i, ex) -> {
                    synchronized (this) {
                        // Una config ricaricata nel frattempo ha già scelto un'altra pack.
                        if (info != pending) return;
                        // On failure the hashless pending info stays in use.
                        if (ex != null || i == null) {
                            plugin.getLogger().warning("backrooms: could not read the resource pack at " + url
                                    + " to compute its sha1 (" + (ex == null ? "no data" : ex.getMessage())
                                    + "): sent without it");
                            return;
                        }
                        info = i;
                        plugin.getLogger().info("backrooms: resource pack " + url + " sha1 " + i.hash());
                    }
                });
    }

    public ResourcePackInfo info() {
        return info;
    }

    /** Spedisce la pack al player, se disponibile. */
    public void send(Player p) {
        // The volatile field is read once, so a concurrent reload cannot change it midway.
        ResourcePackInfo inf = info;
        if (inf == null) return;
        p.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                .packs(inf)
                .required(required)
                .replace(false)
                .prompt(Lang.c(p, "pack.prompt"))
                .build());
        sent.add(p.getUniqueId());
    }

    /** Rimuove la pack, solo se era stata spedita a questo player. */
    public void remove(Player p) {
        if (sent.remove(p.getUniqueId())) {
            p.removeResourcePacks(ID);
        }
    }

    private boolean inside(World w) {
        // anche la lobby del raid usa la pack
        return levels.isBackroomsWorld(w) || "bkrms_raid_lobby".equals(w.getName());
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        boolean wasIn = inside(e.getFrom());
        boolean nowIn = inside(p.getWorld());
        // Moving between two worlds that both use the pack neither resends nor removes it.
        if (nowIn && !wasIn) send(p);
        else if (wasIn && !nowIn) remove(p);
    }

    /** All'ingresso la pack si spedisce con un secondo di ritardo, se il player è ancora dentro. */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (inside(p.getWorld())) {
            // 20 ticks is one second. The world is checked again because the player may have left
            // in the meantime.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline() && inside(p.getWorld())) send(p);
            }, 20L);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        sent.remove(e.getPlayer().getUniqueId());
        warned.remove(e.getPlayer().getUniqueId());
    }

    /** Registra nel log l'esito della pack; i fallimenti una sola volta per player. */
    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent e) {
        // Status events for other packs are ignored.
        if (!ID.equals(e.getID())) return;
        switch (e.getStatus()) {
            case FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD, DECLINED, DISCARDED -> {
                if (warned.add(e.getPlayer().getUniqueId())) {
                    plugin.getLogger().warning("backrooms: " + e.getPlayer().getName() + " resource pack: " + e.getStatus());
                }
            }
            // Success is logged every time, not once per player.
            case SUCCESSFULLY_LOADED -> plugin.getLogger().info("backrooms: " + e.getPlayer().getName() + " has the Backrooms pack");
            default -> { }
        }
    }
}
