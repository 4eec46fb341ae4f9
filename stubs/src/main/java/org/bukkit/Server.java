// Stand-in for the Paper server API: org.bukkit.Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Only part of Bukkit's Server methods is declared here.
 */
public interface Server {

    Logger getLogger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    World getWorld(String name);

    World getWorld(UUID uid);

    List<World> getWorlds();

    World createWorld(WorldCreator creator);

    boolean unloadWorld(World world, boolean save);

    WorldBorder createWorldBorder();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    Entity getEntity(UUID uuid);

    MobGoals getMobGoals();

    PlayerProfile createProfile(UUID uuid);

    PlayerProfile createProfile(String name);

    BlockData createBlockData(Material material);

    BlockData createBlockData(String data);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);

    double getAverageTickTime();

    int getCurrentTick();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    PluginCommand getPluginCommand(String name);

    ConsoleCommandSender getConsoleSender();

    Advancement getAdvancement(NamespacedKey key);

    UnsafeValues getUnsafe();
}
