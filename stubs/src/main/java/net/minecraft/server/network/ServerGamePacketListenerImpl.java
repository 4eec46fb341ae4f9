// Stand-in for the Paper server API: the server's net.minecraft.server.network.ServerGamePacketListenerImpl.
// internalTeleport moves the player without teleport events, by the offset on the axes marked relative.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;

public class ServerGamePacketListenerImpl {

    private final CraftPlayer player;

    public ServerGamePacketListenerImpl(CraftPlayer player) {
        this.player = player;
    }

    /**
     * This stub ignores pos.deltaMovement, unlike the server, which also applies it.
     */
    public void internalTeleport(PositionMoveRotation pos, Set<Relative> relatives) {
        Location at = player.getLocation();
        Location to = new Location(at.getWorld(),
                pos.position().x + (relatives.contains(Relative.X) ? at.getX() : 0),
                pos.position().y + (relatives.contains(Relative.Y) ? at.getY() : 0),
                pos.position().z + (relatives.contains(Relative.Z) ? at.getZ() : 0),
                pos.yRot() + (relatives.contains(Relative.Y_ROT) ? at.getYaw() : 0),
                pos.xRot() + (relatives.contains(Relative.X_ROT) ? at.getPitch() : 0));
        player.relocate(to);
    }
}
