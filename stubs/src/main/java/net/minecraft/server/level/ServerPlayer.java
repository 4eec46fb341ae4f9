// Stand-in for the Paper server API: the server's net.minecraft.server.level.ServerPlayer, behind a CraftPlayer.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.craftbukkit.entity.CraftPlayer;

public class ServerPlayer {

    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(CraftPlayer player) {
        this.connection = new ServerGamePacketListenerImpl(player);
    }
}
