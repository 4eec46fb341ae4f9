// Stand-in for the Paper server API: the live entities of every world, their making and their tick.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Bat;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Spider;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;

public final class Entities {

    private static final Map<UUID, Entity> LIVE = new LinkedHashMap<>();
    private static final MobGoals GOALS = new MobGoals() {
        @Override
        public <T extends org.bukkit.entity.Mob> void removeAllGoals(T mob) {
            ((StandInMobEntity) mob).goals = false;
        }
    };

    private Entities() {
    }

    /** Makes the entity for {@code type} at {@code loc} and adds it to the live ones. */
    public static <T extends Entity> T spawn(World world, Location loc, Class<T> type) {
        T entity = create(world, loc, type);
        // No spawn event or EntityAddToWorldEvent fires here, unlike Paper, so listeners hear only
        // of removals.
        add(entity);
        return entity;
    }

    /** Makes the entity for {@code type} at {@code loc}, not live yet. */
    public static <T extends Entity> T create(World world, Location loc, Class<T> type) {
        Location at = new Location(world, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        Entity e;
        if (type == Zombie.class) {
            e = new StandInMobEntity.ZombieMob(at);
        } else if (type == Skeleton.class) {
            e = new StandInMobEntity.SkeletonMob(at);
        } else if (type == Spider.class) {
            e = new StandInMobEntity.SpiderMob(at);
        } else if (type == Bat.class) {
            e = new StandInMobEntity.BatMob(at);
        } else if (type == ArmorStand.class) {
            e = new StandInLivingEntity.Stand(at);
        } else if (type == Mannequin.class) {
            e = new StandInLivingEntity.Figure(at);
        } else if (type == BlockDisplay.class) {
            e = new StandInDisplayEntity.Block(at);
        } else if (type == ItemDisplay.class) {
            e = new StandInDisplayEntity.ItemShown(at);
        } else if (type == TextDisplay.class) {
            e = new StandInDisplayEntity.Text(at);
        } else if (type == FallingBlock.class) {
            e = new StandInEntity.Falling(at);
        } else if (type == Item.class) {
            e = new StandInEntity.Dropped(at);
        } else if (type == TNTPrimed.class) {
            e = new StandInEntity.Tnt(at);
        } else if (type == Minecart.class) {
            e = new StandInEntity.Cart(at);
        } else {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        }
        return type.cast(e);
    }

    public static void add(Entity e) {
        synchronized (LIVE) {
            LIVE.put(e.getUniqueId(), e);
        }
    }

    /** Takes the entity out of the live ones; fires EntityRemoveFromWorldEvent when it was live. */
    public static void remove(Entity e) {
        boolean was;
        synchronized (LIVE) {
            was = LIVE.remove(e.getUniqueId(), e);
        }
        if (was) {
            Bukkit.getPluginManager().callEvent(new EntityRemoveFromWorldEvent(e, e.getWorld()));
        }
    }

    static boolean live(Entity e) {
        synchronized (LIVE) {
            return LIVE.get(e.getUniqueId()) == e;
        }
    }

    /** The live entities of {@code world}, players included. */
    public static List<Entity> in(World world) {
        List<Entity> out = new ArrayList<>();
        synchronized (LIVE) {
            for (Entity e : LIVE.values()) {
                if (e.getWorld() == world) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    public static Entity byId(UUID id) {
        synchronized (LIVE) {
            return LIVE.get(id);
        }
    }

    public static MobGoals mobGoals() {
        return GOALS;
    }

    /** One server tick of every live entity: effects, motion, paths, falling blocks, fuses, respawns. */
    public static void tick() {
        Set<World> worlds = new HashSet<>(Bukkit.getWorlds());
        List<Entity> all;
        synchronized (LIVE) {
            // the entities of a world that is no longer loaded go with it
            LIVE.values().removeIf(e -> !worlds.contains(e.getWorld()));
            all = new ArrayList<>(LIVE.values());
        }
        for (Entity e : all) {
            if (live(e)) {
                ((StandInEntity) e).tick();
            }
        }
    }
}
