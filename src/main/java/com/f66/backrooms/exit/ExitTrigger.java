package com.f66.backrooms.exit;

import com.f66.backrooms.player.BackroomsPlayerState;

import org.bukkit.entity.Player;

/**
 * 关卡出口：目标关卡（或 "overworld"）、触发条件和过场效果。
 */
public interface ExitTrigger {

    /**
     * Passed to BackroomsExitFoundEvent and written to the transition log.
     */
    String getId();

    /** 目标关卡 ID，或 "overworld" 表示离开后室。 */
    String getTargetLevelId();

    /** 每秒轮询：玩家此刻是否触发了出口。 */
    boolean check(Player player, BackroomsPlayerState state);

    /** 过场效果，结束后（立即或延迟）执行 onComplete。 */
    void playTransitionSequence(Player player, Runnable onComplete);
}
