// Stand-in for the Paper server API: a mob: a pathfinder that finds its way around walls breadth-first (or walks
// straight toward its goal when there is none), a target it chases and hits while it keeps its goals; and the
// zombie, skeleton, spider and bat.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Bat;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.inventory.ItemStack;

class StandInMobEntity extends StandInLivingEntity implements Mob {

    private static final double REACH = 1.8;
    /** The most cells one search looks at. */
    private static final int MAX_CELLS = 16000;

    /** False once MobGoals.removeAllGoals ran: the mob then only moves when told to. */
    boolean goals = true;
    private final Walker pathfinder = new Walker();
    private LivingEntity target;
    private int cooldown;
    private int age;

    StandInMobEntity(String kind, Location at, double eyeHeight, Object... values) {
        super(kind, at, eyeHeight, values);
    }

    @Override
    protected void tick() {
        tickEffects();
        if (!ai) {
            return;
        }
        age++;
        if (goals) {
            chase();
        }
        pathfinder.step();
        move(0.08, 0.98);
    }

    /** Vanilla-like goals: find the nearest player in reach of sight, walk to it, hit it. */
    private void chase() {
        AttributeInstance attack = getAttribute(Attribute.ATTACK_DAMAGE);
        double range = getAttribute(Attribute.FOLLOW_RANGE).getValue();
        if (target != null && (!target.isValid() || target.isDead() || target.getWorld() != getWorld()
                || target.getLocation().distance(getLocation()) > range || untouchable(target))) {
            target = null;
            pathfinder.stopPathfinding();
        }
        if (target == null && attack != null && age % 20 == 0) {
            Player nearest = null;
            for (Player p : getWorld().getPlayers()) {
                double d = p.getLocation().distance(getLocation());
                if (!p.isDead() && !untouchable(p) && d <= range && hasLineOfSight(p)
                        && (nearest == null || d < nearest.getLocation().distance(getLocation()))) {
                    nearest = p;
                }
            }
            if (nearest != null) {
                setTarget(nearest);
            }
        }
        if (target == null) {
            return;
        }
        double d = target.getLocation().distance(getLocation());
        if (d <= REACH) {
            pathfinder.stopPathfinding();
        } else if (age % 10 == 0 || !pathfinder.hasPath()) {
            pathfinder.moveTo(target.getLocation(), 1.0);
        }
        lookAt(target.getEyeLocation());
        if (--cooldown <= 0 && attack != null && d <= REACH) {
            cooldown = 20;
            ((StandInLivingEntity) target).hurt(attack.getValue(), this, DamageCause.ENTITY_ATTACK);
        }
    }

    private static boolean untouchable(LivingEntity e) {
        return e instanceof Player p && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR);
    }

    @Override
    protected EntityDeathEvent deathEvent(List<ItemStack> drops) {
        drops.addAll(((StandInEntityEquipment) getEquipment()).drops());
        return super.deathEvent(drops);
    }

    @Override
    public Pathfinder getPathfinder() {
        return pathfinder;
    }

    @Override
    public LivingEntity getTarget() {
        return target;
    }

    @Override
    public void setTarget(LivingEntity target) {
        EntityTargetEvent event = new EntityTargetEvent(this, target);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            this.target = event.getTarget() instanceof LivingEntity l ? l : null;
        }
    }

    /**
     * Ignored here, unlike the server, where the aggressive flag switches on the mob's attack pose
     * (for a zombie, raised arms).
     */
    @Override
    public void setAggressive(boolean aggressive) {
    }

    @Override
    public void lookAt(Location at) {
        Location eye = getEyeLocation();
        double dx = at.getX() - eye.getX();
        double dy = at.getY() - eye.getY();
        double dz = at.getZ() - eye.getZ();
        setRotation((float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** A block cell of a search. */
    private record Cell(int x, int y, int z) {
    }

    /**
     * The way around walls, breadth-first over standable cells within the follow range; where none is found, the
     * straight walk toward the goal: points every half block while feet and head cells let it pass.
     */
    private final class Walker implements Pathfinder {

        private List<Location> path;
        private double speed;

        @Override
        public PathResult findPath(Location to) {
            World w = getWorld();
            if (to.getWorld() != w) {
                return null;
            }
            List<Location> points = search(w, to);
            if (points != null) {
                return new Result(points, points.isEmpty() ? getLocation() : points.get(points.size() - 1));
            }
            points = new ArrayList<>();
            double x0 = getX();
            double z0 = getZ();
            int y = (int) Math.floor(getY() + 0.05);
            double dx = to.getX() - x0;
            double dz = to.getZ() - z0;
            int n = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 0.5);
            for (int i = 1; i <= n; i++) {
                double x = x0 + dx * i / n;
                double z = z0 + dz * i / n;
                int bx = (int) Math.floor(x);
                int bz = (int) Math.floor(z);
                if (!open(w, bx, y, bz)) {
                    if (!open(w, bx, y + 1, bz)) {
                        break;
                    }
                    y++;
                } else {
                    int drop = 0;
                    while (drop <= 3 && w.getBlockAt(bx, y - 1, bz).isPassable()) {
                        y--;
                        drop++;
                    }
                    if (drop > 3) {
                        break;
                    }
                }
                points.add(new Location(w, x, y, z));
            }
            Location end = points.isEmpty() ? getLocation() : points.get(points.size() - 1);
            return new Result(points, end);
        }

        /**
         * Breadth-first from the mob's cell: the goal's cell when one can stand there, else a cell beside it from
         * which it is in reach; null when no way is found within the follow range and the bound.
         */
        private List<Location> search(World w, Location to) {
            Cell start = new Cell(getLocation().getBlockX(), (int) Math.floor(getY() + 0.05), getLocation().getBlockZ());
            Cell goal = new Cell(to.getBlockX(), to.getBlockY(), to.getBlockZ());
            boolean exact = stand(w, goal.x, goal.y, goal.z);
            double range = getAttribute(Attribute.FOLLOW_RANGE).getValue();
            Map<Cell, Cell> from = new HashMap<>();
            ArrayDeque<Cell> queue = new ArrayDeque<>();
            from.put(start, start);
            queue.add(start);
            while (!queue.isEmpty() && from.size() < MAX_CELLS) {
                Cell c = queue.poll();
                if (exact ? c.equals(goal) : Math.abs(c.x - goal.x) + Math.abs(c.z - goal.z) <= 1
                        && goal.y - c.y >= -1 && goal.y - c.y <= 2) {
                    LinkedList<Location> points = new LinkedList<>();
                    for (Cell at = c; !at.equals(start); at = from.get(at)) {
                        points.addFirst(new Location(w, at.x + 0.5, at.y, at.z + 0.5));
                    }
                    if (exact && !points.isEmpty()) {
                        points.set(points.size() - 1, to.clone());
                    }
                    return points;
                }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        Cell n = dx == 0 && dz == 0 ? null : next(w, c, dx, dz);
                        if (n != null && !from.containsKey(n) && Math.hypot(n.x - start.x, n.z - start.z) <= range) {
                            from.put(n, c);
                            queue.add(n);
                        }
                    }
                }
            }
            return null;
        }

        /** The cell one step away: level, or a block up or down; a diagonal only level and with both sides open. */
        private Cell next(World w, Cell c, int dx, int dz) {
            int x = c.x + dx;
            int z = c.z + dz;
            if (dx != 0 && dz != 0) {
                return stand(w, x, c.y, z) && open(w, x, c.y, c.z) && open(w, c.x, c.y, z) ? new Cell(x, c.y, z) : null;
            }
            for (int dy : new int[]{0, 1, -1}) {
                int head = Math.max(c.y, c.y + dy) + 1;
                if (stand(w, x, c.y + dy, z) && w.getBlockAt(x, head, z).isPassable()
                        && w.getBlockAt(c.x, head, c.z).isPassable()) {
                    return new Cell(x, c.y + dy, z);
                }
            }
            return null;
        }

        /** Feet and head cells free, something solid below. */
        private boolean stand(World w, int x, int y, int z) {
            return open(w, x, y, z) && !w.getBlockAt(x, y - 1, z).isPassable();
        }

        private boolean open(World w, int x, int y, int z) {
            return w.getBlockAt(x, y, z).isPassable() && w.getBlockAt(x, y + 1, z).isPassable();
        }

        @Override
        public boolean moveTo(Location loc, double speed) {
            PathResult result = findPath(loc);
            return result != null && moveTo(result, speed);
        }

        @Override
        public boolean moveTo(PathResult result, double speed) {
            List<Location> points = ((Result) result).points;
            path = points.isEmpty() ? null : new ArrayList<>(points);
            this.speed = speed;
            return path != null;
        }

        @Override
        public boolean hasPath() {
            return path != null && !path.isEmpty();
        }

        @Override
        public void stopPathfinding() {
            path = null;
        }

        /** One tick of walking: movement speed times the path's speed, in blocks. */
        void step() {
            if (!hasPath()) {
                return;
            }
            double left = getAttribute(Attribute.MOVEMENT_SPEED).getValue() * speed;
            while (left > 0 && hasPath()) {
                Location next = path.get(0);
                if (!open(getWorld(), next.getBlockX(), next.getBlockY(), next.getBlockZ())) {
                    path = null;
                    return;
                }
                double dx = next.getX() - getX();
                double dz = next.getZ() - getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                float yaw = d > 1e-6 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : getYaw();
                if (d <= left) {
                    location = new Location(getWorld(), next.getX(), next.getY(), next.getZ(), yaw, getPitch());
                    path.remove(0);
                    left -= d;
                } else {
                    location = new Location(getWorld(), getX() + dx * left / d, next.getY(), getZ() + dz * left / d,
                            yaw, getPitch());
                    left = 0;
                }
            }
        }
    }

    private record Result(List<Location> points, Location end) implements Pathfinder.PathResult {

        @Override
        public Location getFinalPoint() {
            return end.clone();
        }
    }

    static final class ZombieMob extends StandInMobEntity implements Zombie {

        private int conversionTime = -1;

        ZombieMob(Location at) {
            super("Zombie", at, 1.74, Attribute.MAX_HEALTH, 20, Attribute.MOVEMENT_SPEED, 0.23,
                    Attribute.ATTACK_DAMAGE, 3, Attribute.FOLLOW_RANGE, 35, Attribute.KNOCKBACK_RESISTANCE, 0);
        }

        @Override
        public void setAdult() {
        }

        @Override
        public boolean isConverting() {
            // Unlike the server, the conversion time is only stored and never counts down, so once
            // set to zero or more the zombie reports converting forever and never turns into a
            // drowned.
            return conversionTime > -1;
        }

        @Override
        public void setConversionTime(int time) {
            conversionTime = time;
        }

        @Override
        public void setShouldBurnInDay(boolean flag) {
        }
    }

    static final class SkeletonMob extends StandInMobEntity implements Skeleton {

        SkeletonMob(Location at) {
            super("Skeleton", at, 1.74, Attribute.MAX_HEALTH, 20, Attribute.MOVEMENT_SPEED, 0.25,
                    Attribute.ATTACK_DAMAGE, 2, Attribute.FOLLOW_RANGE, 16, Attribute.KNOCKBACK_RESISTANCE, 0);
        }

        /**
         * Ignored here, unlike the server, where the flag decides whether the skeleton burns in
         * sunlight.
         */
        @Override
        public void setShouldBurnInDay(boolean flag) {
        }
    }

    static final class SpiderMob extends StandInMobEntity implements Spider {

        SpiderMob(Location at) {
            super("Spider", at, 0.65, Attribute.MAX_HEALTH, 16, Attribute.MOVEMENT_SPEED, 0.3,
                    Attribute.ATTACK_DAMAGE, 2, Attribute.FOLLOW_RANGE, 16, Attribute.KNOCKBACK_RESISTANCE, 0);
        }
    }

    /** A bat flies: no gravity, and no goals to chase anything. */
    static final class BatMob extends StandInMobEntity implements Bat {

        BatMob(Location at) {
            super("Bat", at, 0.45, Attribute.MAX_HEALTH, 6, Attribute.MOVEMENT_SPEED, 0.1,
                    Attribute.FOLLOW_RANGE, 16, Attribute.KNOCKBACK_RESISTANCE, 0);
            gravity = false;
        }

        /**
         * Ignored here, unlike the server, where this makes the bat hang asleep or fly awake.
         */
        @Override
        public void setAwake(boolean state) {
        }
    }
}
