/*
 * Builds a 54-slot chest menu in which each slot is bound to a command template, then runs that
 * template against a target player when staff click the slot. open fills the inventory through
 * put, which draws the item and also records its Button in the Holder's slot map. onClick reads
 * that same map back through the inventory's holder, so the Holder is the only state shared
 * between opening and clicking. A click closes the view and dispatches the command one tick later,
 * with %p swapped for the target's current name; drags on the menu are cancelled outright.
 */
package com.f66.backrooms.command;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.fear.Card;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.BackroomsLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * La <b>Console</b> game-master: pannello in-game dal quale lo staff manda a un giocatore
 * effetti, carte e comandi del director. Ogni pulsante esegue un comando sul giocatore bersaglio.
 */
public final class Console implements Listener {

    /**
     * The label is a Lang key, or a literal card id when it carries the "card:" prefix; in the
     * command, %p marks the target's name, and an empty command means the button only closes the
     * menu.
     */
    private record Button(Material icon, String label, String command) {}

    /**
     * Acts as the menu's identity: onClick and onDrag recognise the console only by checking for
     * this holder type, and it carries both the target's UUID and the slot-to-Button map.
     */
    private static final class Holder implements InventoryHolder {
        final UUID target;
        final Map<Integer, Button> buttons = new HashMap<>();
        /**
         * Assigned after construction because Bukkit.createInventory needs the holder before the
         * inventory exists.
         */
        Inventory inv;

        Holder(UUID target) {
            this.target = target;
        }

        @Override public Inventory getInventory() {
            return inv;
        }
    }

    /**
     * Card ids without an entry here are drawn as PAPER in open.
     */
    private static final Map<String, Material> CARD_ICONS = Map.ofEntries(
            Map.entry("crosser", Material.ARMOR_STAND),
            Map.entry("peeker", Material.SKELETON_SKULL),
            Map.entry("bat", Material.BAT_SPAWN_EGG),
            Map.entry("runner", Material.LEATHER_BOOTS),
            Map.entry("minecart", Material.MINECART),
            Map.entry("smiler", Material.GLOW_INK_SAC),
            Map.entry("far-lights", Material.REDSTONE_LAMP),
            Map.entry("door", Material.OAK_DOOR),
            Map.entry("footsteps-behind", Material.CHAINMAIL_BOOTS),
            Map.entry("knock", Material.OAK_PLANKS),
            Map.entry("lights-trail", Material.LANTERN),
            Map.entry("breath", Material.WHITE_WOOL),
            Map.entry("name", Material.NAME_TAG),
            Map.entry("presence", Material.ENDER_EYE),
            Map.entry("stretch", Material.PISTON),
            Map.entry("ombra", Material.WITHER_SKELETON_SKULL),
            Map.entry("sign-turn", Material.OAK_SIGN),
            Map.entry("ceiling", Material.GRAVEL),
            Map.entry("floor", Material.YELLOW_TERRACOTTA),
            Map.entry("wall-door", Material.SPRUCE_DOOR),
            Map.entry("fire", Material.FLINT_AND_STEEL),
            Map.entry("door-vanish", Material.IRON_DOOR),
            Map.entry("cobwebs", Material.COBWEB));

    /**
     * Nine buttons, so this list fills row 27..35 exactly; row would drop any extras beyond nine.
     */
    private static final List<Button> DARK = List.of(
            new Button(Material.BLACK_CONCRETE, "console.blackout", "bckr fx blackout %p"),
            new Button(Material.WITHER_ROSE, "console.blackout-figure", "bckr fx blackout-figura %p"),
            new Button(Material.GLOW_INK_SAC, "console.blackout-smiler", "bckr fx blackout-smiler %p"),
            new Button(Material.INK_SAC, "console.darkness", "bckr fx oscurita %p"),
            new Button(Material.BONE, "console.hound", "bckr fx segugio %p"),
            new Button(Material.FEATHER, "console.hound-away", "bckr fx segugio-via %p"),
            new Button(Material.COAL, "console.shadow", "bckr fx ombra %p"),
            new Button(Material.IRON_SWORD, "console.attacker", "bckr fx figura %p"),
            new Button(Material.GLOWSTONE_DUST, "console.smiler", "bckr fx smiler %p"));

    private static final List<Button> SCREEN = List.of(
            new Button(Material.GRAY_STAINED_GLASS_PANE, "console.static", "bckr fx statica %p"),
            new Button(Material.RED_DYE, "console.bite", "bckr fx morso %p"),
            new Button(Material.PURPLE_DYE, "console.madness1", "bckr fx follia1 %p"),
            new Button(Material.MAGENTA_DYE, "console.madness2", "bckr fx follia2 %p"),
            new Button(Material.PINK_DYE, "console.madness3", "bckr fx follia3 %p"),
            new Button(Material.TINTED_GLASS, "console.peripheral", "bckr fx periferico %p"));

    private static final List<Button> OTHER = List.of(
            new Button(Material.TORCH, "console.torch", "bckr fx torcia %p"),
            new Button(Material.CHEST, "console.supplies", "bckr fx scorte %p"),
            new Button(Material.BIRCH_DOOR, "console.closet", "bckr fx armadio %p"),
            new Button(Material.RAIL, "console.corridor", "bckr fx corridoio %p"),
            new Button(Material.SPRUCE_DOOR, "console.loop-door", "bckr fx porta %p"),
            new Button(Material.PAINTING, "console.pack", "bckr fx pacchetto %p"));

    /**
     * Placed only when the Assedio plugin is enabled, in the first slot after the OTHER row: 45 +
     * 6 = slot 51.
     */
    private static final Button ALMOND = new Button(Material.POTION, "console.almond", "assedio br acqua %p");

    private final BackroomsPlugin core;

    public Console(BackroomsPlugin core) {
        this.core = core;
    }

    /**
     * Checked at click time rather than at open, so the permission in force when a button is
     * pressed decides.
     */
    private static boolean staff(Player p) {
        return p.isOp() || p.hasPermission("backrooms.admin");
    }

    public void open(Player player, Player target) {
        Holder h = new Holder(target.getUniqueId());
        h.inv = Bukkit.createInventory(h, 54,
                Lang.c(player, "console.title", "player", target.getName()));

        // The first slot both shows the current state and flips it: when paused, it shows RED_DYE
        // and sends "resume".
        boolean paused = core.getDirector().paused(target);
        put(player, h, 0, new Button(paused ? Material.RED_DYE : Material.LIME_DYE,
                paused ? "console.paused" : "console.running",
                "bckr director " + (paused ? "resume" : "pause") + " %p"));
        put(player, h, 1, new Button(Material.LIGHT_BLUE_WOOL, "console.calm", "bckr director calm %p"));
        put(player, h, 2, new Button(Material.YELLOW_WOOL, "console.normal", "bckr director normal %p"));
        put(player, h, 3, new Button(Material.RED_WOOL, "console.tense", "bckr director tense %p"));
        put(player, h, 4, new Button(Material.CLOCK, "console.auto", "bckr director auto %p"));
        put(player, h, 6, new Button(Material.WRITABLE_BOOK, "console.diary", "bckr director diary %p"));
        put(player, h, 7, new Button(Material.COMPASS, "console.status", "bckr status %p"));
        // Its empty command makes onClick close the menu and stop before the staff check.
        put(player, h, 8, new Button(Material.BARRIER, "console.close", ""));

        // carte del livello del bersaglio (o senza livello) negli slot liberi
        BackroomsLevel here = core.getLevelRegistry().getByWorld(target.getWorld());
        // Free slots for cards: 9..26 (18 slots), then 36 + 6 = 42..44 (3 slots), then 52 and 53,
        // for 23 in total; any further cards are silently dropped.
        List<Integer> sc = new ArrayList<>();
        for (int s = 9; s <= 26; s++) sc.add(s);
        for (int s = 36 + SCREEN.size(); s <= 44; s++) sc.add(s);
        sc.add(52);
        sc.add(53); // in fondo all'ultima riga
        int used = 0;
        for (Card c : core.getDirector().cards()) {
            if (used >= sc.size()) break;
            // A card is skipped only when the target stands in a known level and the card lists
            // levels that do not include it; cards with no levels, and every card when the world
            // has no level, are shown.
            if (here != null && !c.levels().isEmpty() && !c.levels().contains(here.getId())) continue;
            // For example, an APPARITION card with id "smiler" gives "bckr apparition smiler %p",
            // while any other family gives "bckr scare <id> %p".
            String cmd = (c.family() == Card.Family.APPARITION ? "apparition" : "scare") + " " + c.id();
            put(player, h, sc.get(used++), new Button(CARD_ICONS.getOrDefault(c.id(), Material.PAPER),
                    "card:" + c.id(), "bckr " + cmd + " %p"));
        }

        // righe degli effetti
        row(player, h, 27, DARK);
        row(player, h, 36, SCREEN);
        row(player, h, 45, OTHER);
        if (Bukkit.getPluginManager().isPluginEnabled("Assedio"))
            put(player, h, 45 + OTHER.size(), ALMOND);

        player.openInventory(h.inv);
    }

    private void row(Player player, Holder h, int start, List<Button> buttons) {
        // The cap of nine keeps a long list from spilling into the next row's slots.
        for (int i = 0; i < buttons.size() && i < 9; i++) put(player, h, start + i, buttons.get(i));
    }

    private void put(Player player, Holder h, int slot, Button b) {
        ItemStack it = new ItemStack(b.icon());
        // Card labels skip translation: removing the five-character "card:" prefix from
        // "card:door" leaves the display name "door".
        String text = b.label().startsWith("card:") ? b.label().substring(5) : Lang.t(player, b.label());
        it.editMeta(m -> {
            m.displayName(Component.text(text, NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
            // The lore previews the command as a slash command, with %p replaced by a localized
            // player placeholder instead of a real name.
            if (!b.command().isEmpty())
                m.lore(List.of(Component.text("/" + b.command().replace("%p",
                        "<" + Lang.t(player, "console.player") + ">"), NamedTextColor.DARK_GRAY)
                        .decoration(TextDecoration.ITALIC, false)));
        });
        h.inv.setItem(slot, it);
        // Writing to the same slot twice replaces both the item and the mapped Button, so the two
        // stay in step.
        h.buttons.put(slot, b);
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        // The click is cancelled before any other check, so even clicks in the player's own
        // inventory below, such as shift-clicks, cannot move items into or out of the menu.
        if (!(e.getView().getTopInventory().getHolder(false) instanceof Holder h)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Slot numbers are only looked up for the menu itself; otherwise a bottom-inventory slot
        // index would trigger the menu button with the same number.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        Button b = h.buttons.get(e.getSlot());
        if (b == null) return;
        // Closing the view and dispatching happen in a task on the next tick rather than inside
        // the click event itself.
        Bukkit.getScheduler().runTask(core.getJavaPlugin(), () -> {
            p.closeInventory();
            // The view closes first, so even a non-staff viewer or the close button ends with the
            // menu shut.
            if (b.command().isEmpty() || !staff(p)) return;
            // The target is resolved by UUID at click time; if they have gone offline, the clicker
            // is told, with "?" standing in for the name.
            Player target = Bukkit.getPlayer(h.target);
            if (target == null) {
                p.sendMessage(Lang.c(p, "command.player-missing", "player", "?"));
                return;
            }
            // The command runs as the clicking player, so their own permissions still govern it,
            // and it uses the target's name as of this click.
            Bukkit.dispatchCommand(p, b.command().replace("%p", target.getName()));
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        // Any drag whose view has the console on top is cancelled, since drags can place items
        // across several slots of the menu without a click event.
        if (e.getView().getTopInventory().getHolder(false) instanceof Holder) e.setCancelled(true);
    }
}
