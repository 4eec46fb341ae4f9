// Stand-in for the Paper server API: a block: a view of one cell of a world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        setBlockData(StandInBlockData.of(type), applyPhysics);
    }

    /** The data held now (shared: not to be changed). */
    StandInBlockData data() {
        return world.data(x, y, z);
    }

    @Override
    public BlockData getBlockData() {
        return data().clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    /** A new material drops the old block's tile data (inventory, sign text, persistent data). */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        Material before = getType();
        world.set(x, y, z, data);
        if (before != data.getMaterial()) {
            StandInBlockState.forget(this);
        }
    }

    @Override
    public BlockState getState() {
        return getState(true);
    }

    @Override
    public BlockState getState(boolean useSnapshot) {
        return StandInBlockState.of(this, useSnapshot);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return new StandInBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    @Override
    public byte getLightLevel() {
        return (byte) Math.max(getLightFromBlocks(), getLightFromSky());
    }

    /** 15 under the open sky, 0 under any opaque block. */
    @Override
    public byte getLightFromSky() {
        // Minecraft spreads sky light sideways and dims it by a step per block, so a covered cell
        // can hold 1 to 14. Here the value is only ever 15 or 0.
        StandInChunk chunk = world.chunk(x >> 4, z >> 4);
        for (int yy = y + 1; yy <= chunk.top(); yy++) {
            if (chunk.get(x & 15, yy, z & 15).material.isOccluding()) {
                return 0;
            }
        }
        return 15;
    }

    @Override
    public byte getLightFromBlocks() {
        return (byte) world.blockLight(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Block " + world.getName() + " " + x + " " + y + " " + z + " " + getType();
    }
}
