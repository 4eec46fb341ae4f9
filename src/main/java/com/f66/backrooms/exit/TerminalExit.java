/*
 * An exit that never fires from polling. The static execute, reached through /bckr execute x y z,
 * checks that the player is in play in their state's level and standing by a lectern at those
 * coordinates. It then hands the level's first terminal exit to TransitionManager.
 */
package com.f66.backrooms.exit;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.player.BackroomsPlayerState;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 终端出口：不自行轮询；终端讲台上的书点击后执行 /bckr execute x y z，由 {@link #execute} 触发。
 */
public final class TerminalExit extends ConfigExit {

    /** 玩家与讲台中心的最大距离。 */
    private static final double REACH = 6.0;

    public TerminalExit(ConfigurationSection cfg) {
        super(cfg);
    }

    @Override
    public boolean check(Player player, BackroomsPlayerState state) {
        // Always false: this exit fires only through execute.
        return false;
    }

    /**
     * /bckr execute x y z：正在游戏的玩家站在 (x, y, z) 的讲台旁时，触发所在关卡的终端出口。
     * 出口已触发时返回 true。
     */
    public static boolean execute(Player player, int x, int y, int z) {
        // The plugin instance is found from the class loader that loaded this class.
        BackroomsPlugin core = (BackroomsPlugin) JavaPlugin.getProvidingPlugin(TerminalExit.class);
        BackroomsLevel level = core.getLevelRegistry().getByWorld(player.getWorld());
        BackroomsPlayerState state = core.getPlayerStateManager().get(player);
        if (level == null || state == null || !level.getId().equals(state.getCurrentLevelId())
                || !LevelRegistry.inGioco(player) || player.isDead()) {
            return false;
        }
        Block lectern = player.getWorld().getBlockAt(x, y, z);
        // Compared with squared distances to the block centre. REACH 6 means at most 36, so a
        // player 7 blocks away is refused. The block must also be a lectern.
        if (player.getLocation().distanceSquared(lectern.getLocation().add(0.5, 0.5, 0.5)) > REACH * REACH
                || lectern.getType() != Material.LECTERN) {
            return false;
        }
        for (ExitTrigger exit : level.getExitTriggers()) {
            if (exit instanceof TerminalExit) {
                // This returns true once the transition is requested, even if performTransition
                // then ignores it (player already moving, or the event is cancelled).
                core.getTransitionManager().performTransition(player, state, level, exit);
                return true;
            }
        }
        return false;
    }
}
