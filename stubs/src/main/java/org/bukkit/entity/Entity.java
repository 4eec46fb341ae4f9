// Stand-in for the Paper server API: org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.util.TriState;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Paper's teleportAsync is not this thin wrapper; the override below differs.
 */
public interface Entity extends Nameable, CommandSender, PersistentDataHolder {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    double getX();

    double getY();

    double getZ();

    float getYaw();

    float getPitch();

    BlockFace getFacing();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    void setRotation(float yaw, float pitch);

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    default CompletableFuture<Boolean> teleportAsync(Location location) {
        return teleportAsync(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    default CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause) {
        // Here the future is already complete, because the teleport runs synchronously on the
        // calling thread; in Paper the target chunk loads asynchronously and the future completes
        // later.
        return CompletableFuture.completedFuture(teleport(location, cause));
    }

    List<Entity> getNearbyEntities(double x, double y, double z);

    List<Entity> getPassengers();

    Entity getVehicle();

    boolean leaveVehicle();

    boolean isDead();

    boolean isValid();

    boolean isInWater();

    boolean isOnGround();

    boolean isSneaking();

    void remove();

    boolean addScoreboardTag(String tag);

    void setCustomNameVisible(boolean flag);

    void setGlowing(boolean flag);

    void setGravity(boolean gravity);

    void setInvulnerable(boolean flag);

    void setPersistent(boolean persistent);

    void setSilent(boolean flag);

    void setPose(Pose pose);

    void setVisibleByDefault(boolean visible);

    TriState getVisualFire();

    void setVisualFire(TriState fire);
}
