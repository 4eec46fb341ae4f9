// Stand-in for the Paper server API: org.bukkit.World.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends RegionAccessor, WorldInfo, PersistentDataHolder {

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(BoundingBox boundingBox);

    Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<? super Entity> filter);

    Item dropItem(Location location, ItemStack item);

    Item dropItem(Location location, ItemStack item, Consumer<? super Item> function);

    Item dropItemNaturally(Location location, ItemStack item);

    Location getSpawnLocation();

    boolean setSpawnLocation(Location location);

    ChunkGenerator getGenerator();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    boolean unloadChunk(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    default CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return getChunkAtAsync(x, z, true);
    }

    default CompletableFuture<Chunk> getChunkAtAsync(Location loc) {
        return getChunkAtAsync(loc.getBlockX() >> 4, loc.getBlockZ() >> 4, true);
    }

    /** Loads the chunk and keeps it loaded until the plugin removes its ticket; false when it had one already. */
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                       double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, double extra, T data);

    <T> T getGameRuleValue(GameRule<T> rule);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    void setPVP(boolean pvp);

    void setViewDistance(int viewDistance);

    void setSimulationDistance(int simulationDistance);

    File getWorldFolder();

    /**
     * Only NORMAL is defined; Bukkit's enum also has NETHER, THE_END and CUSTOM.
     */
    enum Environment {
        NORMAL
    }
}
