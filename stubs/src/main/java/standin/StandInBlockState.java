// Stand-in for the Paper server API: block states: a block's data, and for tile blocks their tile data, at one moment.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Container;
import org.bukkit.block.Lectern;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ChiseledBookshelfInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * A snapshot state holds copies (block data, persistent data, sign text) that update() writes back; a state taken
 * without a snapshot edits the tile data in place. Inventories are always the block's own.
 */
class StandInBlockState implements BlockState {

    /** Tile data by world and block key, kept while the block keeps its material. */
    private static final Map<World, Map<Long, Tile>> TILES = new WeakHashMap<>();

    final StandInBlock block;
    final StandInBlockData data;

    StandInBlockState(StandInBlock block, StandInBlockData data) {
        this.block = block;
        this.data = data;
    }

    static BlockState of(StandInBlock block, boolean snapshot) {
        StandInBlockData data = block.data().clone();
        Kind kind = Kind.of(data.material);
        if (kind == null) {
            return new StandInBlockState(block, data);
        }
        Tile tile = tile(block, data.material);
        return switch (kind) {
            case SIGN -> new SignState(block, data, tile, snapshot);
            case CHEST -> new ChestState(block, data, tile, snapshot);
            case CONTAINER -> new ContainerState(block, data, tile, snapshot);
            case LECTERN -> new LecternState(block, data, tile, snapshot);
            case SHELF -> new ShelfState(block, data, tile, snapshot);
            case TILE -> new Tiled(block, data, tile, snapshot);
        };
    }

    private static Tile tile(StandInBlock block, Material material) {
        synchronized (TILES) {
            Map<Long, Tile> tiles = TILES.computeIfAbsent(block.getWorld(), w -> new HashMap<>());
            Tile tile = tiles.get(block.getBlockKey());
            if (tile == null || tile.material != material) {
                tile = new Tile(block, material);
                tiles.put(block.getBlockKey(), tile);
            }
            return tile;
        }
    }

    /** The block no longer is what its tile data was for. */
    static void forget(StandInBlock block) {
        synchronized (TILES) {
            Map<Long, Tile> tiles = TILES.get(block.getWorld());
            if (tiles != null) {
                tiles.remove(block.getBlockKey());
            }
        }
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != data.material && !force) {
            return false;
        }
        block.setBlockData(data, applyPhysics);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + block + ", " + data + "}";
    }

    /** The kinds of blocks with tile data. */
    enum Kind {
        SIGN, CHEST, CONTAINER, LECTERN, SHELF, TILE;

        static Kind of(Material m) {
            String n = m.name();
            if (n.endsWith("_SIGN")) {
                return SIGN;
            }
            if (m == Material.CHEST || m == Material.TRAPPED_CHEST || n.endsWith("COPPER_CHEST")) {
                return CHEST;
            }
            if (m == Material.BARREL || n.endsWith("SHULKER_BOX") || m == Material.HOPPER || m == Material.DISPENSER
                    || m == Material.DROPPER) {
                return CONTAINER;
            }
            if (m == Material.LECTERN) {
                return LECTERN;
            }
            if (m == Material.CHISELED_BOOKSHELF) {
                return SHELF;
            }
            // Furnaces, smokers, blast furnaces, brewing stands and crafters fall here, so their
            // states are plain tile states whose getInventory gives null, unlike Paper, where each
            // state is a Container with its own inventory.
            if (m == Material.JUKEBOX || n.endsWith("COMMAND_BLOCK") || m == Material.ENDER_CHEST || n.endsWith("_BED")
                    || m == Material.BEACON || m == Material.BELL || m == Material.SPAWNER || n.endsWith("FURNACE")
                    || m == Material.SMOKER || n.endsWith("_HEAD") || n.endsWith("_SKULL") || n.endsWith("CAMPFIRE")
                    || n.endsWith("_BANNER") || m == Material.ENCHANTING_TABLE || m == Material.BREWING_STAND
                    || m == Material.BEEHIVE || m == Material.BEE_NEST || m == Material.DECORATED_POT
                    || m == Material.CRAFTER || m == Material.VAULT || m == Material.TRIAL_SPAWNER) {
                return TILE;
            }
            return null;
        }
    }

    /** The tile data of one block. */
    static final class Tile {
        final Material material;
        final StandInDataContainer data = new StandInDataContainer();
        final Inventory inventory;
        final Component[][] lines = new Component[2][4];
        final DyeColor[] colors = {DyeColor.BLACK, DyeColor.BLACK};
        final boolean[] glowing = new boolean[2];
        boolean waxed;
        Component name;

        Tile(StandInBlock block, Material material) {
            this.material = material;
            for (Component[] side : lines) {
                java.util.Arrays.fill(side, Component.empty());
            }
            String n = material.name();
            inventory = switch (Kind.of(material)) {
                case CHEST -> new TileInventory(block, 27, InventoryType.CHEST);
                case CONTAINER -> material == Material.HOPPER ? new TileInventory(block, 5, InventoryType.HOPPER)
                        : material == Material.DISPENSER ? new TileInventory(block, 9, InventoryType.DISPENSER)
                        : material == Material.DROPPER ? new TileInventory(block, 9, InventoryType.DROPPER)
                        : new TileInventory(block, 27, n.endsWith("SHULKER_BOX") ? InventoryType.SHULKER_BOX
                        : InventoryType.BARREL);
                case LECTERN -> new TileInventory(block, 1, InventoryType.LECTERN);
                case SHELF -> new ShelfInventory(block);
                default -> null;
            };
        }
    }

    /** A block's inventory: its holder is the block's state. */
    static class TileInventory extends StandInInventory {
        private final StandInBlock block;

        TileInventory(StandInBlock block, int size, InventoryType type) {
            super(null, size, type);
            this.block = block;
        }

        @Override
        public InventoryHolder getHolder(boolean useSnapshot) {
            return block.getState(useSnapshot) instanceof InventoryHolder h ? h : null;
        }

        @Override
        public Location getLocation() {
            return block.getLocation();
        }
    }

    static final class ShelfInventory extends TileInventory implements ChiseledBookshelfInventory {
        ShelfInventory(StandInBlock block) {
            super(block, 6, InventoryType.CHISELED_BOOKSHELF);
        }
    }

    /** A tile state: persistent data (a copy in a snapshot) and, in subclasses, more tile data. */
    static class Tiled extends StandInBlockState implements TileState {
        final Tile tile;
        final StandInDataContainer pdc;

        Tiled(StandInBlock block, StandInBlockData data, Tile tile, boolean snapshot) {
            super(block, data);
            this.tile = tile;
            this.pdc = snapshot ? tile.data.copy() : tile.data;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return pdc;
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) {
                return false;
            }
            Tile now = tile(block, data.material);
            if (now.data != pdc) {
                now.data.setAll(pdc);
            }
            writeBack(now);
            return true;
        }

        /** Copies the snapshot's other tile data into the block's. */
        void writeBack(Tile now) {
        }

        public Inventory getInventory() {
            return tile.inventory;
        }
    }

    static class ContainerState extends Tiled implements Container {
        ContainerState(StandInBlock block, StandInBlockData data, Tile tile, boolean snapshot) {
            super(block, data, tile, snapshot);
        }

        @Override
        public void customName(Component customName) {
            // The name goes into the block's tile data at once, even in a snapshot, and update()
            // doesn't carry it; in Paper a snapshot's name reaches the block only on update().
            tile.name = customName;
        }
    }

    static final class ChestState extends ContainerState implements Chest {
        ChestState(StandInBlock block, StandInBlockData data, Tile tile, boolean snapshot) {
            super(block, data, tile, snapshot);
        }

        /**
         * Both this and getInventory give the one 27-slot inventory even when a neighbouring chest
         * joins it, unlike Paper, where getInventory of a double chest covers both halves.
         */
        @Override
        public Inventory getBlockInventory() {
            return tile.inventory;
        }
    }

    static final class LecternState extends Tiled implements Lectern {
        LecternState(StandInBlock block, StandInBlockData data, Tile tile, boolean snapshot) {
            super(block, data, tile, snapshot);
        }
    }

    static final class ShelfState extends Tiled implements ChiseledBookshelf {
        ShelfState(StandInBlock block, StandInBlockData data, Tile tile, boolean snapshot) {
            super(block, data, tile, snapshot);
        }

        @Override
        public ChiseledBookshelfInventory getInventory() {
            return (ChiseledBookshelfInventory) tile.inventory;
        }

        /** Top row 0-2, bottom row 3-5, left to right as seen from the front (column edges at 6 and 11 pixels). */
        @Override
        public int getSlot(Vector position) {
            BlockFace facing = data.getFacing();
            double across = switch (facing) {
                case NORTH -> 1 - position.getX();
                case SOUTH -> position.getX();
                case EAST -> 1 - position.getZ();
                default -> position.getZ();
            };
            int column = across < 6 / 16.0 ? 0 : across < 11 / 16.0 ? 1 : 2;
            return (position.getY() >= 0.5 ? 0 : 3) + column;
        }
    }

    static final class SignState extends Tiled implements Sign {
        private final Component[][] lines;
        private final DyeColor[] colors;
        private final boolean[] glowing;
        private boolean waxed;

        SignState(StandInBlock block, StandInBlockData data, Tile tile, boolean snapshot) {
            super(block, data, tile, snapshot);
            if (snapshot) {
                lines = new Component[][]{tile.lines[0].clone(), tile.lines[1].clone()};
                colors = tile.colors.clone();
                glowing = tile.glowing.clone();
            } else {
                lines = tile.lines;
                colors = tile.colors;
                glowing = tile.glowing;
            }
            waxed = tile.waxed;
        }

        @Override
        public SignSide getSide(Side side) {
            int i = side.ordinal();
            return new SignSide() {
                @Override
                public void line(int index, Component line) {
                    lines[i][index] = line == null ? Component.empty() : line;
                }

                @Override
                public void setGlowingText(boolean glow) {
                    glowing[i] = glow;
                }

                @Override
                public void setColor(DyeColor color) {
                    colors[i] = color;
                }
            };
        }

        @Override
        public void setWaxed(boolean waxed) {
            this.waxed = waxed;
            if (lines == tile.lines) {
                tile.waxed = waxed;
            }
        }

        @Override
        public void setColor(DyeColor color) {
            colors[0] = color;
        }

        @Override
        void writeBack(Tile now) {
            for (int s = 0; s < 2; s++) {
                System.arraycopy(lines[s], 0, now.lines[s], 0, 4);
            }
            System.arraycopy(colors, 0, now.colors, 0, 2);
            System.arraycopy(glowing, 0, now.glowing, 0, 2);
            now.waxed = waxed;
        }
    }
}
