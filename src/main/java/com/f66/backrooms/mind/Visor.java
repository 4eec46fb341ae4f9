package com.f66.backrooms.mind;

import com.f66.backrooms.level.LevelRegistry;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * L'occhiale: un item invisibile equipaggiato sull'elmo, il cui camera overlay mostra
 * sullo schermo l'immagine dello stadio corrente o di un flash temporaneo.
 */
public final class Visor implements Listener {

    /** Chiave nel PersistentDataContainer che marca un item come occhiale. */
    public static final NamespacedKey KEY = NamespacedKey.fromString("backrooms:visor");

    /**
     * Static and public; no code in this class assigns or reads it.
     */
    public static Visor current;

    /** I frame della statica, mostrati a ciclo. */
    private static final String[] STATIC = {"statica_1", "statica_2", "statica_3", "statica_4"};

    private final JavaPlugin plugin;
    private final LevelRegistry levels;

    /** Stato per player: lo stadio di base e un eventuale flash in corso.
     *  {@link #shown} tiene l'ultimo overlay applicato, per non riapplicarlo se non è cambiato. */
    private static final class State {
        /**
         * A stage of 4 or more shows the same overlay as stage 3 (see picture()).
         */
        int base;               // stadio di base: <= 0 nessun overlay
        String flash;           // overlay temporaneo: ha la precedenza su base fino a flashUntil
        int flashUntil;
        boolean staticFx;       // la statica cambia frame a ogni giro del task
        /**
         * Starts empty, so a new State with base 0 and no flash makes apply() do nothing. The
         * value "?" matches no picture and forces the next apply() to rewrite the helmet.
         */
        String shown = "";
    }
    private final Map<UUID, State> states = new HashMap<>();
    private BukkitTask task;

    public Visor(JavaPlugin plugin, LevelRegistry levels) {
        this.plugin = plugin;
        this.levels = levels;
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
        for (UUID id : new ArrayList<>(states.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) takeOff(p);
        }
        states.clear();
    }

    // ---- stadio e flash --------------------------------------------------------------

    /** Imposta lo stadio di base; l'occhiale si aggiorna solo se lo stadio cambia davvero. */
    public void base(Player p, int stage) {
        State st = states.computeIfAbsent(p.getUniqueId(), k -> new State());
        // The helmet is not touched again for a stage it already has.
        if (st.base == stage) return;
        st.base = stage;
        apply(p, st);
    }

    /** Mostra un'immagine per almeno un tick; scade da sola. */
    public void flash(Player p, String asset, int ticks) {
        State st = states.computeIfAbsent(p.getUniqueId(), k -> new State());
        st.flash = asset;
        st.staticFx = false;
        // Example: at tick 1000 with ticks = 0, the flash ends at tick 1001.
        st.flashUntil = Bukkit.getCurrentTick() + Math.max(1, ticks);
        apply(p, st);
        ensureTask();
    }

    /** Mostra la statica animata per almeno due tick, con un sibilo. */
    public void statica(Player p, int minTicks) {
        State st = states.computeIfAbsent(p.getUniqueId(), k -> new State());
        st.flash = STATIC[0];
        st.staticFx = true;
        // The task runs every 2 ticks, so two ticks is the shortest span in which a run can change
        // the frame.
        st.flashUntil = Bukkit.getCurrentTick() + Math.max(2, minTicks);
        p.playSound(p.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH,
                SoundCategory.AMBIENT, 0.35f, 0.5f);
        apply(p, st);
        ensureTask();
    }

    private void ensureTask() {
        if (task == null) {
            // Expiry is checked only every 2 ticks, so a flash can stay up to one tick past
            // flashUntil.
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickFlashes, 2L, 2L);
        }
    }

    /** Fa scadere i flash e anima la statica; il task si ferma quando non ci sono flash attivi. */
    private void tickFlashes() {
        int now = Bukkit.getCurrentTick();
        boolean alive = false;
        for (Map.Entry<UUID, State> e : states.entrySet()) {
            State st = e.getValue();
            if (st.flash == null) continue;
            Player p = Bukkit.getPlayer(e.getKey());
            // An offline player has no inventory to update, so only the flash is cleared.
            if (p == null) { st.flash = null; continue; }
            // Clearing the flash before apply() makes picture() fall back to the base stage.
            if (now >= st.flashUntil) { st.flash = null; apply(p, st); continue; }
            alive = true;
            // Example: at tick 1000 the frame is STATIC[0]; at tick 1002 it is STATIC[1]. Each
            // 2-tick run moves one frame forward.
            if (st.staticFx) { st.flash = STATIC[(now / 2) % STATIC.length]; apply(p, st); }
        }
        // flash() and statica() restart the task through ensureTask().
        if (!alive && task != null) { task.cancel(); task = null; }
    }

    /** Quale immagine mostrare ora: il flash ha la precedenza sullo stadio. */
    public static String picture(int stage, String flash) {
        if (flash != null) return flash;
        return stage <= 0 ? "" : "follia_" + Math.min(3, stage);
    }

    // ---- l'equipaggiamento -----------------------------------------------------------

    /** Allinea l'occhiale sull'elmo allo stato; nessun cambiamento, nessun aggiornamento. */
    private void apply(Player p, State st) {
        // Fuori dal gioco non si mostra nulla.
        String wanted = inside(p) ? picture(st.base, st.flash) : "";
        if (wanted.equals(st.shown)) return;
        ItemStack head = p.getInventory().getHelmet();
        boolean have = isVisor(head);
        // st.shown is left unchanged here, so a later call tries again once the helmet slot is
        // free.
        if (!have && head != null && !head.getType().isAir()) return; // mai rubare un elmo
        st.shown = wanted;
        // The helmet is cleared only when it is a visor, never when it is some other item.
        if (wanted.isEmpty()) { if (have) p.getInventory().setHelmet(null); return; }
        p.getInventory().setHelmet(item(wanted));
    }

    private boolean inside(Player p) {
        return levels.isBackroomsWorld(p.getWorld()) && LevelRegistry.inGioco(p) && !p.isDead();
    }

    /** Costruisce l'occhiale con l'overlay {@code backrooms:misc/<picture>}. */
    static ItemStack item(String picture) {
        ItemStack it = new ItemStack(Material.PAPER);
        // The air model makes the item invisible. The camera overlay still draws through
        // EQUIPPABLE.
        it.setData(DataComponentTypes.ITEM_MODEL, Key.key("minecraft", "air"));
        // The flags below stop dispensers, hotbar swapping and damage from moving or wearing it,
        // and the empty equip sound keeps it silent.
        it.setData(DataComponentTypes.EQUIPPABLE, Equippable.equippable(EquipmentSlot.HEAD)
                .cameraOverlay(Key.key("backrooms", "misc/" + picture))
                .equipSound(Key.key("minecraft", "intentionally_empty"))
                .dispensable(false).swappable(false).damageOnHurt(false).equipOnInteract(false)
                .build());
        it.setData(DataComponentTypes.MAX_STACK_SIZE, 1);
        it.setData(DataComponentTypes.CUSTOM_NAME, Component.empty());
        // The picture name is stored so refresh() can tell what the helmet currently shows.
        it.editMeta(m -> m.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, picture));
        return it;
    }

    /** Un occhiale del primo stadio. */
    public static ItemStack warm() { return item("follia_1"); }

    public static boolean isVisor(ItemStack it) {
        return it != null && it.getPersistentDataContainer().has(KEY, PersistentDataType.STRING);
    }

    public void takeOff(Player p) {
        State st = states.remove(p.getUniqueId());
        if (isVisor(p.getInventory().getHelmet())) p.getInventory().setHelmet(null);
        if (st != null) st.shown = "";
    }

    /** Dimentica lo stato del player senza toccarne l'inventario. */
    public void forget(UUID id) {
        // A visor already on the helmet stays there.
        states.remove(id);
    }

    // ---- l'occhiale non si sposta né si perde --------------------------------------

    /** Non mettere né spostare l'occhiale a mano, né cliccando né coi tasti numerici. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (isVisor(e.getCurrentItem()) || isVisor(e.getCursor())) { e.setCancelled(true); return; }
        // getHotbarButton() is below 0 unless the click came from a number key.
        if (e.getHotbarButton() < 0) return;
        if (e.getWhoClicked() instanceof Player p) {
            // A number key pressed on an armor slot would swap the worn visor out.
            if (isVisor(p.getInventory().getHelmet()) && e.getSlotType() == InventoryType.SlotType.ARMOR) {
                e.setCancelled(true); return;
            }
            // A number key would move a visor held in that hotbar slot.
            if (isVisor(p.getInventory().getItem(e.getHotbarButton()))) e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (isVisor(e.getOldCursor())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        // The dropped entity is removed instead of cancelling the event, so the visor is gone and
        // not returned.
        if (isVisor(e.getItemDrop().getItemStack())) e.getItemDrop().remove();
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        // The visor is never dropped on death.
        e.getDrops().removeIf(Visor::isVisor);
        State st = states.get(e.getEntity().getUniqueId());
        // After respawn the helmet is empty, and "?" makes the next apply() put the visor back.
        if (st != null) st.shown = "?"; // forza la prossima apply()
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        // Moving between two Backrooms worlds keeps the visor.
        if (levels.isBackroomsWorld(e.getFrom()) && !levels.isBackroomsWorld(e.getPlayer().getWorld())) {
            takeOff(e.getPlayer());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Inside a Backrooms world a visor on the helmet is kept, and apply() updates it later.
        if (!levels.isBackroomsWorld(p.getWorld()) && isVisor(p.getInventory().getHelmet())) {
            p.getInventory().setHelmet(null); // occhiale rimasto addosso fuori dal gioco
        }
        State st = states.get(p.getUniqueId());
        if (st != null) st.shown = "?"; // forza la prossima apply()
    }

    /** Riallinea l'occhiale all'immagine attesa, togliendo eventuali copie rimaste in mano. */
    public void refresh(Player p) {
        State st = states.get(p.getUniqueId());
        if (st == null) return;
        // Un occhiale finito in mano si toglie.
        if (isVisor(p.getInventory().getItemInMainHand())) p.getInventory().setItemInMainHand(null);
        if (isVisor(p.getInventory().getItemInOffHand())) p.getInventory().setItemInOffHand(null);
        // Se l'elmo non mostra l'immagine attesa, si riapplica da capo.
        String wanted = inside(p) ? picture(st.base, st.flash) : "";
        ItemStack head = p.getInventory().getHelmet();
        String held = isVisor(head)
                ? (head.getPersistentDataContainer().get(KEY, PersistentDataType.STRING)) : "";
        // When the helmet shows a different picture, "?" makes apply() run past its shown check. A
        // non-visor helmet still blocks the update.
        if (!wanted.equals(held)) {
            st.shown = "?";
            apply(p, st);
        }
    }
}
