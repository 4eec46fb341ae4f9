package com.f66.backrooms.item;

import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.LevelRegistry;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemLore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * La torcia: uno stecco con una carica che si consuma mentre è accesa nella mano principale.
 * <p>La luce è finta: nessun blocco LUCE viene piazzato nel mondo, si mandano solo cambi di
 * blocco ai client del giocatore e di chi gli sta vicino. Un blocco LUCE (livello 6-15, più
 * basso con la distanza) va nel punto mirato e, se il muro è lontano, un altro a 2,5 blocchi
 * dall'occhio. Sotto una certa carica la luce sfarfalla.
 */
public final class Torch implements Listener {

    /** Chiave della carica, come intero in millesimi. */
    public static final NamespacedKey CHARGE = NamespacedKey.fromString("backrooms:torch");
    /** Se la torcia è accesa (1) o spenta (0). */
    public static final NamespacedKey ON = NamespacedKey.fromString("backrooms:torch_on");
    /** Tick di uso gratuito rimasti sul pezzo: finché ce ne sono, la carica non scende. */
    public static final NamespacedKey FREE = NamespacedKey.fromString("backrooms:torch_free");

    /** Stato visivo di un giocatore che tiene la torcia accesa. */
    private static final class State {
        Location spot;                 // il LUCE nel punto mirato
        Location near;                 // il LUCE a 2,5 blocchi, solo con un muro oltre 6 blocchi; altrimenti null
        int spotLevel;                 // livello (6–15) del blocco mirato: cala con la distanza
        int nearLevel;                 // livello del blocco vicino
        List<Player> viewers = new ArrayList<>(); // chi ha ricevuto le luci finte
        int flickerUntil;              // tick fino a cui la luce sfarfalla
        int refreshAt;                 // tick del prossimo reinvio forzato
        /* Carica viva in RAM e ultimo valore scritto nel pezzo; -1 = non ancora letto.
           Se il pezzo non corrisponde più a `written`, la carica viene riletta dal pezzo. */
        double charge = -1.0;
        double written = -1.0;
        /* Tick gratuiti residui in RAM; -1 = non ancora letto dal pezzo. Si scrive nel pezzo
           solo quando finisce, quando la torcia si spegne o quando il plugin si ferma. */
        int free = -1;
    }

    // --- config -------------------------------------------------------------
    /** Se la torcia è attiva. */
    private static boolean enabled = true;
    /** Se la torcia sta nel kit. */
    private static boolean inKit = true;
    /** Carica della torcia nel kit (0–1). */
    private static double kitCharge = 0.5;
    /** Tick gratuiti della torcia del kit, consumati prima della batteria. */
    private static int freeTicks = 20 * 60;
    private double seconds = 180.0;        // durata di una carica completa
    private double range = 24.0;           // distanza di puntamento
    private int every = 2;                 // ogni quanti tick si aggiorna
    private double viewerRadius = 32.0;    // entro quanto gli altri vedono la luce
    private double flickerBelow = 0.15;    // sotto questa carica la luce sfarfalla
    private boolean clearsDarkness = true;
    /** Durabilità massima del pezzo, usata come barra della carica. */
    private static final int WEAR_MAX = 1000;

    private final JavaPlugin plugin;
    private final LevelRegistry levels;
    private final Map<UUID, State> states = new HashMap<>();
    private BukkitTask task;

    public Torch(final JavaPlugin plugin, final LevelRegistry levels) {
        this.plugin = plugin;
        this.levels = levels;
    }

    public void loadConfig(final ConfigurationSection c) {
        if (c == null) return;
        enabled = c.getBoolean("enabled", true);
        inKit = c.getBoolean("in_kit", true);
        // The kit charge is kept between 1% and 100%, so a kit torch never starts empty.
        kitCharge = Math.max(0.01, Math.min(1, c.getDouble("kit_charge", 0.5)));
        // The config gives seconds; it is stored as ticks.
        freeTicks = Math.max(0, c.getInt("free_seconds", 60)) * 20;
        seconds = Math.max(5, c.getDouble("seconds", 180));
        range = Math.max(4, c.getDouble("range", 24));
        final int old = every;
        every = Math.max(1, c.getInt("update_ticks", 2));
        // The timer is restarted only if it is already running and its period has changed.
        if (task != null && old != every) { task.cancel(); start(); }
        viewerRadius = c.getDouble("viewer_radius", 32);
        flickerBelow = c.getDouble("flicker_below", 0.15);
        clearsDarkness = c.getBoolean("clears_darkness", true);
    }

    public void start() {
        // The first run comes 20 ticks after start.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, every);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
        // La carica viva e i tick gratuiti tornano nella torcia in mano, che resta accesa.
        for (final Map.Entry<UUID, State> e : states.entrySet()) {
            final Player p = Bukkit.getPlayer(e.getKey());
            // Only a lit torch in the main hand gets the live values. Any other lit torch keeps
            // what was last written to it.
            final ItemStack torch = p == null ? null : held(p);
            // douse writes the live charge and free ticks and turns the torch off. Rewriting with
            // the now stored charge turns it back on, so the torch stays lit.
            if (douse(torch, e.getValue())) write(torch, charge(torch), true);
        }
        // Rimanda ai client i blocchi reali al posto delle luci finte.
        for (final State st : states.values()) revert(st);
        states.clear();
    }

    // --- item ---------------------------------------------------------------

    /** La torcia per il kit, oppure {@code null} se disattivata. Parte spenta con la carica
     *  del kit e porta già il contatore gratuito {@link #FREE}. */
    @Nullable
    public static ItemStack kit() {
        if (!enabled || !inKit) return null;
        final ItemStack torch = item(kitCharge, false);
        writeFree(torch, freeTicks);
        return torch;
    }

    /** Tick gratuiti residui su questo pezzo; un pezzo senza tag non ne ha. */
    static int free(@NotNull final ItemStack item) {
        final Integer v = item.getItemMeta().getPersistentDataContainer()
                .get(FREE, PersistentDataType.INTEGER);
        return v == null ? 0 : v;
    }

    /** Scrive il contatore gratuito: a zero lo toglie. */
    static void writeFree(@NotNull final ItemStack item, final int ticks) {
        item.editMeta(m -> {
            if (ticks > 0) m.getPersistentDataContainer().set(FREE, PersistentDataType.INTEGER, ticks);
            else m.getPersistentDataContainer().remove(FREE);
        });
    }

    /** Costruisce il pezzo: uno stecco non impilabile con carica e stato di accensione. */
    @NotNull
    public static ItemStack item(final double charge, final boolean on) {
        final ItemStack item = new ItemStack(Material.STICK);
        item.setData(DataComponentTypes.MAX_STACK_SIZE, 1);
        item.editMeta(m -> {
            m.getPersistentDataContainer().set(CHARGE, PersistentDataType.INTEGER, (int) Math.round(charge * 1000));
            m.getPersistentDataContainer().set(ON, PersistentDataType.BYTE, (byte) (on ? 1 : 0));
        });
        style(item, charge, on);
        return item;
    }

    /** Aspetto a partire dalla carica: modello per stato, nome, lore con la percentuale e
     *  barra di durabilità. Va chiamato dopo ogni scrittura della carica. */
    private static void style(@NotNull final ItemStack item, final double charge, final boolean on) {
        item.setData(DataComponentTypes.ITEM_MODEL,
                Key.key("backrooms", on ? "torcia_accesa" : "torcia_spenta"));
        item.setData(DataComponentTypes.CUSTOM_NAME,
                Lang.c("item.torch.name").decoration(TextDecoration.ITALIC, false));
        item.setData(DataComponentTypes.LORE, ItemLore.lore(List.of(
                Lang.c("item.torch.lore", "pct", (int) Math.round(charge * 100))
                        .decoration(TextDecoration.ITALIC, false))));
        item.setData(DataComponentTypes.MAX_DAMAGE, WEAR_MAX);
        item.setData(DataComponentTypes.DAMAGE, wear(charge));
    }

    /** Usura per una carica: barra piena a carica piena, quasi vuota a zero. */
    public static int wear(final double charge) {
        // The result tops out at WEAR_MAX − 1, so damage never reaches MAX_DAMAGE. For example,
        // charge 0.5 gives round(499.5) = 500, and charge 0 gives 999.
        return (int) Math.round((1 - Math.max(0, Math.min(1, charge))) * (WEAR_MAX - 1));
    }

    public static boolean isTorch(@Nullable final ItemStack item) {
        return item != null && item.getType() == Material.STICK
                && item.getPersistentDataContainer().has(CHARGE, PersistentDataType.INTEGER);
    }

    public static double charge(@NotNull final ItemStack item) {
        final Integer c = item.getPersistentDataContainer().get(CHARGE, PersistentDataType.INTEGER);
        return c == null ? 0 : c / 1000.0;
    }

    public static boolean on(@NotNull final ItemStack item) {
        final Byte o = item.getPersistentDataContainer().get(ON, PersistentDataType.BYTE);
        return o != null && o == 1;
    }

    public static void write(@NotNull final ItemStack item, final double charge, final boolean on) {
        item.editMeta(m -> {
            m.getPersistentDataContainer().set(CHARGE, PersistentDataType.INTEGER, (int) Math.round(Math.max(0, charge) * 1000));
            m.getPersistentDataContainer().set(ON, PersistentDataType.BYTE, (byte) (on ? 1 : 0));
        });
        style(item, charge, on);
    }

    /** Torcia accesa nella mano principale del giocatore, o null se non c'è. */
    @Nullable
    private static ItemStack held(@NotNull final Player p) {
        final ItemStack hand = p.getInventory().getItemInMainHand();
        return isTorch(hand) && on(hand) ? hand : null;
    }

    /** Ricarica la torcia meno carica dell'inventario, lasciandola accesa o spenta com'era.
     *  0 = nessuna torcia; 1 = ricaricata; 2 = già carica. Per una torcia accesa conta la
     *  carica viva in RAM, se il pezzo corrisponde ancora all'ultimo valore scritto. */
    public int recharge(@NotNull final Player player) {
        ItemStack candidate = null;
        for (final ItemStack item : player.getInventory().getContents()) {
            if (!isTorch(item)) continue;
            // Selection uses the stored charge, not the live one. Null slots are skipped by
            // isTorch, and on a tie the first torch found is kept.
            if (candidate == null || charge(item) < charge(candidate)) candidate = item;
        }
        if (candidate == null) return 0;

        final double stored = charge(candidate);
        final State state = states.get(player.getUniqueId());
        final double effective = on(candidate) && state != null && state.charge >= 0
                && Math.abs(stored - state.written) <= 0.0015
                ? state.charge : stored;
        // At 0.995 or more the lore already rounds to 100%, so the torch is reported as already
        // full.
        if (effective >= 0.995) return 2;

        // written is left untouched on purpose. The next tick sees the item differ from it and
        // takes 1.0 from the item.
        write(candidate, 1.0, on(candidate));
        player.playSound(player.getLocation(), Sound.BLOCK_IRON_TRAPDOOR_CLOSE, SoundCategory.PLAYERS, 0.6f, 1.6f);
        return 1;
    }

    // --- interazione --------------------------------------------------------

    @EventHandler
    public void onUse(final PlayerInteractEvent e) {
        // Only the main-hand event is handled, so one click never toggles twice.
        if (!enabled || e.getHand() != EquipmentSlot.HAND) return;
        // Nothing happens if item use has already been denied.
        if (e.useItemInHand() == Event.Result.DENY) return;
        final Action a = e.getAction();
        if (a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK) return;
        final ItemStack item = e.getItem();
        if (!isTorch(item)) return;
        // Click su un blocco interagibile senza sneak: si usa il blocco, non la torcia.
        if (a == Action.RIGHT_CLICK_BLOCK
                && e.getClickedBlock() != null
                && e.getClickedBlock().getType().isInteractable()
                && !e.getPlayer().isSneaking()) return;

        final Player player = e.getPlayer();
        final State state = states.get(player.getUniqueId());
        // Carica viva in RAM se il pezzo corrisponde ancora all'ultimo valore scritto.
        double c = state != null && state.charge >= 0
                && Math.abs(charge(item) - state.written) <= 0.0015
                ? state.charge : charge(item);
        // This toggles: the torch lights only if it was off and has charge left.
        final boolean on = !on(item) && c > 0;
        write(item, c, on);
        player.playSound(player.getLocation(),
                on ? Sound.BLOCK_STONE_BUTTON_CLICK_ON : Sound.BLOCK_STONE_BUTTON_CLICK_OFF,
                SoundCategory.PLAYERS, 0.6f, 1.4f);
        if (!on && c <= 0) {
            player.sendActionBar(Lang.c(player, "item.torch.empty"));
        }
        if (on) player.sendActionBar(Lang.c(player, "item.torch.battery", "pct", (int) Math.round(c * 100)));
        else {
            // When turned off, the fake blocks are reverted and the free ticks held in RAM go back
            // to the item.
            final State old = states.remove(player.getUniqueId());
            if (old != null) {
                revert(old);
                // Il contatore gratuito vive in RAM: allo spegnimento torna nel pezzo.
                if (old.free >= 0) writeFree(item, old.free);
            }
        }
        // The event is cancelled so the normal right-click use of the stick does not follow.
        e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwap(final PlayerSwapHandItemsEvent e) {
        // The off-hand item here is the one that would end up in the off hand.
        if (enabled && isTorch(e.getOffHandItem())) e.setCancelled(true);
    }

    /** La torcia non può andare nella mano secondaria (slot 40 dell'inventario). */
    @EventHandler(ignoreCancelled = true)
    public void onClick(final InventoryClickEvent e) {
        if (!enabled) return;
        final boolean slotOff = e.getClickedInventory() instanceof PlayerInventory
                && e.getSlot() == 40;
        // A torch on the cursor being put into slot 40, or a number key that would move a hotbar
        // torch there.
        if (slotOff && (isTorch(e.getCursor())
                || e.getClick() == ClickType.NUMBER_KEY
                && isTorch(e.getWhoClicked().getInventory().getItem(e.getHotbarButton())))) {
            e.setCancelled(true);
            return;
        }
        // The off-hand swap key pressed on a slot holding a torch.
        if (e.getClick() == ClickType.SWAP_OFFHAND && isTorch(e.getCurrentItem())) e.setCancelled(true);
    }

    /** Trascinare la torcia nello slot della mano secondaria. */
    @EventHandler(ignoreCancelled = true)
    public void onDrag(final InventoryDragEvent e) {
        if (!enabled) return;
        if (!isTorch(e.getOldCursor()) || e.getView().getType() != InventoryType.CRAFTING) return;
        // Raw slot 45 in the player's own crafting view is the off hand.
        if (!e.getRawSlots().contains(45)) return; // slot raw della mano secondaria
        e.setCancelled(true);
    }

    /** Una torcia buttata si spegne, con la carica viva. */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(final PlayerDropItemEvent e) {
        final ItemStack item = e.getItemDrop().getItemStack();
        // The changed stack is set back on the dropped entity, so it carries the doused torch.
        if (douse(item, states.get(e.getPlayer().getUniqueId()))) e.getItemDrop().setItemStack(item);
    }

    public static int level(final double dist, final double range) {
        final double t = Math.max(0, Math.min(1, dist / range));
        // Light falls linearly from 15 at the eye to 6 at full range. For example, 12 blocks with
        // range 24 gives 15 − 4.5 = 10.5, which rounds to 11.
        return (int) Math.max(6, Math.min(15, Math.round(15 - t * 9)));
    }

    // --- query (per le creature) --------------------------------------------

    /** Se il giocatore ha in questo momento la luce della torcia accesa. */
    public boolean lit(@NotNull final Player p) {
        final State st = states.get(p.getUniqueId());
        return st != null && st.spot != null;
    }

    /** Se la luce della torcia toglie l'effetto oscurità al giocatore. */
    public boolean clearsDark(@NotNull final Player p) {
        return clearsDarkness && lit(p);
    }

    /** Se il raggio della torcia colpisce questa posizione, entro la larghezza data e con la
     *  visuale libera. */
    public boolean beamHits(@NotNull final Player player, @NotNull final Location point,
                            final double halfWidth, final double maxRange) {
        if (!lit(player) || point.getWorld() != player.getWorld()) return false;
        final Location eye = player.getEyeLocation();
        final Vector dir = eye.getDirection();
        final Vector to = point.toVector().subtract(eye.toVector());
        final double along = to.dot(dir);
        // along is the projection onto the view direction. Points behind the eye, or beyond the
        // smaller of the two ranges, are out.
        if (along <= 0 || along > Math.min(maxRange, range)) return false;
        // This is the perpendicular distance from the beam axis.
        if (to.clone().subtract(dir.clone().multiply(along)).length() > halfWidth) return false;
        // Linea di vista libera fino al punto, con mezzo blocco di margine.
        final var trace = player.getWorld().rayTraceBlocks(eye, to.clone().normalize(),
                to.length() - 0.5, FluidCollisionMode.NEVER, true);
        return trace == null;
    }

    // --- ciclo --------------------------------------------------------------

    private void tick() {
        final int now = Bukkit.getCurrentTick();
        // Only players in occupied levels are updated.
        for (final String level : levels.occupied()) {
            final World world = levels.getWorld(level);
            if (world == null) continue;
            for (final Player player : world.getPlayers()) {
                // Leaving play or dying only clears the state and blocks; nothing is written to
                // the item.
                if (!LevelRegistry.inGioco(player) || player.isDead()) { off(player); continue; }
                final ItemStack torch = held(player);
                // With no lit torch in the main hand, every lit torch the player carries is turned
                // off with the live charge.
                if (torch == null) { douse(player); continue; }

                final State state = states.computeIfAbsent(player.getUniqueId(), k -> new State());
                // Se il pezzo non corrisponde più all'ultimo valore scritto, si riparte dal pezzo.
                final double stored = charge(torch);
                // The item stores thousandths, and written is always read back from the item, so
                // an unchanged item matches exactly. A mismatch means the item changed elsewhere
                // (a recharge, or another torch swapped into the hand), so the charge is taken
                // from the item again.
                if (state.charge < 0 || Math.abs(stored - state.written) > 0.0015) {
                    state.charge = stored;
                    state.written = stored;
                    // The free counter is read from the item only once per state. After that it
                    // lives in RAM until it runs out, the torch is doused or the plugin stops.
                    if (state.free < 0) state.free = free(torch);
                }

                if (state.free > 0) {
                    // The counter is in game ticks, so it drops by the timer period. It is clamped
                    // to 0 so the title fires only once.
                    state.free = Math.max(0, state.free - every);
                    if (state.free == 0) {
                        // Writing zero removes the tag, so a later read of this item returns 0
                        // free ticks.
                        writeFree(torch, 0);
                        player.showTitle(Title.title(Lang.c(player, "item.torch.drain-title"),
                                Lang.c(player, "item.torch.drain-subtitle")));
                    }
                } else {
                    // Drain per run is every / (seconds × 20). For example, with every = 2 and
                    // seconds = 180 each run removes 1/1800, so a full charge lasts 1800 runs,
                    // which is 3600 ticks or 180 s.
                    state.charge -= every / (seconds * 20.0);
                }
                // An empty torch is written as off and its state is removed. Without this, held()
                // would still see it as lit.
                if (state.charge <= 0) {
                    write(torch, 0, false);
                    player.sendActionBar(Lang.c(player, "item.torch.empty"));
                    player.playSound(player.getLocation(), Sound.BLOCK_STONE_BUTTON_CLICK_OFF, SoundCategory.PLAYERS, 0.6f, 0.8f);
                    off(player);
                    continue;
                }
                // Il pezzo si riscrive solo quando cambia il decimo di carica.
                if (Math.floor(state.charge * 10) != Math.floor(state.written * 10)) {
                    write(torch, state.charge, true);
                    // Reading back the rounded stored value keeps the mismatch check at 395 exact
                    // on the next run.
                    state.written = charge(torch);
                }
                // Below the threshold, each run has an 8% chance to start a flicker of 4 to 10
                // ticks (nextInt(7) gives 0–6).
                if (state.charge < flickerBelow && now >= state.flickerUntil && ThreadLocalRandom.current().nextDouble() < 0.08) {
                    state.flickerUntil = now + 4 + ThreadLocalRandom.current().nextInt(7);
                }
                // During a flicker the real blocks are sent back and spot is cleared. So lit() is
                // false, and darkness is not removed for those ticks.
                if (now < state.flickerUntil) { revert(state); continue; } // sfarfallio: niente luce

                beam(player, state, now);
                if (clearsDarkness && player.hasPotionEffect(PotionEffectType.DARKNESS)) {
                    player.removePotionEffect(PotionEffectType.DARKNESS);
                }
            }
        }
    }

    /** Aggiorna le luci finte della torcia del giocatore. */
    private void beam(@NotNull final Player player, @NotNull final State state, final int now) {
        final Location eye = player.getEyeLocation();
        final Vector dir = eye.getDirection();
        final World world = player.getWorld();
        final RayTraceResult hit = world.rayTraceBlocks(eye, dir, range, FluidCollisionMode.NEVER, true);
        final double hitDist = hit == null || hit.getHitPosition() == null
                ? range : hit.getHitPosition().distance(eye.toVector());

        // The spot is pulled 0.6 back from the hit and kept at least 0.8 from the eye, so it lands
        // in open space in front of the surface.
        final Location spot = free(world, eye, dir, Math.max(0.8, hitDist - 0.6));
        // Il blocco vicino a 2,5 blocchi solo se il muro è oltre 6 blocchi.
        final Location near = hitDist > 6 ? free(world, eye, dir, 2.5) : null;
        final int spotLevel = level(hitDist, range);
        final int nearLevel = 8;

        // Stessi blocchi e stesso livello di prima: niente pacchetti fino al reinvio forzato.
        final boolean same = spot != null && spot.equals(state.spot)
                && spotLevel == state.spotLevel
                && (near == null ? state.near == null : near.equals(state.near));
        // A beam that has not moved sends nothing until refreshAt.
        if (same && now < state.refreshAt) return;

        // Il giocatore stesso e quelli vicini.
        final List<Player> viewers = new ArrayList<>();
        viewers.add(player);
        for (final Player p : player.getLocation().getNearbyPlayers(viewerRadius)) {
            if (p != player) viewers.add(p);
        }

        // The old blocks must be reverted before state is overwritten, since revert uses the old
        // spot, near and viewers.
        if (!same) revert(state);
        state.spot = spot; state.near = near;
        state.spotLevel = spotLevel; state.nearLevel = nearLevel;
        state.viewers = viewers;
        // The periodic resend also reaches players who came into range after the first send.
        state.refreshAt = now + 40; // reinvio forzato ogni ~2 s

        for (final Player p : viewers) {
            if (spot != null) p.sendBlockChange(spot, light(spot.getBlock(), spotLevel));
            if (near != null) p.sendBlockChange(near, light(near.getBlock(), nearLevel));
        }
    }

    /** Il primo blocco libero (aria o acqua) tornando verso l'occhio dalla distanza data. */
    @Nullable
    private static Location free(final World world, final Location eye, final Vector dir, final double from) {
        // The walk steps back 0.5 at a time and stops before 0.5. For example, from 0.8 only 0.8
        // is checked, and null comes back if that block is solid.
        for (double d = from; d > 0.5; d -= 0.5) {
            final Block b = world.getBlockAt(eye.clone().add(dir.clone().multiply(d)));
            if (b.getType().isAir() || b.getType() == Material.WATER) return b.getLocation();
        }
        return null;
    }

    /** Il BlockData LUCE a {@code level}, rispettando l'acqua del blocco. */
    @NotNull
    private static BlockData light(@NotNull final Block block, final int level) {
        final BlockData data = Material.LIGHT.createBlockData();
        if (data instanceof Levelled l) l.setLevel(level);
        // A fake light placed in water is marked waterlogged, so the water still shows.
        if (data instanceof Waterlogged w) w.setWaterlogged(block.getType() == Material.WATER);
        return data;
    }

    /** Rimanda a chi le ha viste i blocchi reali al posto delle luci finte. */
    private static void revert(@NotNull final State state) {
        for (final Player p : state.viewers) {
            if (!p.isOnline()) continue;
            // A block change is sent only to viewers in the spot's world. Viewers who are offline
            // or in another world get nothing.
            if (state.spot != null && state.spot.getWorld() == p.getWorld())
                p.sendBlockChange(state.spot, state.spot.getBlock().getBlockData());
            if (state.near != null && state.near.getWorld() == p.getWorld())
                p.sendBlockChange(state.near, state.near.getBlock().getBlockData());
        }
        state.spot = null;
        state.near = null;
    }

    /** Spegne ogni torcia accesa che il giocatore ha addosso, nell'inventario aperto o sul
     *  cursore, scrivendoci la carica viva. */
    private void douse(@NotNull final Player p) {
        final State st = states.remove(p.getUniqueId());
        if (st == null) return;
        revert(st);
        boolean off = false;
        // Inventory contents may hold null slots; douse(item, …) returns false for them.
        for (final ItemStack item : p.getInventory().getContents()) off |= douse(item, st);
        // This covers a lit torch moved into an open container.
        for (final ItemStack item : p.getOpenInventory().getTopInventory().getContents()) off |= douse(item, st);
        final ItemStack cursor = p.getItemOnCursor();
        // The changed cursor stack is set back on the player.
        if (douse(cursor, st)) { p.setItemOnCursor(cursor); off = true; }
        if (off) p.playSound(p.getLocation(), Sound.BLOCK_STONE_BUTTON_CLICK_OFF, SoundCategory.PLAYERS, 0.6f, 1.4f);
    }

    /** Spegne il pezzo se è una torcia accesa; true se l'ha spento. */
    private static boolean douse(@Nullable final ItemStack item, @Nullable final State state) {
        if (!isTorch(item) || !on(item)) return false;
        // Carica viva in RAM solo se il pezzo corrisponde ancora all'ultimo valore scritto.
        final boolean live = state != null && state.charge >= 0
                && Math.abs(charge(item) - state.written) <= 0.0015;
        write(item, live ? state.charge : charge(item), false);
        // Free ticks from RAM are written back only when the RAM state still matches this item.
        if (live && state.free >= 0) writeFree(item, state.free);
        return true;
    }

    /** Toglie lo stato del giocatore e rimanda i blocchi reali a chi vedeva la luce. */
    private void off(@NotNull final Player p) {
        final State st = states.remove(p.getUniqueId());
        if (st == null) return;
        revert(st);
    }

    /** Dimentica il giocatore: se è online spegne le sue torce, altrimenti toglie solo lo stato. */
    public void forget(final UUID id) {
        final Player player = Bukkit.getPlayer(id);
        // An online player has their torches doused; an offline one only has the fake blocks
        // reverted.
        if (player != null) {
            douse(player);
            return;
        }
        final State st = states.remove(id);
        if (st != null) revert(st);
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent e) {
        forget(e.getPlayer().getUniqueId());
    }
}
