/*
 * Runs an endless-corridor trap behind level doors. A right click that would open a closed level
 * door can arm a pocket corridor. The corridor is built in a per-direction slot far from the
 * level, and stepping onto the door's block then moves the player inside, keeping their offset
 * from the threshold. One shared one-tick task drives both the armed and inside maps: armed
 * entries expire or enter, and inside entries close the entrance, shift the player back one
 * stretch whenever LoopLayout.jump fires, count laps and reveal per-lap details. Exit comes from
 * timeout, walking back, or the pocket door once enough laps are done; the player returns to the
 * saved location and the slot is released.
 */
package com.f66.backrooms.loop;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.fear.Scares;
import com.f66.backrooms.fear.SignTurn;
import com.f66.backrooms.fear.Stretch;
import com.f66.backrooms.generator.Level0ChunkGenerator;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.listener.ProgressListener;
import com.f66.backrooms.mind.Sprites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Porte del livello 0 che a volte portano in un corridoio senza fine:
 * chi entra gira in tondo finché non ha fatto i giri minimi e torna
 * indietro, o finché scade il tempo.
 */
public final class Loop implements Listener {

    /**
     * Holds "world;x;y;z;yaw" of the return spot in the player's persistent data while inside, so
     * onJoin can put back someone who disconnected in the corridor; end and stop remove it.
     */
    private static final NamespacedKey RETURN =
            NamespacedKey.fromString("backrooms:loop_return");

    /** Slot per direzione, occupato finché ha un mondo. */
    private static final class Slot {
        /**
         * Direction index from dirIndex, 0 to 3; n is the position among the 16 slots of that
         * direction.
         */
        final int dir;
        final int n;
        /**
         * Null means the slot is free; prepare and release set and clear it.
         */
        World world;
        int ox, oy, oz;
        /**
         * Only chunks that received a new plugin ticket for this slot, so release removes exactly
         * those tickets.
         */
        final List<Chunk> chunks = new ArrayList<>();
        /**
         * Bumped by every prepare, so a chunk callback from an earlier assignment sees a different
         * value and does nothing.
         */
        int gen;
        /**
         * True only once the corridor blocks exist; enter must not run before.
         */
        boolean ready;
        Slot(int dir, int n) { this.dir = dir; this.n = n; }
    }

    /** Ponte armato: ha aperto una porta del livello. */
    private static final class Armed {
        /**
         * Bottom half of the clicked level door.
         */
        Block door;
        int dx, dz;      // direzione del corridoio dopo la porta
        Slot slot;
        /**
         * Server tick after which tick drops the armed entry.
         */
        int until;
        String level;
    }

    /**
     * Per-player state while inside a corridor; lives in the inside map from enter until end.
     */
    private static final class Inside {
        Slot slot;
        /**
         * dx/dz is the walking direction and lx/lz the lateral unit that LoopLayout derives from
         * it.
         */
        int dx, dz, lx, lz;
        /**
         * Wall-clock entry time, compared against maxSeconds in tick.
         */
        long sinceMs;
        int laps;
        /**
         * exiting is set while the async return teleport is pending so tick leaves the entry
         * alone; lampDead makes flicker put the dark lamp back after restoring the others.
         */
        boolean doorClosed, exiting, lampDead;
        Location back;
        /**
         * Null for enterNow entries, so exit then has no level door to close.
         */
        Block realDoor;
        String level;
        /** Fenomeni in attesa di essere visti. */
        final List<Detail> pending = new ArrayList<>();
        TextDisplay shadow;
        /**
         * Server tick at which the shadow sprite is removed.
         */
        int shadowUntil;
    }

    private enum Kind { LAMP_OFF, STAIN, NUMBER, BACK_SIGN }

    /**
     * dv and r are offsets inside one stretch, y the height, lap the lap count when queued (shown
     * as text by NUMBER).
     */
    private record Detail(Kind kind, int dv, int r, int y, int lap) {}

    private final BackroomsPlugin core;
    private final Scares scares;
    private final Map<UUID, Armed> armed = new HashMap<>();
    private final Map<UUID, Inside> inside = new HashMap<>();
    /**
     * Keyed by dir * 16 + n; slots are created lazily by prepare and reused, never removed.
     */
    private final Map<Integer, Slot> slots = new HashMap<>();
    /**
     * plainNext makes the next qualifying door click after an exit an ordinary one; forced makes
     * it arm without any roll.
     */
    private final Set<UUID> plainNext = new HashSet<>();
    private final Set<UUID> forced = new HashSet<>();
    /**
     * Single timer shared by armed and inside players; tick cancels it once both maps are empty.
     */
    private BukkitTask task;

    private boolean enabled = true;
    private Set<String> levels = Set.of("level_0");
    private double chance = 0.30D;
    private int minLoops = 3;
    private int maxSeconds = 180;
    private int armTicks = 100;

    /**
     * Slot origins sit at baseX + n * spacing along X and baseZ + dir * spacing along Z.
     */
    private int baseX = 30000, baseZ = 30000, spacing = 160;

    public Loop(BackroomsPlugin core) {
        this.core = core;
        this.scares = new Scares(core.getJavaPlugin());
    }

    /**
     * A null section keeps current values. Values are clamped: chance to 0..1, min_loops at least
     * 1, max_seconds at least 30, arm time in ticks at least 20 (arm_seconds 0 gives 20),
     * slot_spacing at least 80. base is used only when it has exactly two numbers.
     */
    public void loadConfig(ConfigurationSection s) {
        if (s == null) return;
        enabled = s.getBoolean("enabled", true);
        if (s.isList("levels")) levels = Set.copyOf(s.getStringList("levels"));
        chance = Math.max(0D, Math.min(1D, s.getDouble("chance", 0.30D)));
        minLoops = Math.max(1, s.getInt("min_loops", 3));
        maxSeconds = Math.max(30, s.getInt("max_seconds", 180));
        armTicks = Math.max(20, s.getInt("arm_seconds", 5) * 20);
        java.util.List<Integer> base = s.getIntegerList("base");
        if (base.size() == 2) { baseX = base.get(0); baseZ = base.get(1); }
        spacing = Math.max(80, s.getInt("slot_spacing", 160));
    }

    public boolean in(Player p) { return inside.containsKey(p.getUniqueId()); }
    /**
     * Returns -1 when the player is not inside, otherwise laps completed.
     */
    public int laps(Player p) {
        Inside i = inside.get(p.getUniqueId());
        return i == null ? -1 : i.laps;
    }

    /** Il prossimo click su una porta arma il corridoio senza tirare a sorte. */
    public void force(Player p) { forced.add(p.getUniqueId()); }

    /**
     * Only the door material of the level 0 generator counts; other generators fall back to
     * spruce.
     */
    private Material doorOf(World w) {
        return w.getGenerator() instanceof Level0ChunkGenerator g
                ? g.doorMaterial() : Material.SPRUCE_DOOR;
    }

    // --- ARMAMENTO DAL CLICK ---

    @EventHandler(priority = EventPriority.MONITOR)
    public void onOpen(PlayerInteractEvent e) {
        // Runs at MONITOR and skips interactions whose block use was denied, so only clicks that
        // really open a door can arm. Off-hand duplicates are ignored.
        if (!enabled || e.getHand() != EquipmentSlot.HAND) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block b = e.getClickedBlock();
        if (b == null || e.useInteractedBlock() == Event.Result.DENY) return;
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        // A player is either armed or inside, never both.
        if (inside.containsKey(id) || armed.containsKey(id)) return;
        if (!core.getLevelRegistry().isBackroomsWorld(b.getWorld())) return;
        if (!(b.getBlockData() instanceof Door d)) return;
        if (b.getType() != doorOf(b.getWorld())) return;
        // Controparte inferiore.
        Block bottom = d.getHalf() == Bisected.Half.TOP
                ? b.getRelative(0, -1, 0) : b;
        // Works on the bottom half whichever half was clicked, and only when the door is currently
        // closed, that is, the click is opening it.
        if (!(bottom.getBlockData() instanceof Door door) || door.isOpen()) return;
        BackroomsLevel level = core.getLevelRegistry().getByWorld(p.getWorld());
        if (level == null || !levels.contains(level.getId())) return;
        if (!LevelRegistry.inGioco(p) || p.isDead()) return;

        // A forced click is consumed and skips every gate below; otherwise plainNext is consumed
        // first, then director, shadow and the chance roll can refuse. With chance 0.30, a roll of
        // 0.29 arms and 0.30 does not.
        if (!forced.remove(id)) {
            if (plainNext.remove(id)) return;
            if (core.getDirector().calm(p) || core.getDirector().silenced(p)) return;
            if (core.getOmbra().active(p)) return;
            if (ThreadLocalRandom.current().nextDouble() >= chance) return;
        }
        arm(p, bottom, door, level.getId());
    }

    /**
     * Arms a corridor on the far side of the door from the player and starts preparing its slot.
     */
    private void arm(Player p, Block door, Door data, String level) {
        // Da che lato della porta sta il giocatore: il corridoio va
        // dall'altra parte.
        BlockFace f = data.getFacing();
        int dx = f.getModX(), dz = f.getModZ();
        // Signed distance of the player from the door centre along its facing. Example: facing
        // EAST (dx 1) with the player at door.x + 0.2 gives side -0.3, s = -1, so the corridor
        // runs east, away from the player.
        double side = (p.getX() - door.getX() - 0.5D) * dx
                + (p.getZ() - door.getZ() - 0.5D) * dz;
        // Too close to the centre to tell, so the look direction decides: looking along the facing
        // makes side negative and the corridor follows the facing.
        if (Math.abs(side) < 0.05D) {
            // Proprio sulla soglia: decide dove guarda.
            side = -(p.getLocation().getDirection().getX() * dx
                    + p.getLocation().getDirection().getZ() * dz);
        }
        int s = side > 0 ? 1 : -1;

        Armed a = new Armed();
        a.door = door;
        a.dx = -s * dx;
        a.dz = -s * dz;
        a.until = Bukkit.getCurrentTick() + armTicks;
        a.level = level;

        // The door's Y becomes the corridor's floor level. A null slot means all 16 slots for that
        // direction are busy, and nothing is armed.
        a.slot = prepare(p.getWorld(), dirIndex(a.dx, a.dz), door.getY());
        if (a.slot == null) return;
        armed.put(p.getUniqueId(), a);
        startTask();
    }

    /** Entra subito, senza attraversare una porta. */
    public boolean enterNow(Player p) {
        // Enters without a door: prepares a slot in the looked-at cardinal direction and waits up
        // to 100 ticks for it. True only means the wait was scheduled.
        if (inside.containsKey(p.getUniqueId()) || p.isDead()) return false;
        BackroomsLevel level = core.getLevelRegistry().getByWorld(p.getWorld());
        if (level == null) return false;
        // Direzione: dove guarda, ridotta al cardinale più vicino.
        int axis = Stretch.axis(p.getLocation().getYaw(), 45);
        // Axis index 0..3 from Stretch.axis maps to +X, -X, +Z, -Z.
        int dx = axis == 0 ? 1 : axis == 1 ? -1 : 0;
        int dz = axis == 2 ? 1 : axis == 3 ? -1 : 0;
        Slot slot = prepare(p.getWorld(), dirIndex(dx, dz), p.getLocation().getBlockY());
        if (slot == null) return false;
        Location back = p.getLocation();
        UUID id = p.getUniqueId();
        // One-element arrays let the lambda count ticks and cancel its own task.
        int[] wait = {0};
        BukkitTask[] self = new BukkitTask[1];
        self[0] = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), () -> {
            // Gives up when the player leaves, is already inside, or 100 ticks pass; the slot is
            // freed unless the player got inside.
            if (!p.isOnline() || inside.containsKey(id) || ++wait[0] > 100) {
                if (!inside.containsKey(id)) release(slot);
                self[0].cancel();
                return;
            }
            if (!slot.ready) return;
            self[0].cancel();
            // Enters at the threshold centre (along 0.5, lateral 0) with no real door to close
            // later.
            enter(p, slot, dx, dz, null, back, level.getId(), 0.5D, 0D);
        }, 1L, 1L);
        return true;
    }

    private static int dirIndex(int dx, int dz) {
        // Expects exactly one of dx, dz to be non-zero: +X is 0, -X is 1, +Z is 2, anything else
        // is 3.
        return dx > 0 ? 0 : dx < 0 ? 1 : dz > 0 ? 2 : 3;
    }

    // --- MONDI ---

    /** Slot libero per la direzione: carica i chunk in asincrono, li tiene
     *  con un ticket del plugin e costruisce il corridoio se manca.
     *  "ready" arriva solo a corridoio costruito. */
    private Slot prepare(World world, int dir, int oy) {
        // Takes the first free slot of the direction, creating slot objects on demand; null when
        // all 16 are assigned.
        Slot s = null;
        for (int n = 0; n < 16 && s == null; n++) {
            // Example: dir 2, n 3 gives key 35, and 35 / 16 recovers dir 2.
            int key = dir * 16 + n;
            Slot x = slots.get(key);
            if (x == null) { x = new Slot(key / 16, n); slots.put(key, x); }
            if (x.world == null) s = x;
        }
        if (s == null) return null;
        s.world = world;
        // Example with base 30000/30000 and spacing 160: dir 2, n 3 gives origin x 30480, z 30320.
        s.ox = baseX + s.n * spacing;
        s.oy = oy;
        s.oz = baseZ + dir * spacing;
        s.ready = false;
        final int gen = ++s.gen;

        // Maps the four layout corners (U_MIN/U_MAX along, V_MIN/V_MAX lateral) to world X/Z with
        // the same formula as cell, giving the bounding box to load.
        int[] v = vec(dir);
        int nx = LoopLayout.lx(v[1]), nz = LoopLayout.lz(v[0]);
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int dv : new int[] { LoopLayout.U_MIN, LoopLayout.U_MAX }) {
            for (int r : new int[] { LoopLayout.V_MIN, LoopLayout.V_MAX }) {
                int x = s.ox + dv * v[0] + r * nx;
                int z = s.oz + dv * v[1] + r * nz;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            }
        }
        List<CompletableFuture<Chunk>> futures = new ArrayList<>();
        // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives as
        // well.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                futures.add(world.getChunkAtAsync(cx, cz, true));
            }
        }
        final Slot slot = s;
        // Runs on the main thread once every chunk future has completed, so join does not wait
        // here.
        Runnable ready = () -> {
            // Lo slot potrebbe essere stato liberato o riassegnato mentre
            // i chunk arrivavano.
            if (slot.world != world || slot.gen != gen) return;
            for (CompletableFuture<Chunk> f : futures) {
                Chunk c = f.join();
                // A false result means the plugin already held a ticket on that chunk; it is not
                // recorded, so release leaves that ticket in place.
                if (c.addPluginChunkTicket(core.getJavaPlugin())) slot.chunks.add(c);
            }
            // A corridor left from an earlier use of the same slot is reused as is; otherwise
            // building starts in batches and sets ready at its end.
            if (built(slot)) slot.ready = true; else build(slot, LoopLayout.U_MIN);
        };
        // The completion callback may run off the main thread, so world access is moved back onto
        // it.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRun(
                () -> { if (Bukkit.isPrimaryThread()) ready.run();
                        else Bukkit.getScheduler().runTask(core.getJavaPlugin(), ready); });
        return s;
    }

    /**
     * Unit vector along the corridor for each direction index, matching dirIndex.
     */
    private static int[] vec(int dir) {
        return switch (dir) {
            case 0 -> new int[] { 1, 0 };
            case 1 -> new int[] { -1, 0 };
            case 2 -> new int[] { 0, 1 };
            default -> new int[] { 0, -1 };
        };
    }

    /**
     * Converts corridor coordinates (dv along, r lateral, y above floor) into a world block of the
     * slot.
     */
    private Block cell(Slot s, int dv, int r, int y) {
        int[] v = vec(s.dir);
        int nx = LoopLayout.lx(v[1]), nz = LoopLayout.lz(v[0]);
        return s.world.getBlockAt(s.ox + dv * v[0] + r * nx, s.oy + y, s.oz + dv * v[1] + r * nz);
    }

    /** Il corridoio è già costruito in questo slot? */
    private boolean built(Slot s) {
        // Checks four sample blocks. The bedrock marker is written last by build, so a build cut
        // off part-way fails this test and is redone.
        return cell(s, -2, -2, 4).getType() == Material.BEDROCK
                && cell(s, 0, 0, 0).getType() == Material.YELLOW_CARPET
                && cell(s, 1, 0, 4).getType() == Material.OCHRE_FROGLIGHT
                && cell(s, -1, 0, 0).getBlockData() instanceof Door;
    }

    /** Costruzione a lotti lungo il dv: 6 file per tick. */
    private void build(Slot s, int from) {
        // A released slot stops the chain of batches.
        if (s.world == null) return;      // slot liberato nel frattempo
        long t = core.getTimers().start();
        // Each call covers rows from..from + 5, six rows, then schedules the next batch for the
        // following tick.
        int to = Math.min(LoopLayout.U_MAX, from + 5);
        BlockData wall = Material.YELLOW_TERRACOTTA.createBlockData();
        BlockData carpet = Material.YELLOW_CARPET.createBlockData();
        BlockData air = Material.AIR.createBlockData();
        BlockData lamp = Material.OCHRE_FROGLIGHT.createBlockData();
        BlockFace face = face(s.dir);

        for (int dv = from; dv <= to; dv++) {
            for (int r = LoopLayout.V_MIN; r <= LoopLayout.V_MAX; r++) {
                boolean in = LoopLayout.interior(dv, r);
                for (int y = LoopLayout.Y_MIN; y <= LoopLayout.Y_MAX; y++) {
                    BlockData data;
                    // Door cells get closed spruce door halves at y 0 and 1, facing the corridor
                    // direction.
                    if (LoopLayout.door(dv, r) && (y == 0 || y == 1)) {
                        data = door(face, y == 1, false);
                    } else if (!in || y == LoopLayout.Y_MIN) {
                        data = wall;
                    } else if (y == LoopLayout.Y_MAX) {
                        data = LoopLayout.lamp(dv, r) ? lamp : wall;
                    } else {
                        // Carpet on y 0 inside, air above up to the ceiling.
                        data = y == 0 ? carpet : air;
                    }
                    // Cells LoopLayout.marker reports are left untouched.
                    if (!LoopLayout.marker(dv, r, y)) {
                        // No physics, so door halves and carpets are placed without neighbour
                        // updates.
                        cell(s, dv, r, y).setBlockData(data, false);
                    }
                }
            }
        }
        core.getTimers().stop("loop-build", t);
        if (to < LoopLayout.U_MAX) {
            Bukkit.getScheduler().runTask(core.getJavaPlugin(), () -> build(s, to + 1));
            return;
        }
        // Written only after the last batch, which is what lets built tell finished corridors
        // apart.
        cell(s, -2, -2, 4).setType(Material.BEDROCK, false);
        s.ready = true;
        core.getJavaPlugin().getLogger().info("backrooms: endless corridor built at "
                + s.ox + " " + s.oy + " " + s.oz);
    }

    private static BlockFace face(int dir) {
        return switch (dir) {
            case 0 -> BlockFace.EAST;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.SOUTH;
            default -> BlockFace.NORTH;
        };
    }

    // --- TAGLIO E APERTURA ---

    private static BlockData door(BlockFace f, boolean top, boolean open) {
        // Always spruce, whatever material the level uses for its own doors.
        Door d = (Door) Material.SPRUCE_DOOR.createBlockData();
        d.setFacing(f);
        d.setHalf(top ? Bisected.Half.TOP : Bisected.Half.BOTTOM);
        d.setOpen(open);
        return d;
    }

    /** Apre o chiude la porta d'ingresso del corridoio. */
    private void setPocketDoor(Slot s, boolean open) {
        BlockFace facing = face(s.dir);
        // Writes both halves without physics so the door does not break while the halves are
        // replaced one at a time.
        cell(s, -1, 0, 0).setBlockData(door(facing, false, open), false);
        cell(s, -1, 0, 1).setBlockData(door(facing, true, open), false);
    }

    /**
     * Frees the slot and drops its chunk tickets; calling it on a free slot or null does nothing.
     */
    private void release(Slot s) {
        if (s == null || s.world == null) return;
        for (Chunk c : s.chunks) c.removePluginChunkTicket(core.getJavaPlugin());
        s.chunks.clear();
        s.world = null;
        s.ready = false;
    }

    // --- INGRESSO E CAMMINATA ---

    /** Porta il giocatore nello slot pronto, conservando la posizione
     *  relativa alla soglia. */
    private void enter(Player p, Slot s, int dx, int dz, Block realDoor,
                       Location back, String level, double dv, double r) {
        Inside in = new Inside();
        in.slot = s;
        in.dx = dx;
        in.dz = dz;
        in.lx = LoopLayout.lx(dz);
        in.lz = LoopLayout.lz(dx);
        in.sinceMs = System.currentTimeMillis();
        in.realDoor = realDoor;
        in.back = back;
        in.level = level;

        setPocketDoor(s, true);
        // Clamped so the player lands inside the threshold cell: along 0.35..0.95, lateral within
        // ±0.4 of the centre. Example: dv 0.3 lands at 0.35.
        double alongT = Math.max(0.35D, Math.min(0.95D, dv));
        double fileT = 0.5D + Math.max(-0.4D, Math.min(0.4D, r));
        Location dest = new Location(s.world,
                s.ox + 0.5D + (alongT - 0.5D) * dx + (fileT - 0.5D) * in.lx,
                s.oy + 0.0625D,
                s.oz + 0.5D + (alongT - 0.5D) * dz + (fileT - 0.5D) * in.lz,
                p.getLocation().getYaw(), p.getLocation().getPitch());

        // Velocity is saved and restored after the teleport so the walk continues without a stop.
        Vector vel = p.getVelocity();
        // The map entry and the return data are written before teleporting and removed again if
        // the teleport is refused.
        inside.put(p.getUniqueId(), in);
        p.getPersistentDataContainer().set(RETURN, PersistentDataType.STRING,
                back.getWorld().getName() + ";" + back.getX() + ";" + back.getY()
                        + ";" + back.getZ() + ";" + back.getYaw());
        if (!p.teleport(dest, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            // Teleport rifiutato: si annulla tutto.
            inside.remove(p.getUniqueId());
            p.getPersistentDataContainer().remove(RETURN);
            setPocketDoor(s, false);
            release(s);
            return;
        }
        p.setVelocity(vel);
        // Keeps the director quiet a little longer than the timeout; exit releases it.
        core.getDirector().silence(p, maxSeconds + 10);
        core.getMind().scare(p, 2);
        startTask();
        core.getJavaPlugin().getLogger().info("backrooms: " + p.getName()
                + " took a wrong door (" + s.ox + " " + s.oz + ")");
    }

    // --- TICK ---

    private void tick() {
        // Works on copies of the entry sets because enter, exit and end change the maps during the
        // loop.
        long t = core.getTimers().start();
        int now = Bukkit.getCurrentTick();
        for (Map.Entry<UUID, Armed> e : new ArrayList<>(armed.entrySet())) {
            Player p = Bukkit.getPlayer(e.getKey());
            Armed a = e.getValue();
            // Drops the armed entry when the player is gone, dead, in another world, past the
            // deadline, or more than 8 blocks (64 squared) from the door.
            if (p == null || p.isDead() || p.getWorld() != a.door.getWorld()
                    || now > a.until
                    || p.getLocation().distanceSquared(a.door.getLocation()) > 64.0D) {
                armed.remove(e.getKey());
                release(a.slot);
                continue;
            }
            Location pl = p.getLocation();
            // Entry needs the player's block column to equal the door's and their feet within 1.2
            // of the door's Y.
            if (pl.getBlockX() != a.door.getX() || pl.getBlockZ() != a.door.getZ()
                    || Math.abs(pl.getY() - a.door.getY()) > 1.2D) continue;
            // Sulla soglia: si entra.
            armed.remove(e.getKey());
            // The armed entry is consumed even if the slot is not ready yet; there is no retry.
            if (!a.slot.ready) { release(a.slot); continue; }
            // Offsets from the door centre, along and across the corridor. Example: corridor dx 1,
            // player at door.x + 0.3 gives dv -0.2, passed on as 0.3.
            double dv = (pl.getX() - a.door.getX() - 0.5D) * a.dx
                    + (pl.getZ() - a.door.getZ() - 0.5D) * a.dz;
            double r0 = (pl.getX() - a.door.getX() - 0.5D) * LoopLayout.lx(a.dz)
                    + (pl.getZ() - a.door.getZ() - 0.5D) * LoopLayout.lz(a.dx);
            // Ritorno: sul pavimento oltre la porta.
            Location back = FearPlaces.standing(a.door.getWorld(),
                    a.door.getX() + a.dx, a.door.getY(), a.door.getZ() + a.dz);
            if (back == null) back = a.door.getLocation().add(0.5D, 0D, 0.5D);
            // Faces the corridor direction on return, as if the player had just walked through.
            back.setYaw(yawOf(a.dx, a.dz));
            long t0 = core.getTimers().start();
            enter(p, a.slot, a.dx, a.dz, a.door, back, a.level, 0.5D + dv, r0);
            core.getTimers().stop("loop-enter", t0);
        }

        for (Map.Entry<UUID, Inside> e : new ArrayList<>(inside.entrySet())) {
            Player p = Bukkit.getPlayer(e.getKey());
            Inside in = e.getValue();
            // Async return in progress; exit's callback finishes or resets it.
            if (in.exiting) continue;
            if (p == null || !p.isOnline() || p.isDead() || p.getWorld() != in.slot.world) {
                end(e.getKey(), in, p);
                continue;
            }
            // Time limit in milliseconds: 180 seconds gives 180000.
            if (System.currentTimeMillis() - in.sinceMs > maxSeconds * 1000L) {
                exit(p, in, "time");
                continue;
            }
            Slot s = in.slot;
            // Player's position along the corridor in the slot's local frame.
            double dv = LoopLayout.local(p.getX(), p.getZ(), s.ox, s.oz, in.dx, in.dz);

            // Once the player is 2.5 blocks in, the entrance shuts once, with its sound.
            if (!in.doorClosed && dv >= 2.5D) {
                in.doorClosed = true;
                setPocketDoor(s, false);
                p.playSound(cell(s, -1, 0, 0).getLocation().add(0.5D, 0.5D, 0.5D),
                        Sound.BLOCK_WOODEN_DOOR_CLOSE, SoundCategory.BLOCKS, 0.9f, 0.8f);
            }
            // At the end of a stretch the player is shifted back P along and J across to the
            // identical spot one stretch earlier, which counts as a lap.
            if (LoopLayout.jump(dv)) {
                double bx = -LoopLayout.P * in.dx - LoopLayout.J * in.lx;
                double bz = -LoopLayout.P * in.dz - LoopLayout.J * in.lz;
                long t0 = core.getTimers().start();
                Teleport.by(p, bx, 0D, bz);
                in.laps++;
                lap(p, in);
                core.getTimers().stop("loop-jump", t0);
            } else if (LoopLayout.out(dv, in.laps, minLoops)) {
                exit(p, in, "back");
            } else {
                // Fenomeni in attesa: compaiono solo dopo averne passato il
                // punto e mentre non li si guarda.
                for (int i = in.pending.size() - 1; i >= 0; i--) {
                    Detail d = in.pending.get(i);
                    // Details are located in the second stretch (offset P, J) for the position and
                    // view tests.
                    Location where = cell(s, LoopLayout.P + d.dv(), LoopLayout.J + d.r(), d.y())
                            .getLocation().add(0.5D, 0.5D, 0.5D);
                    // A detail is revealed only after the player is 2.5 blocks past it and
                    // FearPlaces.looking reports they are not facing it.
                    if (dv < LoopLayout.P + d.dv() + 2.5D
                            || FearPlaces.looking(p, where, 70D)) continue;
                    in.pending.remove(i);
                    show(p, in, d);
                }
                // The shadow goes after its time or when the player comes within 5 blocks (25
                // squared), with a heartbeat.
                if (in.shadow != null && (now > in.shadowUntil
                        || in.shadow.getLocation().distanceSquared(p.getLocation()) < 25D)) {
                    in.shadow.remove();
                    in.shadow = null;
                    p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT,
                            SoundCategory.HOSTILE, 0.8f, 0.8f);
                }
            }
        }
        // Stops the shared timer when nobody is armed or inside; startTask restarts it.
        if (armed.isEmpty() && inside.isEmpty() && task != null) { task.cancel(); task = null; }
        core.getTimers().stop("loop", t);
    }

    private static float yawOf(int dx, int dz) {
        // Minecraft yaw: east -90, west 90, south 0, north 180.
        return dx > 0 ? -90f : dx < 0 ? 90f : dz > 0 ? 0f : 180f;
    }

    // --- GIRI ---

    private void lap(Player p, Inside in) {
        // Lap schedule: 2 dark lamp, 3 stain, from 4 the lap number, 5 footsteps and flicker, 6
        // the back sign, from 7 a shadow if none is present.
        int lap = in.laps;
        if (lap == 2) pend(in, new Detail(Kind.LAMP_OFF, 7, 0, 4, lap));
        if (lap == 3) pend(in, new Detail(Kind.STAIN, 4, 0, 0, lap));
        if (lap >= 4) pend(in, new Detail(Kind.NUMBER, 3, 1, 1, lap));
        if (lap == 5) {
            scares.footstepsBehind(p);
            flicker(p, in);
        }
        if (lap == 6) pend(in, new Detail(Kind.BACK_SIGN, 6, -1, 1, lap));
        if (lap >= 7 && in.shadow == null) {
            // Spawns the shadow 20 blocks along and 4 across in the corridor and makes it visible
            // to this player.
            in.shadow = Sprites.spawn(cell(in.slot, 20, 4, 0)
                    .getLocation().add(0.5D, 0.0625D, 0.5D), Sprites.SHADOW,
                    Display.Billboard.VERTICAL, 1.1f, -1, false, "loop");
            p.showEntity(core.getJavaPlugin(), in.shadow);
            // Lasts 3 seconds, 60 ticks.
            in.shadowUntil = Bukkit.getCurrentTick() + 3 * 20;
        }
    }

    private static void pend(Inside in, Detail d) {
        // One pending detail per kind; a newer one replaces an unseen older one, such as the lap 5
        // number replacing the lap 4 number.
        in.pending.removeIf(x -> x.kind() == d.kind());
        in.pending.add(d);
    }

    private void show(Player p, Inside in, Detail d) {
        // Applies the change, visible only to this player, in every stretch copy (rep * P along,
        // rep * J across), so it looks the same wherever the player is after a jump.
        for (int rep = 0; rep < LoopLayout.STRETCHES; rep++) {
            int dv = rep * LoopLayout.P + d.dv();
            int r = rep * LoopLayout.J + d.r();
            switch (d.kind()) {
                case LAMP_OFF -> {
                    p.sendBlockChange(cell(in.slot, dv, r, d.y()).getLocation(),
                            Material.CALCITE.createBlockData());
                    // Remembered so flicker turns this lamp dark again after restoring the others.
                    in.lampDead = true;
                }
                case STAIN -> {
                    p.sendBlockChange(cell(in.slot, dv, r, 0).getLocation(),
                            Material.BROWN_CARPET.createBlockData());
                    p.sendBlockChange(cell(in.slot, dv + 1, r, 0).getLocation(),
                            Material.BLACK_CARPET.createBlockData());
                    p.sendBlockChange(cell(in.slot, dv, r + 1, 0).getLocation(),
                            Material.BROWN_CARPET.createBlockData());
                }
                case NUMBER -> sign(p, cell(in.slot, dv, r, d.y()), in.lx, in.lz, 1,
                        String.valueOf(d.lap()));
                case BACK_SIGN -> sign(p, cell(in.slot, dv, r, d.y()), in.lx, in.lz, -1,
                        Lang.t("loop.back_sign"));
            }
        }
        // Quiet step sound as the detail appears.
        p.playSound(p.getLocation(), Sound.BLOCK_WOOL_STEP, SoundCategory.HOSTILE, 0.3f, 0.6f);
    }

    private static void sign(Player p, Block at, int lx, int lz, int side, String text) {
        BlockData d = Material.OAK_WALL_SIGN.createBlockData();
        // side 1 faces the sign against the lateral direction, side -1 with it.
        BlockFace face = face(-side * lx, -side * lz);
        if (d instanceof WallSign ws) ws.setFacing(face);
        p.sendBlockChange(at.getLocation(), d);
        // Splits on the first "|" into at most two lines placed on sign rows 1 and 2; "A|B|C"
        // gives "A" and "B|C".
        String[] lines = text.split("\\|", 2);
        List<Component> rows = new ArrayList<>(List.of(Component.empty(), Component.empty(),
                Component.empty(), Component.empty()));
        for (int i = 0; i < lines.length; i++) rows.set(1 + i, SignTurn.text(Lang.colori(lines[i])));
        SignTurn.send(p, at.getLocation(), rows);
    }

    private static BlockFace face(int x, int z) {
        // Cardinal face of a vector with one non-zero part.
        return x > 0 ? BlockFace.EAST : x < 0 ? BlockFace.WEST
                : z > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    private void flicker(Player p, Inside in) {
        // Collects every ceiling lamp at y 4 between dv 0 and U_MAX, darkens them for this player,
        // and restores them 8 ticks later.
        List<Block> lamps = new ArrayList<>();
        for (int dv = 0; dv <= LoopLayout.U_MAX; dv++) {
            for (int r = LoopLayout.V_MIN; r <= LoopLayout.V_MAX; r++) {
                if (LoopLayout.lamp(dv, r))
                    lamps.add(cell(in.slot, dv, r, 4));
            }
        }
        BlockData spent = Material.CALCITE.createBlockData();
        for (Block b : lamps) p.sendBlockChange(b.getLocation(), spent);
        Bukkit.getScheduler().runTaskLater(core.getJavaPlugin(), () -> {
            Inside still = inside.get(p.getUniqueId());
            // Skips the restore if the player left or this visit ended.
            if (still != in || !p.isOnline()) return;
            // Sends the real block back, undoing the client-only change.
            for (Block b : lamps) p.sendBlockChange(b.getLocation(), b.getBlockData());
            if (in.lampDead) {
                for (int rep = 0; rep < LoopLayout.STRETCHES; rep++) {
                    p.sendBlockChange(cell(in.slot, rep * LoopLayout.P + LoopLayout.LAMP_B,
                            rep * LoopLayout.J, 4).getLocation(), spent);
                }
            }
        }, 8L);
    }

    // --- USCITA ---

    private void exit(Player p, Inside in, String reason) {
        // Set before the async teleport so tick does not end or exit this entry again meanwhile.
        in.exiting = true;
        core.getJavaPlugin().getLogger().info("backrooms: " + p.getName()
                + " came out of the endless corridor after " + in.laps + " laps (" + reason + ")");
        // Blindness for 30 ticks.
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 30, 0, true, false, false));
        p.playSound(p.getLocation(), Sound.BLOCK_WOODEN_DOOR_OPEN, SoundCategory.BLOCKS, 0.9f, 0.7f);
        Location back = in.back.clone();
        back.setPitch(p.getLocation().getPitch());
        UUID id = p.getUniqueId();
        p.teleportAsync(back, PlayerTeleportEvent.TeleportCause.PLUGIN).whenComplete((ok, err) ->
                Bukkit.getScheduler().runTask(core.getJavaPlugin(), () -> {
                    // A failed teleport with the player online clears exiting so a later tick
                    // tries again; an offline player falls through to the cleanup.
                    if (p.isOnline() && !Boolean.TRUE.equals(ok)) {
                        in.exiting = false;
                        return;
                    }
                    // Closes the level door the player came through, only if its chunk is loaded
                    // and it is still a door.
                    if (p.isOnline() && in.realDoor != null) {
                        World wl = in.realDoor.getWorld();
                        if (wl.isChunkLoaded(in.realDoor.getX() >> 4, in.realDoor.getZ() >> 4)
                                && in.realDoor.getBlockData() instanceof Door) {
                            Scares.setOpen(in.realDoor, false);
                        }
                    }
                    if (p.isOnline()) {
                        p.playSound(back, Sound.BLOCK_WOODEN_DOOR_CLOSE, SoundCategory.BLOCKS, 1f, 0.8f);
                        // Uscita dal corridoio: segnala il progresso.
                        ProgressListener.fire(p, in.level, "loop");
                        core.getDirector().release(p);
                    }
                    // La prossima porta aperta sarà una porta normale.
                    plainNext.add(id);
                    // Ends this visit, freeing the slot and clearing the return data.
                    end(id, in, p);
                }));
    }

    private void end(UUID id, Inside in, Player p) {
        // Removes the map entry only if it still belongs to this visit.
        if (inside.get(id) == in) inside.remove(id);
        if (in.shadow != null) in.shadow.remove();
        in.shadow = null;
        // Leaves the entrance closed for the slot's next user, while the slot is still assigned.
        if (in.slot.world != null) setPocketDoor(in.slot, false);
        release(in.slot);
        if (p != null && p.isOnline()) p.getPersistentDataContainer().remove(RETURN);
    }

    // --- CICLO DI VITA ---

    public void forget(UUID id) {
        // Drops any armed or inside state for the id; an exit in progress is left to finish.
        // plainNext is kept.
        Armed a = armed.remove(id);
        if (a != null) release(a.slot);
        Inside in = inside.get(id);
        if (in != null && !in.exiting) end(id, in, Bukkit.getPlayer(id));
        forced.remove(id);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Unlike end, keeps the return data in the player's persistent data, so onJoin can put
        // them back.
        UUID id = e.getPlayer().getUniqueId();
        Inside in = inside.get(id);
        Armed a = armed.remove(id);
        if (a != null) release(a.slot);
        plainNext.remove(id);
        forced.remove(id);
        if (in == null) return;
        inside.remove(id);
        if (in.shadow != null) in.shadow.remove();
        if (in.slot.world != null) setPocketDoor(in.slot, false);
        release(in.slot);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        String saved = p.getPersistentDataContainer().get(RETURN, PersistentDataType.STRING);
        if (saved == null) return;
        // Read and removed first, so a failed return is not retried on later joins.
        p.getPersistentDataContainer().remove(RETURN);
        // Un tick dopo il join.
        Bukkit.getScheduler().runTask(core.getJavaPlugin(), () -> {
            if (!p.isOnline()) return;
            String[] q = saved.split(";");
            // Only teleports if the player is in the saved world and near the slot area: with
            // spacing 160, within 2760 blocks in X and 840 in Z of the base.
            if (q.length < 5 || !p.getWorld().getName().equals(q[0])) return;
            if (Math.abs(p.getX() - baseX) > 16 * spacing + 200
                    || Math.abs(p.getZ() - baseZ) > 4 * spacing + 200) return;
            try {
                p.teleportAsync(new Location(p.getWorld(), Double.parseDouble(q[1]),
                        Double.parseDouble(q[2]), Double.parseDouble(q[3]),
                        Float.parseFloat(q[4]), 0f), PlayerTeleportEvent.TeleportCause.PLUGIN);
            } catch (NumberFormatException ignored) {
            }
        });
    }

    /** La porta del corridoio fa uscire solo dopo i giri minimi. */
    @EventHandler(priority = EventPriority.LOW)
    public void onPocketDoor(PlayerInteractEvent e) {
        // Runs at LOW, so the denied block use is already set when onOpen at MONITOR sees the
        // event.
        if (inside.isEmpty() || e.getClickedBlock() == null) return;
        Player p = e.getPlayer();
        Inside in = inside.get(p.getUniqueId());
        if (in == null || in.exiting || !(e.getClickedBlock().getBlockData() instanceof Door)) return;
        Slot s = in.slot;
        Block b = cell(s, -1, 0, 0);
        // Only either half of this player's own pocket door.
        if (!e.getClickedBlock().equals(b)
                && !e.getClickedBlock().equals(b.getRelative(0, 1, 0))) return;
        // Denied for both hands so the door never opens by hand; only the main hand acts on it.
        e.setUseInteractedBlock(Event.Result.DENY);
        if (e.getHand() != EquipmentSlot.HAND) return;
        // Exit after minLoops laps; before that the door only rattles.
        if (in.laps >= minLoops) {
            exit(p, in, "door");
        } else {
            p.playSound(e.getClickedBlock().getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE,
                    SoundCategory.BLOCKS, 0.7f, 1.4f);
        }
    }

    private void startTask() {
        // Timer every tick, started at most once while task is set.
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), this::tick, 1L, 1L);
    }

    public void stop() {
        // On shutdown online players are teleported back at once and their return data cleared.
        // There is no progress event or director release.
        for (Map.Entry<UUID, Inside> e : new ArrayList<>(inside.entrySet())) {
            Player p = Bukkit.getPlayer(e.getKey());
            Inside in = e.getValue();
            if (p != null && p.isOnline() && in.back != null) {
                p.teleport(in.back);
                p.getPersistentDataContainer().remove(RETURN);
            }
            if (in.shadow != null) in.shadow.remove();
            if (in.slot.world != null) setPocketDoor(in.slot, false);
            release(in.slot);
        }
        inside.clear();
        for (Armed a : armed.values()) release(a.slot);
        armed.clear();
        if (task != null) task.cancel();
        task = null;
    }

    /** Spostamento relativo senza scatti, con ripiego sul teleport di Bukkit. */
    private static final class Teleport {
        /**
         * Relative move through server internals; if those classes or methods do not link, falls
         * back to a Bukkit teleport keeping velocity.
         */
        static void by(Player p, double dx, double dy, double dz) {
            try {
                Internal.by(p, dx, dy, dz);
            } catch (LinkageError ex) {
                Vector v = p.getVelocity();
                p.teleport(p.getLocation().add(dx, dy, dz));
                p.setVelocity(v);
            }
        }
    }

    private static final class Internal {
        static void by(Player p, double dx, double dy, double dz) {
            // With every field relative, the position shifts by the delta while rotation and
            // motion get zero added, so the view and movement carry on.
            net.minecraft.server.level.ServerPlayer sp = ((CraftPlayer) p).getHandle();
            sp.connection.internalTeleport(new PositionMoveRotation(
                    new Vec3(dx, dy, dz), Vec3.ZERO, 0f, 0f),
                    Relative.ALL);
        }
    }
}
