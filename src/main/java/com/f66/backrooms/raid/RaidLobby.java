package com.f66.backrooms.raid;

import com.f66.backrooms.lang.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;

/** The raid lobby world: one room with a desk, a portal back out and three
 * corridor mouths, each of them a queue for one open level. */
final class RaidLobby {

    static final String WORLD = "bkrms_raid_lobby";

    private final Raid raid;
    private World world;

    /** X centres of the three corridors leading out of the room. */
    static final int[] CORRIDORS = {-7, 0, 7};
    private static final int FLOOR = 64;
    /** Position of the desk button. */
    static final int[] DESK = {12, 66, 0};
    /** Block under the room that marks the lobby as already built. */
    private static final Material MARKER = Material.OBSIDIAN;

    /** A queue per corridor, formed by who stands in it. */
    static final class Queue {
        final List<UUID> members = new ArrayList<>();
        final Set<UUID> ready = new HashSet<>();
        final Set<UUID> votes = new HashSet<>();
        /** Seconds left in the countdown, -1 while it has not started. */
        int left = -1;
    }
    private final Map<Integer, Queue> queues = new HashMap<>();
    /** Boss bars currently shown, by player. */
    private final Map<UUID, net.kyori.adventure.bossbar.BossBar> bars = new HashMap<>();

    RaidLobby(Raid raid) { this.raid = raid; }

    World world() { return world; }

    boolean in(Player player) {
        // World identity is compared by reference.
        return world != null && player.getWorld() == world;
    }

    Location spawn() {
        return new Location(world, 0.5, FLOOR + 1, 6.5, 180, 0);
    }

    boolean load() {
        world = Bukkit.getWorld(WORLD);
        // An already loaded lobby world is reused, and only a missing one is created with the void
        // generator.
        if (world == null) world = new WorldCreator(WORLD)
                .generator(new Void()).environment(World.Environment.NORMAL)
                .generateStructures(false).createWorld();
        // createWorld can return null, and then the lobby is not usable.
        if (world == null) return false;
        world.setGameRule(GameRules.SPAWN_MOBS, false);
        world.setGameRule(GameRules.ADVANCE_TIME, false);
        world.setGameRule(GameRules.ADVANCE_WEATHER, false);
        world.setGameRule(GameRules.MOB_GRIEFING, false);
        world.setGameRule(GameRules.FALL_DAMAGE, false);
        world.setPVP(false);
        world.setSpawnLocation(spawn());
        // Keep the room's chunks loaded, with a small view and simulation distance.
        for (int x = -1; x <= 0; x++) for (int z = -2; z <= 0; z++)
            world.addPluginChunkTicket(x, z, raid.plugin());
        // Any runtime error from these distance setters is ignored. The world still loads with the
        // server's defaults.
        try { world.setViewDistance(4); world.setSimulationDistance(2); } catch (RuntimeException ignored) {}
        // The marker sits under the floor and is placed last in build(). The room counts as built
        // only once everything else is set.
        if (world.getBlockAt(0, FLOOR - 4, 0).getType() != MARKER) build();
        else {
            // One frame corner is checked. If it is not raid.frame, the whole frame and portal are
            // put back.
            if (world.getBlockAt(-12, FLOOR, -2).getType() != raid.frame) {
                // Restore the portal frame, and the portal inside it, if it is missing.
                for (int z = -2; z <= 2; z++) for (int y = FLOOR; y <= FLOOR + 4; y++)
                    if (z == -2 || z == 2 || y == FLOOR || y == FLOOR + 4) set(-12, y, z, raid.frame);
                    else put(-12, y, z, "minecraft:nether_portal[axis=z]");
            }
            fixedSigns();
        }
        corridorSigns(raid.openLevels());
        return true;
    }

    /** A void world: no terrain. */
    private static final class Void extends ChunkGenerator {
        public boolean shouldGenerateNoise() { return false; }
        public boolean shouldGenerateSurface() { return false; }
        public boolean shouldGenerateCaves() { return false; }
        public boolean shouldGenerateDecorations() { return false; }
        public boolean shouldGenerateMobs() { return false; }
        public boolean shouldGenerateStructures() { return false; }
        @Override
        public Location getFixedSpawnLocation(World w, Random r) {
            // This matches spawn(), so the world's fixed spawn and the lobby spawn agree.
            return new Location(w, 0.5, FLOOR + 1, 6.5);
        }
    }

    // ---------------------------------------------------------------- builds

    private void set(int x, int y, int z, Material m) {
        // Physics is off, so blocks stay as placed whatever their neighbours. This matters for
        // portal blocks and hanging lanterns placed before their support.
        world.getBlockAt(x, y, z).setType(m, false);
    }

    private void put(int x, int y, int z, String data) {
        world.getBlockAt(x, y, z).setBlockData(Bukkit.createBlockData(data), false);
    }

    /**
     * Builds the hall: a room of birch and yellow terracotta with a smooth
     * stone floor, carpet, a sandstone ceiling with froglight strips, three
     * corridor mouths on the north side, the portal on the west, the desk on
     * the east and benches along the south.
     */
    private void build() {
        long t = System.nanoTime();
        // Clear.
        for (int x = -13; x <= 13; x++) for (int z = -19; z <= 9; z++)
            for (int y = FLOOR; y <= FLOOR + 6; y++) set(x, y, z, Material.AIR);

        // Shell, floor, ceiling.
        for (int x = -13; x <= 13; x++) for (int z = -9; z <= 9; z++) {
            boolean wall = x == -13 || x == 13 || z == -9 || z == 9;
            set(x, FLOOR, z, Material.SMOOTH_STONE);
            // Ceiling: bright where the neon is, pale sandstone elsewhere.
            set(x, FLOOR + 6, z, neon(x, z)
                    ? Material.OCHRE_FROGLIGHT : Material.SMOOTH_SANDSTONE);
            if (wall) {
                put(x, FLOOR + 1, z, "minecraft:stripped_birch_log[axis="
                        + (z == -9 || z == 9 ? "x" : "z") + "]");
                // Yellow terracotta above a birch skirting.
                for (int y = FLOOR + 2; y <= FLOOR + 5; y++)
                    set(x, y, z, Material.YELLOW_TERRACOTTA);
            } else {
                set(x, FLOOR + 1, z, carpet(x, z));
                // Valance: stairs along the edge, slabs in a grid elsewhere.
                if (Math.abs(x) == 12 || Math.abs(z) == 8)
                    put(x, FLOOR + 5, z, "minecraft:smooth_sandstone_stairs[half=top,facing="
                              + (x == 12 ? "east" : x == -12 ? "west"
                                : z == -8 ? "north" : "south") + "]");
                else if (x % 4 == 0 || z % 4 == 0)
                    put(x, FLOOR + 5, z, "minecraft:birch_slab[type=top]");
            }
        }

        // Corridor mouths: a walled slot from the shell to the far wall.
        for (int cx : CORRIDORS) {
            for (int z = -19; z <= -9; z++) {
                // Arches fall at z = -18, -15, -12 and -9.
                boolean arch = z % 3 == 0;
                for (int x = cx - 2; x <= cx + 2; x++) {
                    // Side walls are at cx±2. The back wall at z = -19 closes all five blocks.
                    boolean wall = x == cx - 2 || x == cx + 2 || z == -19;
                    set(x, FLOOR, z, Material.SMOOTH_STONE);
                    // Arches every third block: froglight in the middle, birch beside it.
                    if (x == cx && arch && !wall) set(x, FLOOR + 4, z, Material.OCHRE_FROGLIGHT);
                    else if (arch && !wall) put(x, FLOOR + 4, z, "minecraft:stripped_birch_log[axis=x]");
                    else set(x, FLOOR + 4, z, Material.SMOOTH_SANDSTONE);
                    for (int y = FLOOR + 1; y <= FLOOR + 3; y++) {
                        if (!wall) set(x, y, z, Material.AIR);
                        else if (arch && z != -19) put(x, y, z, LOG_Y);
                        else if (y == FLOOR + 1) put(x, y, z, "minecraft:stripped_birch_log[axis="
                                + (z == -19 ? "x" : "z") + "]");
                        else set(x, y, z, Material.YELLOW_TERRACOTTA);
                    }
                    // Carpet goes down after the clearing loop, which sets this block to air.
                    if (!wall) set(x, FLOOR + 1, z, Material.BROWN_CARPET);
                }
            }
            // The beam over the entrance and its lights.
            column(cx - 2, -8);
            column(cx + 2, -8);
            for (int x = cx - 1; x <= cx + 1; x++) put(x, FLOOR + 5, -8, "minecraft:stripped_birch_log[axis=x]");
            put(cx - 1, FLOOR + 4, -8, LANTERN_HANGING);
            put(cx + 1, FLOOR + 4, -8, LANTERN_HANGING);
        }

        // The portal back out: a frame of raid.frame filled with nether portal.
        for (int z = -2; z <= 2; z++) for (int y = FLOOR; y <= FLOOR + 4; y++)
            set(-12, y, z, (z == -2 || z == 2 || y == FLOOR || y == FLOOR + 4)
                    ? raid.frame : Material.AIR);
        // The frame lies in the x = -12 plane and spans z, so the portal axis is Z.
        for (int z = -1; z <= 1; z++) for (int y = FLOOR + 1; y <= FLOOR + 3; y++) {
            Orientable portal = (Orientable) Material.NETHER_PORTAL.createBlockData();
            portal.setAxis(Axis.Z);
            world.getBlockAt(-12, y, z).setBlockData(portal, false);
        }
        column(-12, -3);
        column(-12, 3);
        set(-11, FLOOR + 1, -3, Material.POTTED_FLOWERING_AZALEA_BUSH);
        set(-11, FLOOR + 1, 3, Material.POTTED_FLOWERING_AZALEA_BUSH);

        // Pillars on both sides.
        for (int dir = -1; dir <= 1; dir += 2) {
            column(dir * 12, -8);
            column(dir * 12, 8);
            column(dir * 12, -5);
            column(dir * 12, 5);
            column(dir * 6, 8);
        }
        // Hanging lanterns over the middle of the room.
        put(0, FLOOR + 4, -2, CHAIN);
        put(0, FLOOR + 3, -2, LANTERN_HANGING);
        for (int dir = -1; dir <= 1; dir += 2)
            for (int z = -3; z <= -1; z += 2) {
                put(dir, FLOOR + 5, z, CHAIN);
                put(dir, FLOOR + 4, z, LANTERN_HANGING);
            }

        // Waiting area: benches and greenery on both sides.
        for (int dir = -1; dir <= 1; dir += 2) {
            for (int d = 8; d <= 11; d++) {
                put(dir * d, FLOOR + 1, 8, "minecraft:birch_stairs[facing=south]");
                put(dir * d, FLOOR + 1, 4, "minecraft:birch_stairs[facing=north]");
            }
            put(dir * 9, FLOOR + 1, 6, "minecraft:birch_slab[type=top]");
            put(dir * 10, FLOOR + 1, 6, "minecraft:birch_slab[type=top]");
            set(dir * 9, FLOOR + 2, 6, Material.POTTED_FERN);
            set(dir * 10, FLOOR + 2, 6, Material.LANTERN);
            // A bookcase each.
            for (int z = 6; z <= 7; z++) for (int y = FLOOR + 1; y <= FLOOR + 2; y++)
                set(dir * 12, y, z, Material.BOOKSHELF);
            set(dir * 12, FLOOR + 3, 6, Material.POTTED_AZALEA_BUSH);
            set(dir * 12, FLOOR + 3, 7, Material.LANTERN);
            set(dir * 12, FLOOR + 1, 4, Material.POTTED_FERN);
            set(dir * 7, FLOOR + 1, 8, Material.POTTED_BAMBOO);
            // Plants along the corridor wall.
            set(dir * 11, FLOOR + 1, -8, Material.POTTED_FERN);
            set(dir * 4, FLOOR + 1, -8, Material.POTTED_FLOWERING_AZALEA_BUSH);
        }
        set(-12, FLOOR + 1, -6, Material.POTTED_BAMBOO);
        // Quartz and glass, like a vending machine.
        set(12, FLOOR + 1, -6, Material.SMOOTH_QUARTZ);
        set(12, FLOOR + 2, -6, Material.LIGHT_BLUE_STAINED_GLASS);

        // Back wall: spruce panelling behind the rule signs.
        for (int x = -5; x <= 5; x++) for (int y = FLOOR + 2; y <= FLOOR + 4; y++)
            set(x, y, 9, Material.SPRUCE_PLANKS);

        // The desk: a birch counter with bookshelves and lanterns.
        for (int z = -3; z <= 3; z++) put(11, FLOOR + 1, z, "minecraft:stripped_birch_wood[axis=y]");
        put(12, FLOOR + 1, -3, "minecraft:stripped_birch_wood[axis=y]");
        put(12, FLOOR + 1, 3, "minecraft:stripped_birch_wood[axis=y]");
        for (int z = -2; z <= 2; z += 4) for (int y = FLOOR + 1; y <= FLOOR + 2; y++)
            set(12, y, z, Material.BOOKSHELF);
        set(11, FLOOR + 2, -3, Material.LANTERN);
        set(11, FLOOR + 2, 3, Material.LANTERN);
        // The desk button.
        org.bukkit.block.data.type.Switch b = (org.bukkit.block.data.type.Switch)
                Material.POLISHED_BLACKSTONE_BUTTON.createBlockData();
        // The button faces west so it sits on the east wall facing the room, like the desk signs.
        b.setFacing(org.bukkit.block.BlockFace.WEST);
        b.setAttachedFace(org.bukkit.block.data.FaceAttachable.AttachedFace.WALL);
        world.getBlockAt(DESK[0], DESK[1], DESK[2]).setBlockData(b, false);

        fixedSigns();

        set(0, FLOOR - 4, 0, MARKER);
        // The clear wiped the corridor signs, so the cache is reset. A later corridorSigns call
        // then rewrites any list that differs from empty.
        shownLevels = List.of();
        Bukkit.getLogger().info(String.format(java.util.Locale.ROOT,
                "[Backrooms] raid lobby built in %.1f ms", (System.nanoTime() - t) / 1e6));
    }

    private void column(int x, int z) {
        for (int y = FLOOR + 1; y <= FLOOR + 5; y++) put(x, y, z, LOG_Y);
    }

    private static final String LOG_Y = "minecraft:stripped_birch_log[axis=y]";
    private static final String LANTERN_HANGING = "minecraft:lantern[hanging=true]";
    private static final String CHAIN = "minecraft:iron_chain[axis=y]";

    /** Where the ceiling gets froglight strips. */
    private static boolean neon(int x, int z) {
        // Strips run at |x| = 2, 6 and 10 and skip rows where z is a multiple of 4, within |z| ≤
        // 7.
        return Math.abs(x) % 4 == 2 && Math.abs(x) <= 10 && z % 4 != 0
                && Math.abs(z) <= 7;
    }

    /** Carpet colour at a floor spot: a yellow and orange patch in the middle
     * with brown around it, brown runners to the back wall, down the
     * corridors and before the portal, yellow everywhere else. */
    private static Material carpet(int x, int z) {
        // This is the central patch, 17 wide and spanning z -6 to 2.
        if (Math.abs(x) <= 8 && z >= -6 && z <= 2) {
            // Yellow at the centre, an orange ring, brown further out.
            int d2 = x * x + (z + 2) * (z + 2);
            if (d2 <= 2) return Material.YELLOW_CARPET;
            return d2 <= 5 ? Material.ORANGE_CARPET : Material.BROWN_CARPET;
        }
        if (z >= 3 && z <= 7 && Math.abs(x) <= 1) return Material.BROWN_CARPET;
        // In front of each corridor.
        if (z <= -7) for (int c : CORRIDORS)
            if (Math.abs(x - c) <= 1) return Material.BROWN_CARPET;
        // In front of the portal.
        if (x == -11 && Math.abs(z) <= 1) return Material.BROWN_CARPET;
        return Material.YELLOW_CARPET;
    }

    /** Signs that never change: the desk, the rules on the back wall and the
     * one by the portal. */
    private void fixedSigns() {
        // The desk signs hang on the x = 12 wall above the button and face west into the room.
        sign(DESK[0], FLOOR + 3, DESK[2], BlockFace.WEST, "raid.lobby.sign.desk");
        sign(DESK[0], FLOOR + 3, DESK[2] - 1, BlockFace.WEST, "raid.lobby.sign.desk-price");
        sign(DESK[0], FLOOR + 3, DESK[2] + 1, BlockFace.WEST, "raid.lobby.sign.desk-cover");
        sign(-4, FLOOR + 3, 8, BlockFace.NORTH, "raid.lobby.sign.rules-1");
        sign(0, FLOOR + 3, 8, BlockFace.NORTH, "raid.lobby.sign.rules-2");
        sign(4, FLOOR + 3, 8, BlockFace.NORTH, "raid.lobby.sign.rules-3");
        // Next to the portal back.
        sign(-12, FLOOR + 3, 4, BlockFace.EAST, "raid.lobby.sign.back");
    }

    private void sign(int x, int y, int z, BlockFace against, String key, Object... args) {
        Block block = world.getBlockAt(x, y, z);
        WallSign data = (WallSign) Material.BIRCH_WALL_SIGN.createBlockData();
        data.setFacing(against);
        block.setBlockData(data, false);
        // Text is written only if the placed block has a sign state.
        if (block.getState() instanceof Sign s)
            RaidAreas.write(s, java.util.List.of(Lang.t(key, args).split("\\|", -1)));
    }

    private List<String> shownLevels = List.of();

    /** The corridor signs show where each corridor leads and how hard it is. */
    private void corridorSigns(List<String> levels) {
        // Signs are rewritten only when the open levels change. The list is copied so later
        // changes to the caller's list cannot match by accident.
        if (levels.equals(shownLevels)) return;
        shownLevels = List.copyOf(levels);
        for (int i = 0; i < CORRIDORS.length; i++) {
            int x = CORRIDORS[i];
            if (i < levels.size()) {
                String level = levels.get(i);
                // At the far end: level name and difficulty.
                sign(x, FLOOR + 2, -18, BlockFace.SOUTH, "raid.lobby.sign.corridor",
                        "level", raid.levelName(level),
                        "difficulty", Lang.t("raid.difficulty." + raid.difficulty(level)));
                // The name again over the entrance.
                sign(x, FLOOR + 4, -8, BlockFace.SOUTH, "raid.lobby.sign.corridor-top",
                        "level", raid.levelName(level));
            } else {
                sign(x, FLOOR + 2, -18, BlockFace.SOUTH, "raid.lobby.sign.closed");
                set(x, FLOOR + 4, -8, Material.AIR); // no level name over the entrance
            }
        }
    }

    /** Which queue a mouth belongs to, by where someone stands. */
    static int corridor(double x, double z) {
        // Bounds are in player coordinates, not blocks. The open floor of a corridor is blocks
        // cx-1 to cx+1, which covers x from cx-1 up to cx+2. For cx = 7 that is x 6.0 to 9.0. Z
        // runs from the back wall face at -18 to the mouth at -9.
        if (z < -18 || z > -9) return -1;
        for (int i = 0; i < CORRIDORS.length; i++)
            if (x >= CORRIDORS[i] - 1 && x <= CORRIDORS[i] + 2) return i;
        return -1;
    }

    // ------------------------------------------------------------------ tick

    /** Every second: put people in queues, feed the bars, move parties out.
     * The queue forms itself where people stand, and walking out of the
     * corridor leaves it. */
    void second() {
        if (world == null) return;
        List<String> levels = raid.openLevels();
        corridorSigns(levels);
        List<Player> inside = world.getPlayers();
        // With nobody in the world, all queues and bars are cleared at once.
        if (inside.isEmpty()) {
            queues.clear();
            for (Map.Entry<UUID, net.kyori.adventure.bossbar.BossBar> e : bars.entrySet()) {
                Player old = Bukkit.getPlayer(e.getKey());
                if (old != null) old.hideBossBar(e.getValue());
            }
            bars.clear();
            return;
        }
        Map<Integer, List<Player>> stood = new HashMap<>();
        for (Player p : inside) {
            if (p.isDead()) continue;
            // Players already boarding or already in a raid are never counted, so they leave any
            // queue they were in.
            if (!p.isOnline() || raid.boarding.contains(p.getUniqueId())
                    || raid.byPlayer.containsKey(p.getUniqueId())) continue;
            int c = corridor(p.getX(), p.getZ());
            // Corridors beyond the open level list stay closed, and standing in them never forms a
            // queue.
            if (c >= 0 && c < levels.size()) stood.computeIfAbsent(c, x -> new ArrayList<>()).add(p);
        }
        for (int c = 0; c < CORRIDORS.length; c++) {
            List<Player> here = stood.getOrDefault(c, List.of());
            Queue queue = queues.get(c);
            // An empty corridor drops its queue, ready marks and votes. Someone walking back in
            // starts a fresh countdown.
            if (here.isEmpty()) {
                queues.remove(c);
                continue;
            }
            if (queue == null) queues.put(c, queue = new Queue());

            Set<UUID> present = new HashSet<>();
            for (Player p : here) present.add(p.getUniqueId());
            // Leavers are dropped before newcomers are added. removeIf keeps the order of those
            // who stay, so earlier joiners keep their place in the party.
            queue.members.removeIf(u -> !present.contains(u));
            queue.ready.retainAll(present);
            queue.votes.retainAll(present);
            for (Player p : here) if (!queue.members.contains(p.getUniqueId())) {
                queue.members.add(p.getUniqueId());
                joined(p, levels.get(c), queue);
            }

            // A new queue starts at the full countdown on its first second. After that it loses
            // one per call.
            if (queue.left < 0) queue.left = raid.countdownSeconds;
            else queue.left--;
            // Only the first maxPlayers members, in join order, form the party. Anyone beyond that
            // waits for the next round.
            int available = Math.min(queue.members.size(), raid.maxPlayers);
            // Everyone in the party ready: cut the countdown short.
            if (available > 0
                    && queue.ready.size() >= available
                    && queue.members.subList(0, available).stream().allMatch(queue.ready::contains)
                    && queue.left > 3) queue.left = 3;

            if (queue.left <= 0) {
                String level = levels.get(c);
                // The countdown has run out but the level cannot start. Resetting to
                // waitMoreSeconds keeps the queue and tries again later, instead of firing every
                // second.
                if (!raid.canStart(level)) {
                    // Cannot start yet: hold the queue a while longer.
                    queue.left = raid.waitMoreSeconds;
                    for (UUID u : queue.members) {
                        Player w = Bukkit.getPlayer(u);
                        if (w != null) Raid.say(w, Lang.c(w, "raid.lobby.wait"));
                    }
                    continue;
                }
                List<Player> ready = new ArrayList<>();
                for (UUID u : new ArrayList<>(queue.members.subList(0, available))) {
                    Player p = Bukkit.getPlayer(u);
                    if (p != null) ready.add(p);
                }
                int votes = 0;
                for (Player p : ready) if (queue.votes.contains(p.getUniqueId())) votes++;
                // PvP is decided by the votes of the departing party only.
                boolean pvp = RaidRules.pvp(votes, ready.size());
                // Departing players leave the queue and lose their bar before depart is called.
                for (Player p : ready) {
                    queue.members.remove(p.getUniqueId());
                    queue.ready.remove(p.getUniqueId());
                    queue.votes.remove(p.getUniqueId());
                    hideBar(p);
                }
                // Members left behind get a full new countdown. An empty queue goes back to -1 and
                // is removed next second once nobody stands in the corridor.
                queue.left = queue.members.isEmpty() ? -1 : raid.countdownSeconds;
                raid.depart(level, ready, pvp);
            }
        }
        // Queue bars for players in a queue; everyone else gets the idle bar.
        for (Player p : inside) {
            int c = corridor(p.getX(), p.getZ());
            Queue queue = c >= 0 ? queues.get(c) : null;
            if (queue != null && queue.members.contains(p.getUniqueId())) {
                // The bar counts votes over the same first-party slice used at departure. That way
                // the mode it shows matches what would happen now.
                int party = Math.min(queue.members.size(), raid.maxPlayers);
                int votes = 0;
                for (UUID u : queue.members.subList(0, party))
                    if (queue.votes.contains(u)) votes++;
                boolean pvp = RaidRules.pvp(votes, party);
                net.kyori.adventure.text.Component mode = Lang.c(p,
                        pvp ? "raid.mode.pvp" : "raid.mode.group");
                net.kyori.adventure.text.Component line = Lang.c(p, "raid.lobby.bar",
                        "level", raid.levelName(levels.get(c)), "votes", votes,
                        "present", party,
                        "seconds", Math.max(0, queue.left));
                bar(p, line.append(net.kyori.adventure.text.Component.text("  ")).append(mode),
                        Math.max(0f, Math.min(1f, (float) queue.left
                                / Math.max(1, raid.countdownSeconds))),
                        pvp ? net.kyori.adventure.bossbar.BossBar.Color.RED
                            : net.kyori.adventure.bossbar.BossBar.Color.YELLOW);
            } else {
                bar(p, Lang.c(p, "raid.lobby.bar-idle"), 1f,
                        net.kyori.adventure.bossbar.BossBar.Color.WHITE);
            }
        }
        // Walking out of the waiting room takes the bar with you.
        Iterator<Map.Entry<UUID, net.kyori.adventure.bossbar.BossBar>> it = bars.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, net.kyori.adventure.bossbar.BossBar> e = it.next();
            Player p = Bukkit.getPlayer(e.getKey());
            if (p == null || p.getWorld() != world) {
                if (p != null) p.hideBossBar(e.getValue());
                it.remove();
            }
        }
    }

    /** Greets a player joining a queue, with the ready and PvP buttons. */
    private void joined(Player p, String level, Queue queue) {
        net.kyori.adventure.text.Component ready = Lang.c(p, "raid.lobby.button-ready")
                .color(net.kyori.adventure.text.format.NamedTextColor.GREEN)
                .decorate(net.kyori.adventure.text.format.TextDecoration.BOLD)
                .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/bckr pronto"))
                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                        Lang.c(p, "raid.lobby.hover-ready")));
        net.kyori.adventure.text.Component pvp = Lang.c(p, "raid.lobby.button-pvp")
                .color(net.kyori.adventure.text.format.NamedTextColor.RED)
                .decorate(net.kyori.adventure.text.format.TextDecoration.BOLD)
                .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/bckr pvp"))
                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                        Lang.c(p, "raid.lobby.hover-pvp")));
        Raid.say(p, Lang.c(p, "raid.lobby.joined",
                        "level", raid.levelName(level), "seconds", Math.max(0, queue.left < 0
                        ? raid.countdownSeconds : queue.left)),
                net.kyori.adventure.text.Component.text(" ").append(ready)
                        .append(net.kyori.adventure.text.Component.text("  ")).append(pvp));
    }

    private void bar(Player p, net.kyori.adventure.text.Component name, float progress,
                     net.kyori.adventure.bossbar.BossBar.Color color) {
        net.kyori.adventure.bossbar.BossBar bar = bars.get(p.getUniqueId());
        if (bar == null) {
            bar = net.kyori.adventure.bossbar.BossBar.bossBar(name, progress, color,
                    net.kyori.adventure.bossbar.BossBar.Overlay.PROGRESS);
            bars.put(p.getUniqueId(), bar);
            p.showBossBar(bar);
        } else {
            bar.name(name);
            bar.progress(progress);
            bar.color(color);
        }
    }

    void hideBar(Player p) {
        net.kyori.adventure.bossbar.BossBar bar = bars.remove(p.getUniqueId());
        if (bar != null) p.hideBossBar(bar);
    }

    /** Toggles the player's ready mark in their queue; false if not queued. */
    boolean toggleReady(Player p) {
        Queue queue = queueOf(p);
        if (queue == null) return false;
        // add returns false when the mark is already there, so this toggles it.
        if (!queue.ready.add(p.getUniqueId())) queue.ready.remove(p.getUniqueId());
        Raid.say(p, Lang.c(p, queue.ready.contains(p.getUniqueId())
                ? "raid.lobby.ready-on" : "raid.lobby.ready-off"));
        return true;
    }

    /** Toggles the player's PvP vote in their queue; false if not queued. */
    boolean toggleVote(Player p) {
        Queue queue = queueOf(p);
        if (queue == null) return false;
        if (!queue.votes.add(p.getUniqueId())) queue.votes.remove(p.getUniqueId());
        Raid.say(p, Lang.c(p, queue.votes.contains(p.getUniqueId())
                ? "raid.lobby.vote-on" : "raid.lobby.vote-off"));
        return true;
    }

    /** Cuts a level's queue countdown to at most three seconds. */
    boolean hurry(String level) {
        // The queue index is the level's position in openLevels, the same order the corridor signs
        // use.
        int corridor = raid.openLevels().indexOf(level);
        Queue queue = corridor < 0 ? null : queues.get(corridor);
        if (queue == null) return false;
        // min keeps a countdown that is already under three seconds.
        queue.left = Math.min(queue.left, 3);
        return true;
    }

    private Queue queueOf(Player p) {
        // Only a member standing in their own corridor has a queue. Someone who stepped out gets
        // null even before the next second runs.
        if (!in(p)) return null;
        int c = corridor(p.getX(), p.getZ());
        Queue queue = c >= 0 ? queues.get(c) : null;
        return queue != null && queue.members.contains(p.getUniqueId()) ? queue : null;
    }

    String describe() {
        StringBuilder out = new StringBuilder();
        List<String> levels = raid.openLevels();
        for (Map.Entry<Integer, Queue> e : queues.entrySet())
            out.append(e.getKey() < levels.size() ? levels.get(e.getKey()) : "?")
                    .append(": ").append(e.getValue().members.size())
                    .append(" in queue, ").append(e.getValue().left).append(" s  ");
        // Shows "-" when no queue exists.
        return out.length() == 0 ? "-" : out.toString().trim();
    }
}
