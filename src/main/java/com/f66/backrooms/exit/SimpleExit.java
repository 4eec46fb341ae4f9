/*
 * An exit trigger whose check never fires, so its transition runs only when other code invokes it.
 * The sequence shows an optional localized message, applies optional blindness and darkness, then
 * runs onComplete now or after a scheduled delay.
 */
package com.f66.backrooms.exit;

import com.f66.backrooms.chat.Notices;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.player.BackroomsPlayerState;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * 通用出口，提供 destination、效果和可选的延迟传送。
 */
public final class SimpleExit implements ExitTrigger {

    private final String id;
    private final String target;
    private final String messageKey;  // Lang key for on-trigger message (may be null)
    private final int blindnessTicks; // 瞬盲+黑暗效果时长 (0=无)
    private final int delayTicks;     // 传送前延迟

    public SimpleExit(String id, String target, String messageKey, int blindnessTicks, int delayTicks) {
        this.id = id;
        this.target = target;
        this.messageKey = messageKey;
        this.blindnessTicks = blindnessTicks;
        this.delayTicks = delayTicks;
    }

    @Override
    public String getId() { return id; }

    @Override
    public String getTargetLevelId() { return target; }

    @Override
    public boolean check(Player player, BackroomsPlayerState state) {
        return false;  // 此出口不自行检测触发条件
    }

    @Override
    public void playTransitionSequence(Player player, Runnable onComplete) {
        // The message is sent only when a key is set and Lang.ha accepts it.
        if (messageKey != null && Lang.ha(messageKey)) {
            Notices.say(player, Lang.c(player, messageKey));
        }

        if (blindnessTicks > 0) {
            // Both effects use the same duration at amplifier 0, with ambient and particles off.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, blindnessTicks, 0, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, blindnessTicks, 0, false, false));
        }

        if (delayTicks > 0) {
            // The callback runs delayTicks server ticks later under this class's providing plugin;
            // 40 ticks is about two seconds at 20 ticks per second.
            Bukkit.getScheduler().runTaskLater(
                    JavaPlugin.getProvidingPlugin(getClass()), onComplete, delayTicks);
        } else {
            // A delay of zero or less runs the callback before this method returns.
            onComplete.run();
        }
    }
}
