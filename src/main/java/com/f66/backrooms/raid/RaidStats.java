package com.f66.backrooms.raid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * plugins/backrooms/raid-stats.csv - una riga per giocatore ad ogni raid (facile incollare in un foglio): quando, quale raid, che livello, che modo, come e' finita, quanto e' durata.
 */
final class RaidStats {
    /** Prima riga del file: l'ordine dei campi. */
    private static final String HEAD = "date;run;level;mode;player;outcome;minutes;insured;items_out\n";

    private final JavaPlugin plugin;
    /** Righe ferme in attesa di finire nel file. */
    private final List<String> queue = new ArrayList<>();
    private boolean enabled = true;

    RaidStats(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    void enabled(boolean on) {
        this.enabled = on;
    }

    /**
     * Aggiunge la riga del giocatore che sta uscendo e chiede al server di salvarla in un task asincrono.
     */
    void line(RaidRun run, RaidRun.Raider raider, ItemStack[] carriedOut) {
        if (!enabled) return;
        String items = carriedOut == null ? "" : gained(raider.entry, carriedOut);
        String row = String.join(";",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                String.valueOf(run.id), run.area.level, run.pvp ? "pvp" : "group", raider.name,
                raider.outcome.name().toLowerCase(Locale.ROOT),
                String.format(Locale.ROOT, "%.1f", run.seconds / 60.0),
                raider.insured ? "yes" : "no", items) + "\n";
        synchronized (queue) {
            queue.add(row);
        }
        // The scheduler does not accept tasks from a disabled plugin. In that case the row stays
        // queued until the next flush() call.
        if (plugin.isEnabled()) Bukkit.getScheduler().runTaskAsynchronously(plugin, this::flush);
    }

    /** Cosa e' uscito in piu' di quanto e' entrato: oggetti alla fine meno oggetti all'entrata, solo i conti positivi. */
    static String gained(ItemStack[] in, ItemStack[] out) {
        // TreeMap keeps the names sorted, so the field is stable: entry 3 BREAD, exit 5 BREAD and
        // 1 TORCH gives "BREAD:2,TORCH:1".
        Map<String, Integer> delta = new TreeMap<>();
        if (out != null) for (ItemStack it : out) {
            if (it == null || it.getType().isAir()) continue;
            delta.merge(name(it), it.getAmount(), Integer::sum);
        }
        if (in != null) for (ItemStack it : in) {
            if (it == null || it.getType().isAir()) continue;
            delta.merge(name(it), -it.getAmount(), Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        // Only positive counts are written. An item only carried in, or used up, drops out of the
        // field.
        for (Map.Entry<String, Integer> e : delta.entrySet()) if (e.getValue() > 0) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    /** Il nome dell'oggetto (backrooms:<id>): item nostro, trofeo o vanilla di fallback. */
    private static String name(ItemStack it) {
        String id = RaidItems.id(it);
        if (id != null) return "backrooms:" + id;
        if (it.getPersistentDataContainer().has(RaidItems.TROPHY, PersistentDataType.STRING)) return "trophy";
        return it.getType().name();
    }

    /** Scrive in coda tutte le righe in attesa; se il file non c'e' ancora, prima l'intestazione. */
    synchronized void flush() {
        List<String> todo;
        synchronized (queue) {
            if (queue.isEmpty()) return;
            todo = new ArrayList<>(queue);
            queue.clear();
        }
        File file = new File(plugin.getDataFolder(), "raid-stats.csv");
        try {
            // The header is written only when the file does not exist yet.
            if (!file.isFile()) Files.writeString(file.toPath(), HEAD, StandardCharsets.UTF_8);
            Files.writeString(file.toPath(), String.join("", todo), StandardCharsets.UTF_8,
                    StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // A failed write is only logged. This batch has already left the queue and is not
            // written.
            plugin.getLogger().warning("backrooms: raid-stats.csv not written: " + ex.getMessage());
        }
    }
}
