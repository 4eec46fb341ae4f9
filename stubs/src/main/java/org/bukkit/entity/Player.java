// Stand-in for the Paper server API: org.bukkit.entity.Player.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;

import io.papermc.paper.math.Position;
import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.WorldBorder;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/**
 * Declares only a few of Paper's Player methods, so code calling any other method will not compile
 * against this stub.
 */
public interface Player extends HumanEntity, OfflinePlayer {

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void stopSound(String sound, SoundCategory category);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ, double extra);

    void sendBlockChange(Location loc, BlockData block);

    void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges);

    void sendSignChange(Location loc, List<? extends Component> lines, DyeColor dyeColor, boolean hasGlowingText);

    void setWorldBorder(WorldBorder border);

    void updateCommands();
}
