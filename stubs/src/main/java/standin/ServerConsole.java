// Stand-in for the Paper server API: the console start. It starts the server, loads the plug-in from the classpath as
// Paper would, then reads lines from standard input: a server command (bckr ...), or a client verb that plays a
// connected player (join, quit, as, tp, look, use, hit, click, ...; see USAGE), each firing the events a real client
// would, in the server's order. wait <ticks> lets time pass; stop (or the end of the input) disables the plug-in and exits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import io.papermc.paper.datacomponent.DataComponentTypes;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Container;
import org.bukkit.block.Lectern;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/**
 * A reader thread copies standard input into a queue and adds a final stop when the input ends.
 * Meanwhile main runs the server at one tick per 50 ms and takes queued lines only once the tick
 * count has passed the last wait. Each line goes through run, which splits it on spaces, picks a
 * verb and returns the ticks to wait, or -1 to exit; line does the same but steps the wait at
 * once. Argument helpers throw Usage, which run catches along with index errors and prints instead
 * of the verb's output. Each verb builds Bukkit events, calls them through the plugin manager,
 * then applies the effect unless the event is cancelled or denied.
 */
public final class ServerConsole {

    static final String USAGE = "usage: join|quit|op <name> | as <name> <command> | wait <ticks> | tp <name> <world> <x> <y> <z>"
            + " | look <name> <yaw> <pitch> | entities <name> | use <name> [x y z] | book <name> <page> | hit <name>"
            + " | sprint <name> on|off | jump <name> | drop <name> | hold <name> <slot> | swap <name> | click <name> <slot>"
            + " | place <name> <x> <y> <z> <material> | break <name> <x> <y> <z> | give <name> <material> [n] | inv <name>"
            + " | pack <name> accept|decline | stop | <command>";
    /** Reach of a block click (the block range 4.5 plus the server's slack) and of a hit. */
    private static final double BLOCK_REACH = 5.5;
    /** What a client eats or drinks by itself; other items only with the food or consumable component. */
    private static final Set<Material> CONSUMED = EnumSet.of(Material.APPLE, Material.BAKED_POTATO, Material.BEEF,
            Material.BEETROOT, Material.BEETROOT_SOUP, Material.BREAD, Material.CARROT, Material.CHICKEN,
            Material.CHORUS_FRUIT, Material.COD, Material.COOKED_BEEF, Material.COOKED_CHICKEN, Material.COOKED_COD,
            Material.COOKED_MUTTON, Material.COOKED_PORKCHOP, Material.COOKED_RABBIT, Material.COOKED_SALMON,
            Material.COOKIE, Material.DRIED_KELP, Material.ENCHANTED_GOLDEN_APPLE, Material.GLOW_BERRIES,
            Material.GOLDEN_APPLE, Material.GOLDEN_CARROT, Material.HONEY_BOTTLE, Material.MELON_SLICE,
            Material.MILK_BUCKET, Material.MUSHROOM_STEW, Material.MUTTON, Material.POISONOUS_POTATO,
            Material.PORKCHOP, Material.POTATO, Material.POTION, Material.PUFFERFISH, Material.PUMPKIN_PIE,
            Material.RABBIT, Material.RABBIT_STEW, Material.ROTTEN_FLESH, Material.SALMON, Material.SPIDER_EYE,
            Material.SUSPICIOUS_STEW, Material.SWEET_BERRIES, Material.TROPICAL_FISH);
    private static final double HIT_REACH = 4;

    private ServerConsole() {
    }

    /** Bad arguments: the message, or the usage line when null. */
    private static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message, null, false, false);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(new File(System.getProperty("standin.dir", "run")), System.out);
        server.loadPlugins();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (true) {
            long start = System.nanoTime();
            while (server.getCurrentTick() >= waitUntil && !lines.isEmpty()) {
                int wait = run(server, lines.poll());
                if (wait < 0) {
                    System.exit(0);
                }
                waitUntil = server.getCurrentTick() + wait;
            }
            server.tick();
            long left = 50_000_000L - (System.nanoTime() - start);
            if (left > 0) {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            }
        }
    }

    /** Runs one console line as the console loop does; {@code wait <n>} steps the n ticks at once. */
    public static void line(StandInServer server, String line) {
        int wait = run(server, line);
        if (wait > 0) {
            server.tick(wait);
        }
    }

    /** Runs a line; returns the ticks it asks to wait, -1 after stop. */
    private static int run(StandInServer server, String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return 0;
        }
        server.print("> " + line);
        String[] w = line.split(" +");
        try {
            switch (w[0]) {
                case "stop" -> {
                    server.stop();
                    return -1;
                }
                case "wait" -> {
                    return (int) num(w[1]);
                }
                case "join" -> server.join(w[1]);
                case "op" -> {
                    player(server, w[1]).setOp(true);
                    server.print("Made " + w[1] + " a server operator");
                }
                case "quit" -> server.quit(w[1]);
                case "as" -> {
                    String[] a = line.split(" +", 3);
                    server.playerCommand(player(server, a[1]), a.length > 2 ? a[2] : "");
                }
                case "tp" -> tp(server, player(server, w[1]), w);
                case "look" -> look(server, player(server, w[1]), (float) num(w[2]), (float) num(w[3]));
                case "entities" -> entities(server, player(server, w[1]));
                case "use" -> {
                    CraftPlayer p = player(server, w[1]);
                    if (w.length > 2) {
                        useOn(server, p, block(p, w, 2), null, null);
                    } else {
                        useAir(server, p);
                    }
                }
                case "book" -> book(server, player(server, w[1]), (int) num(w[2]));
                case "hit" -> hit(server, player(server, w[1]));
                case "sprint" -> sprint(server, player(server, w[1]), onOff(w[2]));
                case "jump" -> jump(server, player(server, w[1]));
                case "drop" -> drop(server, player(server, w[1]));
                case "hold" -> {
                    CraftPlayer p = player(server, w[1]);
                    int slot = (int) num(w[2]);
                    if (slot < 0 || slot > 8) {
                        throw new Usage("* hotbar slots are 0-8");
                    }
                    p.getInventory().setHeldItemSlot(slot);
                    server.print("* " + p.getName() + " holds " + item(p.getInventory().getItemInMainHand()));
                }
                case "swap" -> swap(server, player(server, w[1]));
                case "click" -> click(server, player(server, w[1]), (int) num(w[2]));
                case "place" -> {
                    CraftPlayer p = player(server, w[1]);
                    place(server, p, block(p, w, 2), material(w[5]));
                }
                case "break" -> {
                    CraftPlayer p = player(server, w[1]);
                    breakBlock(server, p, block(p, w, 2));
                }
                case "give" -> give(server, player(server, w[1]), material(w[2]), w.length > 3 ? (int) num(w[3]) : 1);
                case "inv" -> inv(server, player(server, w[1]));
                case "pack" -> pack(server, player(server, w[1]), w[2]);
                default -> {
                    if (server.getPluginCommand(w[0]) == null) {
                        throw new Usage(null);
                    }
                    server.dispatchCommand(server.getConsoleSender(), line);
                }
            }
        } catch (ArrayIndexOutOfBoundsException | Usage e) {
            server.print(e instanceof Usage && e.getMessage() != null ? e.getMessage() : USAGE);
        }
        return 0;
    }

    // ---- arguments ----

    private static CraftPlayer player(StandInServer server, String name) {
        CraftPlayer p = server.player(name);
        if (p == null) {
            throw new Usage("no player " + name);
        }
        return p;
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Usage(null);
        }
    }

    private static boolean onOff(String s) {
        if (!s.equals("on") && !s.equals("off")) {
            throw new Usage(null);
        }
        return s.equals("on");
    }

    private static Material material(String s) {
        Material m = Material.matchMaterial(s);
        if (m == null || m.isAir()) {
            throw new Usage("unknown material " + s);
        }
        return m;
    }

    /** The block at w[i], w[i+1], w[i+2] in the player's world. */
    private static Block block(CraftPlayer p, String[] w, int i) {
        return p.getWorld().getBlockAt((int) Math.floor(num(w[i])), (int) Math.floor(num(w[i + 1])),
                (int) Math.floor(num(w[i + 2])));
    }

    private static String at(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    private static String item(ItemStack item) {
        if (item == null || item.isEmpty()) {
            return "nothing";
        }
        String name = item.getItemMeta() instanceof StandInItemMeta m
                && m.components.get(StandInItemMeta.CUSTOM_NAME) instanceof Component c ? " \"" + text(c) + "\"" : "";
        return item.getAmount() + " " + item.getType().getKey().getKey() + name;
    }

    private static String text(Component c) {
        return StandInServer.plain(LegacyComponentSerializer.legacySection().serialize(c));
    }

    private static <T extends Event> T call(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    // ---- moving and looking ----

    /** As the vanilla /tp: PlayerTeleportEvent (COMMAND); whole x and z are the block's centre, the look is kept. */
    private static void tp(StandInServer server, CraftPlayer p, String[] w) {
        World world = server.getWorld(w[2]);
        if (world == null) {
            throw new Usage("no world " + w[2]);
        }
        double x = num(w[3]) + (w[3].contains(".") ? 0 : 0.5);
        double z = num(w[5]) + (w[5].contains(".") ? 0 : 0.5);
        p.teleport(new Location(world, x, num(w[4]), z, p.getYaw(), p.getPitch()), PlayerTeleportEvent.TeleportCause.COMMAND);
    }

    /** The client turns: PlayerMoveEvent with the new rotation; kept unless cancelled. */
    private static void look(StandInServer server, CraftPlayer p, float yaw, float pitch) {
        Location to = p.getLocation();
        to.setYaw(yaw);
        to.setPitch(Math.max(-90, Math.min(90, pitch)));
        if (!call(new PlayerMoveEvent(p, p.getLocation(), to.clone())).isCancelled()) {
            p.setRotation(to.getYaw(), to.getPitch());
        }
        server.print(String.format(Locale.ROOT, "* %s looks at yaw %.0f, pitch %.0f", p.getName(), p.getYaw(), p.getPitch()));

    }

    /** The angle between the player's view and the entity (its feet or its eyes, the nearer). */
    private static double lookAngle(CraftPlayer p, Entity e) {
        Location eye = p.getEyeLocation();
        double angle = 180;
        for (Location at : e instanceof LivingEntity l ? List.of(l.getLocation(), l.getEyeLocation()) : List.of(e.getLocation())) {
            Vector to = at.toVector().subtract(eye.toVector());
            angle = Math.min(angle, to.lengthSquared() < 1e-9 ? 0 : Math.toDegrees(eye.getDirection().angle(to)));
        }
        return angle;
    }

    /** Whether the player looks at the entity: within 30 degrees of the view and nothing solid between. */
    private static boolean looksAt(CraftPlayer p, Entity e) {
        return lookAngle(p, e) < 30 && p.hasLineOfSight(e);
    }

    private static String kind(Entity e) {
        for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.getPackageName().equals("org.bukkit.entity")) {
                    return i.getSimpleName() + (e instanceof Item drop ? " (" + item(drop.getItemStack()) + ")"
                            : e.getName().replace(" ", "").equals(i.getSimpleName()) ? "" : " \"" + e.getName() + "\"");
                }
            }
        }
        return e.getName();
    }

    /** The entities within 32 blocks, nearest first: kind, distance, whether the player looks at them. */
    private static void entities(StandInServer server, CraftPlayer p) {
        List<Entity> near = new ArrayList<>(p.getNearbyEntities(32, 32, 32));
        near.removeIf(e -> e.getLocation().distance(p.getLocation()) > 32);
        near.sort(Comparator.comparingDouble(e -> e.getLocation().distance(p.getLocation())));
        server.print("* " + near.size() + " entities within 32 blocks of " + p.getName());
        for (Entity e : near) {
            server.print(String.format(Locale.ROOT, "  %s at %.1f blocks%s%s", kind(e), e.getLocation().distance(p.getLocation()),
                    looksAt(p, e) ? ", looked at" : "", p.canSee(e) ? "" : ", hidden from " + p.getName())
                    + (e instanceof StandInEntity s && s.glowing ? ", glowing" : ""));
        }
    }

    // ---- right click ----

    private static ItemStack held(CraftPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        return hand.isEmpty() ? null : hand;
    }

    /** Right click in the air: PlayerInteractEvent RIGHT_CLICK_AIR; a written book in hand opens, food is eaten. */
    private static void useAir(StandInServer server, CraftPlayer p) {
        server.print("* " + p.getName() + " right-clicks the air with " + item(held(p)));
        PlayerInteractEvent e = call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held(p), null, BlockFace.SELF,
                EquipmentSlot.HAND, null));
        if (e.useItemInHand() != Event.Result.DENY && held(p) != null && held(p).getType() == Material.WRITTEN_BOOK) {
            showBook(p, held(p));
        } else if (e.useItemInHand() != Event.Result.DENY && consumable(held(p))) {
            consume(server, p, held(p));
        }
    }

    private static boolean consumable(ItemStack item) {
        return item != null && (CONSUMED.contains(item.getType()) || item.getData(DataComponentTypes.FOOD) != null
                || item.getData(DataComponentTypes.CONSUMABLE) != null);
    }

    /** The client finishes eating or drinking: PlayerItemConsumeEvent; unless cancelled, the item is used up. */
    private static void consume(StandInServer server, CraftPlayer p, ItemStack hand) {
        ItemStack one = hand.clone();
        one.setAmount(1);
        if (call(new PlayerItemConsumeEvent(p, hand.clone())).isCancelled()) {
            server.print("* " + p.getName() + " could not consume " + item(one));
            return;
        }
        server.print("* " + p.getName() + " consumed " + item(one));
        // Unlike the game, eating happens at once rather than after the use time and gives no food
        // or effects. A stew, potion or milk bucket just shrinks by one, where the game leaves a
        // bowl, glass bottle or bucket.
        if (p.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
        }
    }

    /**
     * Right click on a block, the face toward the player: PlayerInteractEvent RIGHT_CLICK_BLOCK, then unless denied the
     * block reacts (doors, trapdoors, gates open, a lever flips, containers and lecterns open, a book comes off a
     * chiseled bookshelf); otherwise the held item is used on it (flint and steel lights fire through BlockIgniteEvent,
     * a block is placed against the face). {@code item} and {@code face}, when given, are the ones the place verb picks.
     */
    private static void useOn(StandInServer server, CraftPlayer p, Block b, ItemStack item, BlockFace clicked) {
        Location eye = p.getEyeLocation();
        Vector d = eye.toVector().subtract(new Vector(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5));
        double nx = Math.max(b.getX(), Math.min(b.getX() + 1, eye.getX())) - eye.getX();
        double ny = Math.max(b.getY(), Math.min(b.getY() + 1, eye.getY())) - eye.getY();
        double nz = Math.max(b.getZ(), Math.min(b.getZ() + 1, eye.getZ())) - eye.getZ();
        if (Math.sqrt(nx * nx + ny * ny + nz * nz) > BLOCK_REACH) {
            server.print("* " + at(b) + " is out of " + p.getName() + "'s reach");
            return;
        }
        double ax = Math.abs(d.getX()), ay = Math.abs(d.getY()), az = Math.abs(d.getZ()), m = Math.max(ax, Math.max(ay, az));
        BlockFace face = clicked != null ? clicked : ay == m ? (d.getY() > 0 ? BlockFace.UP : BlockFace.DOWN)
                : ax == m ? (d.getX() > 0 ? BlockFace.EAST : BlockFace.WEST) : (d.getZ() > 0 ? BlockFace.SOUTH : BlockFace.NORTH);
        Vector pos = (clicked != null ? face.getDirection() : d.multiply(1 / Math.max(m, 1e-9)))
                .multiply(0.5).add(new Vector(0.5, 0.5, 0.5));
        ItemStack hand = item != null ? item : held(p);
        PlayerInteractEvent e = call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand, b, face, EquipmentSlot.HAND, pos));
        if (e.useInteractedBlock() != Event.Result.DENY && !p.isSneaking() && interact(server, p, b, face, pos)) {
            return;
        }
        if (e.useItemInHand() == Event.Result.DENY || hand == null || hand.isEmpty()) {
            return;
        }
        Block to = b.getRelative(face);
        if ((hand.getType() == Material.FLINT_AND_STEEL || hand.getType() == Material.FIRE_CHARGE)
                && b.getType() == Material.TNT) {
            b.setType(Material.AIR);
            p.getWorld().spawn(b.getLocation().add(0.5, 0, 0.5), TNTPrimed.class, t -> t.setSource(p));
            server.print("* TNT primed at " + at(b));
        } else if (hand.getType() == Material.FLINT_AND_STEEL && to.getType().isAir()) {
            // Unlike the game in survival, the flint and steel loses no durability here, and
            // priming TNT above does not use any either.
            if (!call(new BlockIgniteEvent(to, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, p)).isCancelled()) {
                Material below = to.getRelative(BlockFace.DOWN).getType();
                to.setType(below == Material.SOUL_SOIL || below == Material.SOUL_SAND ? Material.SOUL_FIRE : Material.FIRE);
                server.print("* fire at " + at(to));
            }
        } else if (hand.getType().isBlock() && p.getGameMode() != GameMode.ADVENTURE
                && (to.getType().isAir() || to.getType() == Material.WATER)) {
            // Only air or water is replaced, and the new block gets its type's default data with
            // no facing from the click and no check for entities in the way. The game also
            // replaces blocks such as grass and orients the block it places.
            BlockData before = to.getBlockData();
            BlockState replaced = to.getState();
            to.setType(hand.getType());
            if (call(new BlockPlaceEvent(to, replaced, b, hand, p, true, EquipmentSlot.HAND)).isCancelled()) {
                to.setBlockData(before, false);
                server.print("* placing " + hand.getType().getKey().getKey() + " at " + at(to) + " was refused");
                return;
            }
            if (p.getGameMode() != GameMode.CREATIVE) {
                hand.setAmount(hand.getAmount() - 1);
            }
            server.print("* " + hand.getType().getKey().getKey() + " placed at " + at(to));
        } else if (hand.getType() == Material.WRITTEN_BOOK) {
            showBook(p, hand);
        } else if (consumable(hand)) {
            consume(server, p, hand);
        }
    }

    /** What the clicked block does by itself; false when it does nothing. */
    private static boolean interact(StandInServer server, CraftPlayer p, Block b, BlockFace face, Vector pos) {
        BlockData data = b.getBlockData();
        Material type = b.getType();
        if (data instanceof Openable o && type != Material.IRON_DOOR && type != Material.IRON_TRAPDOOR) {
            boolean open = !o.isOpen();
            o.setOpen(open);
            b.setBlockData(o);
            if (o instanceof Door door) {
                Block other = b.getRelative(0, door.getHalf() == Bisected.Half.TOP ? -1 : 1, 0);
                if (other.getBlockData() instanceof Door half) {
                    half.setOpen(open);
                    other.setBlockData(half);
                }
            }
            server.print("* " + type.getKey().getKey() + " at " + at(b) + (open ? " opened" : " closed"));
            return true;
        }
        if (type == Material.LEVER && data instanceof StandInBlockData s) {
            s.put("powered", String.valueOf(!Boolean.parseBoolean(s.get("powered"))));
            b.setBlockData(s);
            server.print("* lever at " + at(b) + " powered=" + s.get("powered"));
            return true;
        }
        BlockState state = b.getState(false);
        if (state instanceof Lectern lectern) {
            ItemStack book = lectern.getInventory().getItem(0);
            if (book == null) {
                return false;
            }
            if (p.openInventory(lectern.getInventory()) != null) {
                showBook(p, book);
            }
            return true;
        }
        if (state instanceof ChiseledBookshelf shelf && data instanceof Directional dir && dir.getFacing() == face) {
            int slot = shelf.getSlot(pos);
            ItemStack book = slot < 0 ? null : shelf.getInventory().getItem(slot);
            if (book == null) {
                return false;
            }
            shelf.getInventory().setItem(slot, null);
            for (ItemStack left : p.getInventory().addItem(book).values()) {
                p.getWorld().dropItem(p.getLocation(), left);
            }
            server.print("* " + p.getName() + " took " + item(book) + " from the shelf at " + at(b));
            return true;
        }
        if (state instanceof Container container) {
            // A chest opens here even with a solid block on top, which keeps it shut in the game.
            p.openInventory(container.getInventory());
            return true;
        }
        return false;
    }

    private static void showBook(CraftPlayer p, ItemStack book) {
        List<Component> pages = pages(book);
        for (int i = 0; i < pages.size(); i++) {
            p.show("book", "page " + (i + 1) + ": " + text(pages.get(i)) + (command(pages.get(i)) == null ? "" : " [click]"));
        }
    }

    private static List<Component> pages(ItemStack book) {
        return book != null && book.getItemMeta() instanceof StandInItemMeta m
                && m.components.get("minecraft:written_book_content") instanceof StandInItemMeta.BookContent c
                ? c.pages() : List.of();
    }

    /** The command a click on this text runs, or null. */
    private static String command(Component c) {
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            return click.value();
        }
        for (Component child : c.children()) {
            String command = command(child);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    /** Clicks the text of a page of the open book (a lectern's, or the one in hand): its command runs as the player's. */
    private static void book(StandInServer server, CraftPlayer p, int page) {
        InventoryView view = p.getOpenInventory();
        ItemStack book = view.getType() == InventoryType.LECTERN ? view.getTopInventory().getItem(0) : held(p);
        List<Component> pages = pages(book);
        String command = page >= 1 && page <= pages.size() ? command(pages.get(page - 1)) : null;
        if (command == null) {
            throw new Usage("* no clickable text on page " + page + " of " + p.getName() + "'s open book");
        }
        server.playerCommand(p, command);
    }

    // ---- left click ----

    /** Attacks the living entity the player looks at within reach (EntityDamageByEntityEvent); else swings at the air. */
    private static void hit(StandInServer server, CraftPlayer p) {
        LivingEntity target = null;
        for (Entity e : p.getNearbyEntities(HIT_REACH, HIT_REACH, HIT_REACH)) {
            if (e instanceof LivingEntity l && !l.isDead() && looksAt(p, e)
                    && l.getEyeLocation().distance(p.getEyeLocation()) <= HIT_REACH
                    && (target == null || lookAngle(p, e) < lookAngle(p, target))) {
                target = l;
            }
        }
        if (target == null) {
            call(new PlayerInteractEvent(p, Action.LEFT_CLICK_AIR, held(p), null, BlockFace.SELF, EquipmentSlot.HAND, null));
            server.print("* " + p.getName() + " swings at nothing");
            return;
        }
        double before = target.getHealth();
        // The flat attack damage attribute is applied. The game also scales it by the attack
        // cooldown and adds criticals and enchantments.
        target.damage(p.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), p);
        server.print(String.format(Locale.ROOT, "* %s hits %s: health %.1f -> %.1f", p.getName(), kind(target), before,
                target.getHealth()));
    }

    /** Left click on a block, then BlockBreakEvent; unless cancelled the block goes, dropping itself in survival. */
    private static void breakBlock(StandInServer server, CraftPlayer p, Block b) {
        if (b.getType().isAir() || p.getGameMode() == GameMode.ADVENTURE || p.getGameMode() == GameMode.SPECTATOR) {
            throw new Usage("* " + p.getName() + " cannot break " + b.getType().getKey().getKey() + " at " + at(b));
        }
        // The face is always UP here, while the client sends the face it actually clicked.
        call(new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, held(p), b, BlockFace.UP, EquipmentSlot.HAND, null));
        Material type = b.getType();
        if (call(new BlockBreakEvent(b, p)).isCancelled()) {
            server.print("* breaking " + type.getKey().getKey() + " at " + at(b) + " was refused");
            return;
        }
        b.setType(Material.AIR);
        // Any block drops its own item here whatever the tool, whereas the game uses loot tables:
        // stone gives cobblestone, and an ore broken by hand gives nothing.
        if (p.getGameMode() == GameMode.SURVIVAL && type.isItem()) {
            p.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        }
        server.print("* " + type.getKey().getKey() + " at " + at(b) + " broken");
    }

    // ---- blocks and items ----

    /** Places a block of {@code type} from the inventory (selected into the hand first): a right click on a neighbour. */
    private static void place(StandInServer server, CraftPlayer p, Block b, Material type) {
        PlayerInventory inv = p.getInventory();
        ItemStack item = null;
        for (int slot = 0; slot < 9 && item == null; slot++) {
            ItemStack s = inv.getItem((inv.getHeldItemSlot() + slot) % 9);
            if (s != null && s.getType() == type) {
                inv.setHeldItemSlot((inv.getHeldItemSlot() + slot) % 9);
                item = s;
            }
        }
        if (item == null && p.getGameMode() != GameMode.CREATIVE) {
            throw new Usage("* " + p.getName() + " has no " + type.getKey().getKey() + " in the hotbar");
        }
        for (BlockFace f : new BlockFace[]{BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST,
                BlockFace.UP}) {
            Block against = b.getRelative(f);
            if (!against.getType().isAir()) {
                useOn(server, p, against, item != null ? item : new ItemStack(type), f.getOppositeFace());
                return;
            }
        }
        throw new Usage("* nothing to place against at " + at(b));
    }

    /** Q: one of the held item is thrown (PlayerDropItemEvent); a cancelled drop goes back into the hand. */
    private static void drop(StandInServer server, CraftPlayer p) {
        PlayerInventory inv = p.getInventory();
        ItemStack hand = held(p);
        if (hand == null) {
            throw new Usage("* " + p.getName() + " holds nothing");
        }
        int slot = inv.getHeldItemSlot();
        ItemStack one = hand.clone();
        one.setAmount(1);
        hand.setAmount(hand.getAmount() - 1);
        inv.setItem(slot, hand);
        Location eye = p.getEyeLocation().subtract(0, 0.3, 0);
        Item drop = Entities.create(p.getWorld(), eye, Item.class);
        drop.setItemStack(one);
        // The throw velocity is fixed here, while the game adds a small random spread to a dropped
        // item.
        drop.setVelocity(eye.getDirection().multiply(0.3).add(new Vector(0, 0.1, 0)));
        if (call(new PlayerDropItemEvent(p, drop)).isCancelled()) {
            ItemStack back = drop.getItemStack();
            ItemStack now = inv.getItem(slot);
            if (now == null) {
                inv.setItem(slot, back);
            } else if (now.isSimilar(back)) {
                now.setAmount(now.getAmount() + back.getAmount());
            } else {
                inv.addItem(back);
            }
            server.print("* dropping " + item(back) + " was refused");
        } else if (!drop.isDead()) {
            Entities.add(drop);
            server.print("* " + p.getName() + " dropped " + item(drop.getItemStack()));
        } else {
            server.print("* " + item(one) + " vanished");
        }
    }

    /** F: PlayerSwapHandItemsEvent; unless cancelled the two hands swap. */
    private static void swap(StandInServer server, CraftPlayer p) {
        PlayerInventory inv = p.getInventory();
        ItemStack main = inv.getItemInMainHand(), off = inv.getItemInOffHand();
        if (call(new PlayerSwapHandItemsEvent(p, main)).isCancelled()) {
            server.print("* swapping hands was refused");
            return;
        }
        inv.setItemInMainHand(off);
        inv.setItemInOffHand(main);
        server.print("* main hand " + item(off) + ", off hand " + item(main));
    }

    /** A left click on a raw slot of the open window (InventoryClickEvent); unless cancelled, slot and cursor trade. */
    private static void click(StandInServer server, CraftPlayer p, int raw) {
        InventoryView view = p.getOpenInventory();
        InventoryType.SlotType type = view.getSlotType(raw);
        if (type == InventoryType.SlotType.OUTSIDE) {
            throw new Usage("* no slot " + raw + " in " + p.getName() + "'s " + view.getType() + " window");
        }
        ItemStack slot = view.getItem(raw);
        ItemStack cursor = p.getItemOnCursor();
        boolean slotEmpty = slot == null || slot.isEmpty();
        InventoryAction action = slotEmpty && cursor.isEmpty() ? InventoryAction.NOTHING
                : cursor.isEmpty() ? InventoryAction.PICKUP_ALL
                : slotEmpty || slot.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        if (call(new InventoryClickEvent(view, type, raw, ClickType.LEFT, action)).isCancelled()) {
            server.print("* the click on slot " + raw + " was cancelled");
            return;
        }
        if (p.getOpenInventory() != view) {
            return; // the click closed the window
        }
        switch (action) {
            case PICKUP_ALL -> {
                p.setItemOnCursor(slot);
                view.setItem(raw, null);
            }
            case PLACE_ALL -> {
                if (slotEmpty) {
                    view.setItem(raw, cursor);
                    p.setItemOnCursor(null);
                } else {
                    int moved = Math.min(cursor.getAmount(), slot.getMaxStackSize() - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    cursor.setAmount(cursor.getAmount() - moved);
                    p.setItemOnCursor(cursor);
                }
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(raw, cursor);
                p.setItemOnCursor(slot);
            }
            default -> {
            }
        }
        server.print("* slot " + raw + " " + item(view.getItem(raw)) + ", cursor " + item(p.getItemOnCursor()));
    }

    /** As the vanilla /give: into the inventory, what does not fit dropped at the feet. */
    private static void give(StandInServer server, CraftPlayer p, Material type, int amount) {
        for (ItemStack left : p.getInventory().addItem(new ItemStack(type, amount)).values()) {
            p.getWorld().dropItem(p.getLocation(), left);
        }
        server.print("Gave " + amount + " [" + type.getKey().getKey() + "] to " + p.getName());
    }

    private static void inv(StandInServer server, CraftPlayer p) {
        PlayerInventory inv = p.getInventory();
        StringBuilder line = new StringBuilder("* " + p.getName() + " holds slot " + inv.getHeldItemSlot() + ":");
        ItemStack[] all = inv.getContents();
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && !all[i].isEmpty()) {
                line.append(' ').append(i).append('=').append(item(all[i])).append(';');
            }
        }
        if (!p.getItemOnCursor().isEmpty()) {
            line.append(" cursor=").append(item(p.getItemOnCursor()));
        }
        server.print(line.toString());
    }

    // ---- movement ----

    /** PlayerToggleSprintEvent; the player sprints (or stops) unless cancelled. */
    private static void sprint(StandInServer server, CraftPlayer p, boolean on) {
        if (p.isSprinting() != on && !call(new PlayerToggleSprintEvent(p, on)).isCancelled()) {
            p.setSprinting(on);
        }
        server.print("* " + p.getName() + (p.isSprinting() ? " sprints" : " does not sprint"));
    }

    /** From the ground: PlayerJumpEvent, then the player is in the air until it lands. */
    private static void jump(StandInServer server, CraftPlayer p) {
        if (!p.isOnGround()) {
            throw new Usage("* " + p.getName() + " is not on the ground");
        }
        Location from = p.getLocation();
        if (!call(new PlayerJumpEvent(p, from, from.clone().add(0, 0.42, 0))).isCancelled()) {
            p.jump();
            server.print("* " + p.getName() + " jumps");
        }
    }

    /** The client's answer to the pack requests it holds: accepted, downloaded, loaded; or declined. */
    private static void pack(StandInServer server, CraftPlayer p, String answer) {
        List<PlayerResourcePackStatusEvent.Status> statuses = switch (answer) {
            case "accept" -> List.of(PlayerResourcePackStatusEvent.Status.ACCEPTED,
                    PlayerResourcePackStatusEvent.Status.DOWNLOADED, PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED);
            case "decline" -> List.of(PlayerResourcePackStatusEvent.Status.DECLINED);
            default -> throw new Usage(null);
        };
        if (p.packs().isEmpty()) {
            throw new Usage("* " + p.getName() + " has no resource pack offered");
        }
        for (java.util.UUID id : p.packs()) {
            for (PlayerResourcePackStatusEvent.Status s : statuses) {
                call(new PlayerResourcePackStatusEvent(p, id, s));
            }
        }
        server.print("* " + p.getName() + " answered " + statuses.get(statuses.size() - 1) + " to " + p.packs().size() + " pack(s)");
    }
}
