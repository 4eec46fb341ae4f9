package com.f66.backrooms.world;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;

/**
 * Registro degli edit fatti dai giocatori. Ogni blocco toccato, al PRIMO edit, si scrive nel
 * registro con:
 * <ul>
 *   <li>il BlockData originale, per rimetterlo com'era;</li>
 *   <li>un'ora di riversamento estratta a caso tra il minimo e il massimo di minuti passati
 *       al costruttore, così ogni blocco parte col suo ritardo e il reset non avviene tutto
 *       insieme.</li>
 * </ul>
 * Quando l'ora scade, il blocco si riversa (al massimo 200 per tick), oppure subito quando il
 * suo chunk viene scaricato. Quando il registro è pieno, blocca solo i NUOVI blocchi: quelli
 * già notati si possono modificare ancora.
 */
public final class BlockLedger implements Listener {

    private record Entry(int x, int y, int z, BlockData before, long revertAt) {}

    private final Map<UUID, LinkedHashMap<Long, Entry>> byWorld = new HashMap<>();

    // Istanza attiva, usata dagli helper statici; null se il registro è spento.
    public static BlockLedger current;

    private final int maxTracked;
    private final long minMs;
    private final long maxMs;

    private File dir;
    private boolean dirty;
    // Scritture asincrone: la versione impedisce che un autosave lento riscriva sopra un
    // salvataggio più recente.
    private long version;
    private long written;

    public BlockLedger(int maxTracked, int minMinutes, int maxMinutes) {
        // Example: (5, 0, 0) gives maxTracked 10, minMs 60000 and maxMs 60000.
        this.maxTracked = Math.max(10, maxTracked);
        this.minMs = Math.max(1, minMinutes) * 60_000L;
        // The long literal makes the product long, so large minute counts do not overflow int.
        this.maxMs = Math.max(minMs, maxMinutes * 60_000L);
    }

    /** true se il blocco è già nel registro. */
    public static boolean has(Block block) {
        BlockLedger l = current;
        if (l == null) return false;
        LinkedHashMap<Long, Entry> registry = l.byWorld.get(block.getWorld().getUID());
        // Reads without creating an empty registry for the world.
        return registry != null && registry.containsKey(pack(block.getX(), block.getY(), block.getZ()));
    }

    /** @return true se il blocco si può modificare (vedi {@link #note(Block)}); sempre true se
     *  il registro è spento. */
    public static boolean allow(Block b) {
        BlockLedger l = current;
        return l == null || l.note(b);
    }

    // ---- helper statici -----------------------------------------------------------------

    /** Mette il blocco nel registro con riversamento fra {@code delayMs} millisecondi,
     *  anche oltre il limite di {@code maxTracked}. */
    public static void keep(Block block, long delayMs) {
        BlockLedger l = current;
        if (l == null) return;
        LinkedHashMap<Long, Entry> registry = l.byWorld.computeIfAbsent(
                block.getWorld().getUID(), k -> new LinkedHashMap<>());
        long key = pack(block.getX(), block.getY(), block.getZ());
        // Se il blocco era già notato, resta il suo "prima"; l'orologio riparte.
        Entry keptOne = registry.get(key);
        // Keeping the first before means repeated calls still restore the state from before the
        // first edit.
        BlockData before = keptOne == null ? block.getBlockData() : keptOne.before();
        // maxTracked is not checked here, and the delay replaces any earlier random one.
        registry.put(key, new Entry(block.getX(), block.getY(), block.getZ(), before,
                System.currentTimeMillis() + delayMs));
        l.segnaChunk(block.getWorld().getUID(), block.getX(), block.getZ());
        l.dirty = true;
    }

    /** Toglie il blocco dal registro se è già tornato al suo stato originale. */
    public static void done(Block block) {
        BlockLedger l = current;
        if (l == null) return;
        LinkedHashMap<Long, Entry> registry = l.byWorld.get(block.getWorld().getUID());
        if (registry == null) return;
        long key = pack(block.getX(), block.getY(), block.getZ());
        Entry e = registry.get(key);
        if (e != null && e.before().equals(block.getBlockData())) {
            registry.remove(key);
            l.dirty = true;
        }
    }

    /** I blocchi registrati della lista scadono subito: si riversano al prossimo tick. */
    public static void release(java.util.List<Block> frame) {
        BlockLedger l = current;
        if (l == null) return;
        for (Block b : frame) {
            LinkedHashMap<Long, Entry> registry = l.byWorld.get(b.getWorld().getUID());
            if (registry == null) continue;
            long key = pack(b.getX(), b.getY(), b.getZ());
            Entry e = registry.get(key);
            if (e != null) {
                // revertAt 0 is before any now, so due puts these ahead of every other expired
                // entry.
                registry.put(key, new Entry(e.x(), e.y(), e.z(), e.before(), 0L));
            }
        }
        l.dirty = true;
    }

    // ---- note -----------------------------------------------------------------------------

    /**
     * @return true se il blocco si può modificare. Il primo edit lo nota e ne fissa data di
     *         riversamento e stato originale; i successivi passano liberi.
     *         Oltre {@code maxTracked} notati, blocca solo i blocchi NUOVI.
     */
    public boolean note(Block block) {
        LinkedHashMap<Long, Entry> registry = byWorld.computeIfAbsent(
                block.getWorld().getUID(), k -> new LinkedHashMap<>());
        long key = pack(block.getX(), block.getY(), block.getZ());
        // A known block skips the limit check, so it stays editable even when the registry is
        // full.
        if (registry.containsKey(key)) return true;           // già notato: può rifarlo
        // The limit counts one world's registry, not all worlds together.
        if (registry.size() >= maxTracked) return false;       // registro pieno: nuovi fuori

        long revertAt = System.currentTimeMillis()
                + ThreadLocalRandom.current().nextLong(minMs, maxMs + 1);
        registry.put(key, new Entry(block.getX(), block.getY(), block.getZ(),
                block.getBlockData(), revertAt));
        segnaChunk(block.getWorld().getUID(), block.getX(), block.getZ());
        dirty = true;
        return true;
    }

    // ---- reset progressivo ---------------------------------------------------------------

    /**
     * Riversa i blocchi scaduti ({@code revertAt} ≤ ora) nei chunk caricati, i più vecchi per
     * primi e al massimo 200 per tick in tutto. Per i blocchi scaduti in chunk non caricati
     * chiede il caricamento asincrono di un chunk alla volta.
     */
    public void tick() {
        if (byWorld.isEmpty()) return;
        long now = System.currentTimeMillis();
        int budget = MAX_REVERTS_PER_TICK;
        for (Map.Entry<UUID, LinkedHashMap<Long, Entry>> row : byWorld.entrySet()) {
            // The 200 budget is shared by all worlds in one tick, so later worlds wait when
            // earlier ones use it up.
            if (budget <= 0) return;
            LinkedHashMap<Long, Entry> registry = row.getValue();
            if (registry.isEmpty()) continue;

            World world = Bukkit.getWorld(row.getKey());
            if (world == null) continue;

            // Scaduti nei chunk caricati da riversare subito; del primo in un chunk non
            // caricato si tiene nota per caricarlo in asincrono.
            Map<Long, Long> ready = null;
            Entry oldestCold = null;
            for (Map.Entry<Long, Entry> e : registry.entrySet()) {
                Entry en = e.getValue();
                if (en.revertAt() > now) continue;
                // x >> 4 rounds down, so x = -1 lies in chunk -1.
                if (!world.isChunkLoaded(en.x() >> 4, en.z() >> 4)) {
                    // This is the first expired entry in registry order, not the one with the
                    // smallest revertAt.
                    if (oldestCold == null) oldestCold = en;
                    continue;
                }
                if (ready == null) ready = new HashMap<>();
                ready.put(e.getKey(), e.getValue().revertAt());
            }

            // Una richiesta di caricamento alla volta; dopo 1200 tick senza risposta se ne
            // può fare un'altra.
            if (oldestCold != null && (!caricando || Bukkit.getCurrentTick() - caricandoDal > 1200)) {
                caricando = true;
                caricandoDal = Bukkit.getCurrentTick();
                int chunkX = oldestCold.x() >> 4;
                int chunkZ = oldestCold.z() >> 4;
                world.getChunkAtAsync(chunkX, chunkZ, false).whenComplete((c, err) -> {
                    caricando = false;
                    // Only a null chunk with no error reaches the removal; it drops every entry of
                    // that chunk, expired or not. A chunk that did load needs nothing here,
                    // because the next tick finds it loaded and reverts its entries.
                    if (c != null || err != null) return;
                    // Il chunk non esiste: le sue voci non hanno niente da riversare e si
                    // tolgono dal registro.
                    LinkedHashMap<Long, Entry> scaduti = byWorld.get(world.getUID());
                    if (scaduti != null) {
                        scaduti.values().removeIf(en ->
                                en.x() >> 4 == chunkX && en.z() >> 4 == chunkZ);
                    }
                    dirty = true;
                });
            }
            if (ready == null) continue;
            dirty = true;

            // With 350 ready and 200 budget left, the 200 earliest revert now and the other 150 on
            // a later tick.
            for (Long k : due(now, ready, budget)) {
                Entry en = registry.remove(k);
                budget--;
                if (en != null) {
                    // Physics is off so the restored block does not update its neighbours.
                    world.getBlockAt(en.x(), en.y(), en.z())
                            .setBlockData(en.before(), false);
                }
            }
        }
    }

    /**
     * Le chiavi scadute ({@code stamps} ≤ {@code now}), più vecchie per prime, al massimo
     * {@code max}. Le altre restano per i tick successivi.
     */
    static List<Long> due(long now, Map<Long, Long> stamps, int max) {
        List<Long> out = new ArrayList<>();
        for (Map.Entry<Long, Long> s : stamps.entrySet()) {
            if (s.getValue() <= now) {
                out.add(s.getKey());
            }
        }
        // Equal stamps keep no fixed order, since stamps is a HashMap.
        out.sort((a, b) -> Long.compare(stamps.get(a), stamps.get(b)));
        // The sublist is copied so the result holds no view on out.
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    /**
     * Allo scaricamento di un chunk di un mondo backrooms, i blocchi registrati in quel chunk
     * tornano subito com'erano, senza aspettare la loro scadenza.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Entries in other worlds are not reverted on unload and wait for their revertAt.
        if (!event.getWorld().getName().startsWith("bkrms_")) return;
        LinkedHashMap<Long, Entry> registry = byWorld.get(event.getWorld().getUID());
        if (registry == null || registry.isEmpty()) return;
        World w = event.getWorld();
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        // Solo i chunk segnati hanno voci da riversare.
        java.util.Set<Long> conVoci = chunkConVoci.get(w.getUID());
        // remove both tests the mark and clears it, since every entry of this chunk is reverted
        // below.
        if (conVoci == null || !conVoci.remove(chiaveChunk(chunkX, chunkZ))) return;
        java.util.Iterator<Map.Entry<Long, Entry>> iterator = registry.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Entry> e = iterator.next();
            if (!inChunk(e.getKey(), chunkX, chunkZ)) continue;
            Entry en = e.getValue();
            w.getBlockAt(en.x(), en.y(), en.z()).setBlockData(en.before(), false);
            iterator.remove();
            dirty = true;
        }
    }

    /** Spacchetta x e z (26 bit con segno) da una chiave di {@link #pack} e confronta i
     *  loro chunk. */
    static boolean inChunk(long key, int chunkX, int chunkZ) {
        // The arithmetic shift sign-extends the top 26 bits, so x = -1 comes back as -1 and x >> 4
        // gives chunk -1, as for a real block.
        int x = (int) (key >> 38);
        // The left shift drops x and y, and the arithmetic right shift copies bit 25 of z upward,
        // so z = -1 (stored as 0x3FFFFFF) comes back as -1, not 67108863.
        int z = (int) ((key << 38) >> 38);
        return (x >> 4) == chunkX && (z >> 4) == chunkZ;
    }

    /** Riversa subito i blocchi del mondo nei chunk caricati e cancella il suo registro,
     *  anche su disco. */
    public void revertAll(World world) {
        LinkedHashMap<Long, Entry> registry = byWorld.remove(world.getUID());
        chunkConVoci.remove(world.getUID());
        if (dir != null) {
            // An empty list makes write delete the world's file; the new version makes any older
            // autosave still queued return without writing.
            write(Map.of(world.getName(), List.of()), ++version);
        }
        if (registry == null) return;
        for (Entry e : registry.values()) {
            // Solo i blocchi i cui chunk sono caricati.
            if (world.isChunkLoaded(e.x() >> 4, e.z() >> 4)) {
                world.getBlockAt(e.x(), e.y(), e.z()).setBlockData(e.before(), false);
            }
        }
    }

    /** Numero di blocchi registrati in un mondo. */
    public int tracked(World world) {
        LinkedHashMap<Long, Entry> registry = byWorld.get(world.getUID());
        return registry == null ? 0 : registry.size();
    }

    // ---- persistenza ----------------------------------------------------------------------

    /** Salvataggio sincrono delle sole voci nei chunk non caricati; poi la cartella si
     *  stacca. */
    public void save(File dir) {
        this.dir = dir;
        // Entries in loaded chunks are left out of the file.
        write(rows(true), ++version);
        dirty = false;
        // With dir null, saveLater does nothing and any queued write returns without touching
        // disk.
        this.dir = null;
    }

    /** Autosave asincrono, solo se ci sono modifiche non salvate. */
    public void saveLater(Plugin plugin) {
        if (!dirty || dir == null || !plugin.isEnabled()) return;
        // dirty is cleared before the snapshot, so changes made afterwards set it again.
        dirty = false;
        // The snapshot is built on the calling thread; only the file write runs asynchronously.
        Map<String, List<String>> snapshot = rows(false);
        long v = ++version;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> write(snapshot, v));
    }

    private Map<String, List<String>> rows(boolean unloadedOnly) {
        Map<String, List<String>> data = new HashMap<>();
        for (Map.Entry<UUID, LinkedHashMap<Long, Entry>> row : byWorld.entrySet()) {
            World world = Bukkit.getWorld(row.getKey());
            if (world == null) continue;
            List<String> lines = new ArrayList<>();
            for (Entry e : row.getValue().values()) {
                if (unloadedOnly && world.isChunkLoaded(e.x() >> 4, e.z() >> 4)) continue;
                lines.add(e.x() + "," + e.y() + "," + e.z() + ","
                        + e.revertAt() + "," + e.before().getAsString());
            }
            data.put(world.getName(), lines);
        }
        return data;
    }

    /**
     * Synchronized so two writes never interleave on the same files.
     */
    private synchronized void write(Map<String, List<String>> data, long v) {
        if (v < written || dir == null) return;   // un salvataggio più recente ha già scritto
        // written is set before the files are written, so a failed write still blocks older
        // versions.
        written = v;
        dir.mkdirs();
        for (Map.Entry<String, List<String>> row : data.entrySet()) {
            File out = new File(dir, row.getKey() + ".yml");
            // Worlds absent from data keep their files untouched.
            if (row.getValue().isEmpty()) { out.delete(); continue; }
            YamlConfiguration cfg = new YamlConfiguration();
            cfg.set("blocks", row.getValue());
            // Scrittura atomica: prima su .yml.tmp, poi spostato sopra il file vero.
            try {
                File tmp = new File(dir, row.getKey() + ".yml.tmp");
                cfg.save(tmp);
                java.nio.file.Files.move(tmp.toPath(), out.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException | RuntimeException ex) {
                org.bukkit.Bukkit.getLogger().warning("backrooms: registry of "
                        + row.getKey() + " not saved: " + ex.getMessage());
            }
        }
    }

    public void load(File dir) {
        this.dir = dir;
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            // Strips ".yml"; files whose world is not loaded stay on disk unread.
            String name = file.getName().substring(0, file.getName().length() - 4);
            World world = Bukkit.getWorld(name);
            if (world == null) continue;
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            LinkedHashMap<Long, Entry> registry =
                    byWorld.computeIfAbsent(world.getUID(), k -> new LinkedHashMap<>());
            for (String line : cfg.getStringList("blocks")) {
                // 5 pezzi: x,y,z,riversamento,BlockData (il BlockData può contenere virgole,
                // perciò resta intero nell'ultimo pezzo). Le righe fuori formato si saltano.
                String[] p = line.split(",", 5);
                if (p.length < 5) continue;
                try {
                    int x = Integer.parseInt(p[0]);
                    int y = Integer.parseInt(p[1]);
                    int z = Integer.parseInt(p[2]);
                    long revertAt = Long.parseLong(p[3]);
                    BlockData before = Bukkit.createBlockData(p[4]);
                    // Loaded entries are not checked against maxTracked; one whose revertAt has
                    // passed reverts on the first tick its chunk is loaded.
                    registry.put(pack(x, y, z),
                            new Entry(x, y, z, before, revertAt));
                    segnaChunk(world.getUID(), x, z);
                    dirty = true;   // il registro caricato va riscritto alla prossima occasione
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    // Chunk che contengono voci del registro, per mondo.
    private final Map<UUID, java.util.Set<Long>> chunkConVoci = new HashMap<>();
    private boolean caricando;
    private int caricandoDal;

    private void segnaChunk(UUID world, int x, int z) {
        chunkConVoci.computeIfAbsent(world, k -> new java.util.HashSet<>())
                .add(chiaveChunk(x >> 4, z >> 4));
    }

    private static long chiaveChunk(int chunkX, int chunkZ) {
        // Masking keeps a negative chunkX from filling the upper half; chunk (-1, 0) gives
        // 0x00000000FFFFFFFF.
        return (chunkX & 0xffffffffL) | ((chunkZ & 0xffffffffL) << 32);
    }

    // Blocchi riversati al massimo per tick.
    private static final int MAX_REVERTS_PER_TICK = 200;

    /** x e z in 26 bit con segno (±33M, più del mondo), y in 12 bit con segno. */
    static long pack(int x, int y, int z) {
        // Each field is masked before shifting so a negative value cannot spill into its
        // neighbours; x and z span -33554432..33554431 and y -2048..2047, and values outside these
        // ranges wrap and collide.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (y & 0xFFF) << 26)
                | (long) (z & 0x3FFFFFF);
    }
}
