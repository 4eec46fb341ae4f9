/*
 * Turns a right-click on a jukebox in the world "bkrms_5" into an exit. The click is cancelled,
 * the jukebox is removed if BlockLedger allows it, an explosion effect plays and a hint
 * advancement is granted. The player is then handed to TransitionManager with a fixed SimpleExit,
 * but only if LevelRegistry maps the block's world to a level.
 */
package com.f66.backrooms.listener;

import com.f66.backrooms.advancement.AdvancementManager;
import com.f66.backrooms.exit.SimpleExit;
import com.f66.backrooms.exit.TransitionManager;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.player.PlayerStateManager;
import com.f66.backrooms.world.BlockLedger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class Disc11JukeboxListener implements Listener {
    private final AdvancementManager advancementManager;
    private final LevelRegistry levelRegistry;
    private final PlayerStateManager playerStateManager;
    private final TransitionManager transitionManager;
    /**
     * One exit instance, shared by every transition this listener starts.
     */
    private final SimpleExit exit = new SimpleExit("disc11", "overworld", "exit.jukebox", 80, 30);

    // Costruttore
    public Disc11JukeboxListener(AdvancementManager advancementManager, LevelRegistry levelRegistry, PlayerStateManager playerStateManager, TransitionManager transitionManager) {
        this.advancementManager = advancementManager;
        this.levelRegistry = levelRegistry;
        this.playerStateManager = playerStateManager;
        this.transitionManager = transitionManager;
    }

    /**
     * HIGH priority runs after lower-priority handlers, and ignoreCancelled skips clicks they
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // ⚠️ Filtro: solo nel mondo bkrms_5
        if (!event.getPlayer().getWorld().getName().equals("bkrms_5")) return;

        if (event.getClickedBlock() == null) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // A right-click also fires an off-hand event; accepting only the main hand keeps one click
        // from triggering twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!LevelRegistry.inGioco(event.getPlayer())) return;

        Block block = event.getClickedBlock();
        if (block.getType() != Material.JUKEBOX) return;
        final Player player = event.getPlayer();

        if (player.isDead()) return;

        // Cancelling blocks the normal jukebox interaction, even when the ledger keeps the block
        // in place.
        event.setCancelled(true);
        if (BlockLedger.allow(block)) {
            // Passing false skips physics updates for the neighbouring blocks.
            block.setType(Material.AIR, false);
        }
        // Adding 0.5 on each axis moves from the block's corner to its centre.
        Location dropLocation = block.getLocation().add(0.5, 0.5, 0.5);
        block.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, dropLocation, 1);
        block.getWorld().playSound(dropLocation, Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.BLOCKS, 4, 1);

        advancementManager.grantDisc11Hint(player);

        BackroomsLevel level = levelRegistry.getByWorld(block.getWorld());
        // With no level for this world, the effects and hint still happen, but no transition does.
        if (level == null) return;
        transitionManager.performTransition(
                player,
                playerStateManager.getOrCreate(player),
                level,
                exit
        );
    }
}
