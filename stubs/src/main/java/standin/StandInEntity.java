// Stand-in for the Paper server API: an entity: position, motion, data container, flags; and the plain
// non-living entities (falling block, dropped item, primed TNT, minecart).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.util.TriState;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {

    private final UUID uuid;
    private final String kind;
    private final PersistentDataContainer data;
    private final Set<String> tags = new HashSet<>();
    protected Location location;
    protected Vector velocity = new Vector();
    protected boolean dead;
    boolean glowing;
    protected boolean gravity = true;
    protected boolean invulnerable;
    private Component customName;
    private boolean visibleByDefault = true;
    private TriState visualFire = TriState.NOT_SET;

    protected StandInEntity(String kind, Location location, UUID uuid, PersistentDataContainer data) {
        this.kind = kind;
        this.location = location.clone();
        this.uuid = uuid;
        this.data = data;
    }

    StandInEntity(String kind, Location location) {
        this(kind, location, UUID.randomUUID(), new StandInDataContainer());
    }

    /** One tick: motion; the kinds below add their own work. */
    protected void tick() {
        move(0.04, 0.98);
    }

    /**
     * Moves by the velocity, stopping at cells that are not passable; with gravity the velocity falls by
     * {@code fall} a tick. Returns true when it stands on the ground afterwards.
     */
    protected boolean move(double fall, double drag) {
        World w = getWorld();
        boolean ground = isOnGround();
        if (velocity.lengthSquared() < 1e-8 && (ground || !gravity)) {
            return ground;
        }
        if (gravity && !ground) {
            velocity.setY(velocity.getY() - fall);
        }
        double x = location.getX() + velocity.getX();
        double z = location.getZ() + velocity.getZ();
        double y = location.getY() + velocity.getY();
        // Collisions test single cells at the entity's position, not its bounding box as the game
        // does.
        if (!passable(w, x, location.getY(), location.getZ())) {
            x = location.getX();
            velocity = new Vector(0, velocity.getY(), velocity.getZ());
        }
        if (!passable(w, x, location.getY(), z)) {
            z = location.getZ();
            velocity = new Vector(velocity.getX(), velocity.getY(), 0);
        }
        if (velocity.getY() < 0 && !passable(w, x, y, z)) {
            y = Math.floor(y) + 1;
            velocity.setY(0);
            ground = true;
        } else if (velocity.getY() > 0 && !passable(w, x, y + 0.9, z)) {
            y = location.getY();
            velocity.setY(0);
        } else {
            ground = velocity.getY() == 0 && ground;
        }
        location = new Location(w, x, y, z, location.getYaw(), location.getPitch());
        velocity.multiply(drag);
        if (ground) {
            velocity = new Vector(velocity.getX() * 0.6, velocity.getY(), velocity.getZ() * 0.6);
        }
        return ground;
    }

    static boolean passable(World w, double x, double y, double z) {
        return w.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).isPassable();
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return customName == null ? kind : StandInServer.plain(LegacyComponentSerializer.legacySection().serialize(customName));
    }

    @Override
    public void customName(Component customName) {
        this.customName = customName;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public double getX() {
        return location.getX();
    }

    @Override
    public double getY() {
        return location.getY();
    }

    @Override
    public double getZ() {
        return location.getZ();
    }

    @Override
    public float getYaw() {
        return location.getYaw();
    }

    @Override
    public float getPitch() {
        return location.getPitch();
    }

    @Override
    public BlockFace getFacing() {
        return switch (Math.floorMod(Math.round(location.getYaw() / 90f), 4)) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (dead) {
            return false;
        }
        to.getWorld().getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        location = to.clone();
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : Entities.in(getWorld())) {
            // Distances between positions are compared, so an entity whose box reaches into the
            // range but whose position lies outside it is left out, unlike Paper, which tests
            // bounding boxes.
            if (e != this && Math.abs(e.getX() - getX()) <= x && Math.abs(e.getY() - getY()) <= y
                    && Math.abs(e.getZ() - getZ()) <= z) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public List<Entity> getPassengers() {
        // Riding isn't modelled: no passengers, no vehicle, and leaving a vehicle always fails,
        // unlike Paper.
        return new ArrayList<>();
    }

    @Override
    public Entity getVehicle() {
        return null;
    }

    @Override
    public boolean leaveVehicle() {
        return false;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead && Entities.live(this);
    }

    @Override
    public boolean isInWater() {
        // Only a water block counts, so a waterlogged block does not, unlike Paper, which goes by
        // the fluid.
        return getWorld().getType(location.getBlockX(), location.getBlockY(), location.getBlockZ()) == Material.WATER;
    }

    @Override
    public boolean isOnGround() {
        double y = location.getY();
        return y - Math.floor(y) < 0.05 && !passable(getWorld(), location.getX(), y - 0.05, location.getZ());
    }

    @Override
    public boolean isSneaking() {
        return false;
    }

    @Override
    public void remove() {
        dead = true;
        Entities.remove(this);
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    /**
     * This setter, setPersistent, setSilent and setPose have empty bodies and ignore their
     * arguments, unlike Paper, which keeps them on the entity.
     */
    @Override
    public void setCustomNameVisible(boolean flag) {
    }

    @Override
    public void setGlowing(boolean flag) {
        glowing = flag;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public void setPersistent(boolean persistent) {
    }

    @Override
    public void setSilent(boolean flag) {
    }

    @Override
    public void setPose(Pose pose) {
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    @Override
    public TriState getVisualFire() {
        return visualFire;
    }

    @Override
    public void setVisualFire(TriState fire) {
        visualFire = fire;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s(%.1f, %.1f, %.1f)", getName(), getX(), getY(), getZ());
    }

    /** A falling block: falls each tick; on the ground it becomes its block (EntityChangeBlockEvent first). */
    static final class Falling extends StandInEntity implements FallingBlock {

        private BlockData block = Material.SAND.createBlockData();
        private boolean dropItem = true;
        private boolean hurtEntities;
        private float damagePerBlock;
        private int maxDamage = 40;
        private double highest;

        Falling(Location at) {
            super("Falling Block", at);
            highest = at.getY();
        }

        @Override
        protected void tick() {
            if (!move(0.04, 0.98)) {
                return;
            }
            Block cell = getLocation().getBlock();
            double fell = highest - getY();
            if (hurtEntities && fell > 1) {
                double damage = Math.min(maxDamage, Math.ceil(fell - 1) * damagePerBlock);
                for (Entity e : Entities.in(getWorld())) {
                    if (e instanceof StandInLivingEntity living && Math.abs(e.getX() - getX()) < 0.8
                            && Math.abs(e.getZ() - getZ()) < 0.8 && e.getY() <= getY() + 1 && e.getY() + 1.8 > getY()) {
                        living.hurt(damage, this, DamageCause.FALLING_BLOCK);
                    }
                }
            }
            // The block is placed only into air or water; any other cell, even a plant the game
            // would replace, makes it drop as an item or vanish.
            if (cell.getType().isAir() || cell.getType() == Material.WATER) {
                EntityChangeBlockEvent event = new EntityChangeBlockEvent(this, cell, block);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    cell.setBlockData(event.getBlockData(), true);
                }
            } else if (dropItem && block.getMaterial().isItem()) {
                getWorld().dropItemNaturally(getLocation(), new ItemStack(block.getMaterial()));
            }
            remove();
        }

        @Override
        public BlockData getBlockData() {
            return block.clone();
        }

        @Override
        public void setBlockData(BlockData blockData) {
            block = blockData.clone();
        }

        @Override
        public void setDropItem(boolean drop) {
            dropItem = drop;
        }

        @Override
        public void setCancelDrop(boolean cancelDrop) {
            // A false argument is ignored, so dropping stays off once cancelled; Paper keeps the
            // flag as given.
            if (cancelDrop) {
                dropItem = false;
            }
        }

        @Override
        public void setHurtEntities(boolean hurtEntities) {
            this.hurtEntities = hurtEntities;
        }

        @Override
        public void setDamagePerBlock(float damage) {
            damagePerBlock = damage;
        }

        @Override
        public void setMaxDamage(int damage) {
            maxDamage = damage;
        }
    }

    /** A dropped item stack: lies for 5 minutes unless unlimited; players within a block pick it up. */
    static final class Dropped extends StandInEntity implements Item {

        private ItemStack stack = new ItemStack(Material.STONE);
        private boolean unlimited;
        private int age;

        Dropped(Location at) {
            super("Item", at);
        }

        @Override
        protected void tick() {
            move(0.04, 0.98);
            age++;
            if (!unlimited && age >= 6000) {
                remove();
                return;
            }
            if (age < 10) {
                return;
            }
            for (Player p : getWorld().getPlayers()) {
                if (p.isDead() || p.getGameMode() == GameMode.SPECTATOR || p.getLocation().distanceSquared(getLocation()) > 1.5) {
                    continue;
                }
                int before = stack.getAmount();
                ItemStack left = p.getInventory().addItem(stack.clone()).get(0);
                int taken = before - (left == null ? 0 : left.getAmount());
                if (taken > 0) {
                    ((CraftPlayer) p).show("pickup", taken + " " + stack.getType().getKey());
                    p.playSound(getLocation(), Sound.ENTITY_ITEM_PICKUP, SoundCategory.PLAYERS, 0.2f, 1f);
                }
                if (left == null) {
                    remove();
                    return;
                }
                stack = left;
            }
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        public void setItemStack(ItemStack stack) {
            this.stack = stack.clone();
        }

        /**
         * The argument is ignored; this stub has no mobs that pick up items.
         */
        @Override
        public void setCanMobPickup(boolean canMobPickup) {
        }

        @Override
        public void setUnlimitedLifetime(boolean unlimited) {
            this.unlimited = unlimited;
        }
    }

    /** Primed TNT: after its fuse it explodes with power 4 (EntityExplodeEvent, then blocks break). */
    static final class Tnt extends StandInEntity implements TNTPrimed {

        private static final float POWER = 4f;
        private Entity source;
        private int fuse = 80;

        Tnt(Location at) {
            super("Primed TNT", at);
        }

        @Override
        protected void tick() {
            move(0.04, 0.98);
            if (--fuse > 0) {
                return;
            }
            remove();
            World w = getWorld();
            Location at = getLocation();
            List<Block> blocks = new ArrayList<>();
            // Blocks come from a fixed sphere of radius 3 with a short list of exceptions, with no
            // rays or blast resistance as in the game; only living entities are hurt, with no
            // knockback and no check for cover.
            int r = (int) Math.ceil(POWER * 0.75);
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (dx * dx + dy * dy + dz * dz > POWER * 0.75 * POWER * 0.75) {
                            continue;
                        }
                        Block b = w.getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                        Material m = b.getType();
                        if (!m.isAir() && m != Material.WATER && m != Material.BEDROCK && m != Material.BARRIER
                                && m != Material.OBSIDIAN && m != Material.COMMAND_BLOCK) {
                            blocks.add(b);
                        }
                    }
                }
            }
            EntityExplodeEvent event = new EntityExplodeEvent(this, at, blocks, 1f / POWER);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            w.playSound(at, Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.BLOCKS, 4f, 0.7f);
            for (Block b : event.blockList()) {
                Material m = b.getType();
                b.setBlockData(Material.AIR.createBlockData(), true);
                if (m.isItem() && Math.random() < event.getYield()) {
                    w.dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(m));
                }
            }
            for (Entity e : Entities.in(w)) {
                double d = e.getLocation().distance(at);
                if (e instanceof StandInLivingEntity living && d < 2 * POWER) {
                    double impact = 1 - d / (2 * POWER);
                    living.hurt((impact * impact + impact) / 2 * 7 * 2 * POWER + 1, this, DamageCause.ENTITY_EXPLOSION);
                }
            }
        }

        @Override
        public Entity getSource() {
            return source;
        }

        @Override
        public void setSource(Entity source) {
            this.source = source;
        }
    }

    /** A minecart: rolls by its velocity. */
    static final class Cart extends StandInEntity implements Minecart {

        Cart(Location at) {
            super("Minecart", at);
        }

        @Override
        protected void tick() {
            // Free motion with stronger drag; rails don't steer it, unlike the game.
            move(0.04, 0.95);
        }
    }
}
