package com.f66.backrooms.item;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.BackroomsLevel;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemLore;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Supplies dropped near players inside the levels: battery, chocolate, painkillers, mirror and chalk,
 * with their effects on use.
 */
public final class Supplies implements Listener {

    public static final NamespacedKey ID = NamespacedKey.fromString("backrooms:item");
    /** Remaining uses of a piece of chalk. */
    private static final NamespacedKey USES = NamespacedKey.fromString("backrooms:uses");

    /** All the supply ids; also used to validate the config. */
    public static final List<String> ALL = List.of("pila", "cioccolato", "antidolorifici", "specchio", "gessetto");

    private final BackroomsPlugin core;

    /** Per-player spawn state for the current level. */
    private static final class Visit {
        String level = "";
        int placed;
        int nextTry;
        int seconds;
        /** Dropped supplies, removed on logout/stop. */
        final List<Entity> dropped = new ArrayList<>();
        /** The chalk marks on the walls, oldest first. */
        final List<Entity> marks = new ArrayList<>();
    }

    private final Map<UUID, Visit> visits = new HashMap<>();

    // Config, filled by loadConfig.
    private boolean enabled = true;
    private Set<String> excluded = Set.of("raid_0", "raid_1", "raid_2");
    private int[] everySeconds = {60, 120};
    private int[] distance = {15, 35};
    private int firstAfter = 30;
    private final Map<String, Integer> weights = new LinkedHashMap<>(Map.of(
            "pila", 50, "cioccolato", 25, "antidolorifici", 10, "specchio", 5, "gessetto", 10));
    private boolean glowing = true;
    private double chocolateBreath = 0.5;
    private double chocolateSanity = 10;
    private int painkillerSeconds = 15;
    private int painkillerLevel = 1;
    private int mirrorSeconds = 5;

    public Supplies(BackroomsPlugin core) {
        this.core = core;
    }

    public void loadConfig(ConfigurationSection cfg) {
        if (cfg == null) return;
        enabled = cfg.getBoolean("enabled", true);
        // A missing or non-list value keeps the current exclusions.
        excluded = cfg.isList("levels_excluded") ? Set.copyOf(cfg.getStringList("levels_excluded")) : excluded;
        everySeconds = range(cfg, "every_seconds", 60, 120);
        distance = range(cfg, "distance", 15, 35);
        glowing = cfg.getBoolean("glowing", true);
        firstAfter = cfg.getInt("first_after_seconds", 30);
        ConfigurationSection w = cfg.getConfigurationSection("weights");
        if (w != null) {
            // The table is cleared only when a weights section exists. Unknown ids are skipped and
            // negative weights become 0.
            weights.clear();
            for (String id : w.getKeys(false)) {
                if (ALL.contains(id)) weights.put(id, Math.max(0, w.getInt(id)));
            }
        }
        chocolateBreath = cfg.getDouble("chocolate_breath", 0.5);
        chocolateSanity = cfg.getDouble("chocolate_sanity", 10);
        painkillerSeconds = cfg.getInt("painkiller_seconds", 15);
        painkillerLevel = Math.max(0, cfg.getInt("painkiller_level", 1));
        mirrorSeconds = Math.max(1, cfg.getInt("mirror_seconds", 5));
        chalkUses = Math.max(1, cfg.getInt("chalk_uses", 12));
        chalkMarks = Math.max(1, cfg.getInt("chalk_max_marks", 40));
    }

    /** How many chalk marks a player can have at once; past it the oldest is removed. */
    private int chalkMarks = 40;

    /** How many marks a piece of chalk makes before it's used up. */
    private int chalkUses = 12;

    private static int[] range(ConfigurationSection cfg, String key, int defMin, int defMax) {
        List<Integer> list = cfg.getIntegerList(key);
        // Only a list of exactly two entries is used, in either order: [120, 60] becomes {60,
        // 120}. Any other length falls back to the defaults.
        return list.size() == 2
                ? new int[]{Math.min(list.get(0), list.get(1)), Math.max(list.get(0), list.get(1))}
                : new int[]{defMin, defMax};
    }

    // ---------------------------------------------------------------------
    // The objects
    // ---------------------------------------------------------------------

    /** A fresh supply by id. */
    public ItemStack make(String id) {
        return item(id, chalkUses);
    }

    /** Builds the supply item; uses only matters for the chalk and is ignored by the others.
     *  Mirror and chalk don't stack. */
    public static ItemStack item(String id, int uses) {
        if (!ALL.contains(id)) return null;
        Material material = switch (id) {
            case "antidolorifici" -> Material.SUGAR;
            case "cioccolato" -> Material.COOKIE;
            case "specchio" -> Material.PAPER;
            case "gessetto" -> Material.FLINT;
            default -> Material.IRON_NUGGET;    // pila
        };
        ItemStack item = new ItemStack(material);
        item.setData(DataComponentTypes.ITEM_MODEL, Key.key("backrooms", id));
        item.setData(DataComponentTypes.CUSTOM_NAME, Lang.c("item." + id + ".name")
                .decoration(TextDecoration.ITALIC, false));
        if ("cioccolato".equals(id)) {
            // Small snack that can be eaten even when full.
            item.setData(DataComponentTypes.FOOD, FoodProperties.food().nutrition(2).saturation(1f).canAlwaysEat(true).build());
        }
        if ("antidolorifici".equals(id)) {
            // Consumed in a second, without particles.
            item.setData(DataComponentTypes.CONSUMABLE, Consumable.consumable()
                    .consumeSeconds(1f).animation(ItemUseAnimation.EAT).hasConsumeParticles(false).build());
        }
        // With a stack size of 1, each piece of chalk has its own uses tag, so one mark wears down
        // only one piece.
        if ("specchio".equals(id) || "gessetto".equals(id)) item.setData(DataComponentTypes.MAX_STACK_SIZE, 1);
        item.editMeta(meta -> {
            meta.getPersistentDataContainer().set(ID, PersistentDataType.STRING, id);
            // Only the chalk carries the uses tag.
            if ("gessetto".equals(id)) meta.getPersistentDataContainer().set(USES, PersistentDataType.INTEGER, uses);
        });
        lore(item, id, uses);
        return item;
    }

    /** The description, with the remaining uses; also refreshed as the chalk wears down. */
    private static void lore(ItemStack item, String id, int uses) {
        item.setData(DataComponentTypes.LORE, ItemLore.lore(List.of(
                Lang.c("item." + id + ".lore", "n", uses).decoration(TextDecoration.ITALIC, false))));
    }

    public static String idOf(ItemStack item) {
        if (item == null) return null;
        // Items without the tag give null, meaning they are not a supply.
        return item.getPersistentDataContainer().get(ID, PersistentDataType.STRING);
    }

    // ---------------------------------------------------------------------
    // Effects
    // ---------------------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        String id = idOf(event.getItem());
        if (id == null) return;
        Player player = event.getPlayer();
        switch (id) {
            case "cioccolato" -> {
                core.getStamina().add(player, chocolateBreath);
                core.getMind().add(player, chocolateSanity);
            }
            case "antidolorifici" -> player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION,
                    painkillerSeconds * 20, painkillerLevel, false, false, true));
            default -> {
            }
        }
    }

    @EventHandler
    public void onUse(PlayerInteractEvent event) {
        if (event.useItemInHand() == Event.Result.DENY) return;
        // Only main-hand events are handled, so one click is never acted on twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        String id = idOf(item);
        if (id == null) return;
        Player player = event.getPlayer();
        // A right click on an interactable block (door, chest...) goes to the block unless sneaking:
        // battery and mirror are not used then.
        if (("pila".equals(id) || "specchio".equals(id))
                && event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null
                && event.getClickedBlock().getType().isInteractable()
                && !player.isSneaking() && event.useInteractedBlock() != Event.Result.DENY) return;
        // Repeated clicks right after a use are swallowed.
        if (("pila".equals(id) || "specchio".equals(id)) && tooSoon(player)) {
            event.setCancelled(true);
            return;
        }
        switch (id) {
            case "pila" -> {
                event.setCancelled(true);
                int outcome = core.getTorch().recharge(player);
                // Outcome 1 is the only one that uses up a battery. Outcome 2 and any other value
                // only show a message.
                if (outcome == 1) {
                    item.setAmount(item.getAmount() - 1);
                } else {
                    player.sendActionBar(Lang.c(player, outcome == 2 ? "item.pila.full" : "item.pila.no-torch"));
                }
            }
            case "specchio" -> {
                event.setCancelled(true);
                // Both the hiding and the invisibility last mirrorSeconds × 20 ticks. loadConfig
                // keeps this at least 20.
                core.getHiding().mirror(player, mirrorSeconds * 20);
                player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, mirrorSeconds * 20, 0, false, false, true));
                player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.PLAYERS, 1f, 0.6f);
                item.setAmount(item.getAmount() - 1);
            }
            case "gessetto" -> {
                // Clicks in the air are left alone and the event is not cancelled.
                if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
                event.setCancelled(true);
                if (mark(player, event.getClickedBlock(), event.getBlockFace())) {
                    // Every mark costs one use; at zero the chalk is gone.
                    Integer stored = item.getItemMeta().getPersistentDataContainer()
                            .get(USES, PersistentDataType.INTEGER);
                    // A chalk without the uses tag counts as a fresh one. At 12 uses the first
                    // mark stores 11; a mark made with 1 left uses up the item.
                    int left = (stored == null ? chalkUses : stored) - 1;
                    if (left <= 0) item.setAmount(item.getAmount() - 1);
                    else {
                        item.editMeta(m -> m.getPersistentDataContainer().set(USES, PersistentDataType.INTEGER, left));
                        lore(item, id, left);
                    }
                }
            }
            default -> {
            }
        }
    }

    /** Draws a chalk mark on the clicked face: a thin white concrete display, not persistent, purely visual. */
    private boolean mark(Player player, Block block, BlockFace face) {
        // Marks need a full sturdy face. Without one, no use of the chalk is spent.
        if (face == null || !block.getBlockData().isFaceSturdy(face, BlockSupport.FULL)) return false; // face not solid
        // A Visit may be created here by the chalk alone. Its level is "", so the next tick treats
        // it as a level change and resets the spawn counters, but the marks are kept.
        Visit visit = visits.computeIfAbsent(player.getUniqueId(), unused -> new Visit());
        // At the limit the oldest mark is removed.
        if (visit.marks.size() >= chalkMarks) visit.marks.remove(0).remove();
        Vector normal = face.getDirection();
        // A thin plate, slightly off the wall so it doesn't flicker with it.
        float thick = 0.5f, epsilon = 0.02f;
        // The plate is epsilon thick along the face normal and 0.5 wide on the other two axes. A
        // NORTH face, with normal (0,0,-1), gives size (0.5, 0.5, 0.02).
        Vector3f size = new Vector3f(
                Math.abs(normal.getX()) > 0 ? epsilon : thick,
                Math.abs(normal.getY()) > 0 ? epsilon : thick,
                Math.abs(normal.getZ()) > 0 ? epsilon : thick);
        // The centre is moved 0.5 + 0.01 + 0.003 = 0.513 along the normal, so the plate's inner
        // side sits 0.003 off the wall face.
        Location plane = block.getLocation().add(0.5, 0.5, 0.5)
                .add(normal.clone().multiply(0.5 + epsilon / 2 + 0.003));
        // The display scales from its spawn point, which acts as a corner, so half the size is
        // taken off to centre the plate on the plane.
        Location corner = plane.clone().subtract(size.x / 2, size.y / 2, size.z / 2);
        BlockDisplay display = block.getWorld().spawn(corner, BlockDisplay.class, entity -> {
            entity.setBlock(Material.WHITE_CONCRETE.createBlockData());
            entity.setTransformation(new Transformation(
                    new Vector3f(), new AxisAngle4f(),
                    size, new AxisAngle4f()));
            // Fixed brightness: the mark looks the same in dark and lit places.
            entity.setBrightness(new Display.Brightness(9, 9));
            // Not saved with the chunk; forget removes the marks on logout or stop.
            entity.setPersistent(false);
            // Tagged as a chalk mark.
            EntitySpawner.tagEntity(entity, "chalk");
        });
        visit.marks.add(display);
        player.playSound(corner, Sound.BLOCK_SAND_PLACE, SoundCategory.PLAYERS, 0.5f, 1.8f);
        return true;
    }

    // ---------------------------------------------------------------------
    // Spawn and ground
    // ---------------------------------------------------------------------

    /** Picks an id from the weight table for a roll in [0, total weight); zero weights are never picked. */
    public static String pick(Map<String, Integer> weights, int roll) {
        // Walks the weights in map order, adding each to a running sum, and returns the first id
        // whose sum passes the roll. With the defaults in the order listed (50, 25, 10, 5, 10;
        // total 100), rolls 0–49 give pila, 50–74 cioccolato, 75–84 antidolorifici, 85–89 specchio
        // and 90–99 gessetto. A zero weight leaves the sum unchanged, so that id can never be the
        // first to pass. A roll at or above the total returns null.
        int sum = 0;
        for (Map.Entry<String, Integer> e : weights.entrySet()) {
            sum += e.getValue();
            if (roll < sum) return e.getKey();
        }
        return null;
    }

    /** Counts the player's seconds in the level and decides when to drop a supply at a distance. */
    public void tick(Player player, BackroomsLevel level) {
        if (!enabled || player.isDead() || excluded.contains(level.getId())) return;
        Visit visit = visits.computeIfAbsent(player.getUniqueId(), unused -> new Visit());
        if (!level.getId().equals(visit.level)) {
            visit.level = level.getId();
            visit.placed = 0;
            visit.seconds = 0;
            visit.nextTry = firstAfter;
        }
        // Each call counts as one second. After entering a level, the first try comes on call
        // firstAfter, 30 by default.
        visit.seconds++;
        if (visit.seconds < visit.nextTry) return;
        visit.nextTry = visit.seconds + 5; // retry in five seconds if nothing gets dropped

        int totalWeight = weights.values().stream().mapToInt(Integer::intValue).sum();
        // nextInt needs a positive bound, and loadConfig can clamp every weight to 0.
        if (totalWeight <= 0) return;
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // Where to drop: ahead of the player first; otherwise a random spot in the ring around them.
        Location spot = FearPlaces.ahead(player, distance[0], distance[1], 60, 6);
        if (spot == null) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = distance[0] + random.nextDouble() * (distance[1] - distance[0]);
            // Flooring before the cast sends negative coordinates down, not toward zero. The
            // arithmetic shift then gives the chunk, so x = -1 lands in chunk -1.
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * dist);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * dist);
            if (!player.getWorld().isChunkLoaded(x >> 4, z >> 4)) return; // never load chunks for a drop
            spot = FearPlaces.standing(player.getWorld(), x, player.getLocation().getBlockY(), z);
            if (spot == null) return;
        }

        ItemStack supply = make(pick(weights, random.nextInt(totalWeight)));
        if (supply == null) return;

        // add changes spot itself, lifting the drop 0.1 above the standing point.
        Item entity = player.getWorld().dropItem(spot.add(0, 0.1, 0), supply, dropped -> {
            // Zero velocity keeps the drop where it was placed instead of letting it be tossed.
            dropped.setVelocity(new Vector());
            dropped.setUnlimitedLifetime(true);
            // Not saved with the chunk. Any drop not picked up is removed by forget.
            dropped.setPersistent(false);
            dropped.setCanMobPickup(false);
            dropped.setGlowing(glowing);
            EntitySpawner.tagEntity(dropped, "supply");
        });
        visit.dropped.add(entity);
        visit.placed++;
        // nextInt's bound is max - min + 1, so the default {60, 120} adds 60 plus 0–60 more
        // seconds. range keeps min <= max, so the bound is at least 1.
        visit.nextTry = visit.seconds + everySeconds[0]
                + random.nextInt(everySeconds[1] - everySeconds[0] + 1);
    }

    /** Logout or shutdown: removes what wasn't picked up and the chalk marks. */
    public void forget(UUID id) {
        Visit visit = visits.remove(id);
        if (visit == null) return;
        for (Entity entity : visit.dropped) {
            // A drop may already be picked up or gone, so only valid entities are removed.
            if (entity.isValid()) entity.remove();
        }
        for (Entity mark : visit.marks) {
            if (mark.isValid()) mark.remove();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        forget(event.getPlayer().getUniqueId());
        // LAST_USE is static and not cleared by forget, so quitting clears it here.
        LAST_USE.remove(event.getPlayer().getUniqueId());
    }

    // ---------------------------------------------------------------------
    // Anti-double-use: battery and mirror can't be used again within a few ticks.
    // ---------------------------------------------------------------------

    /** Server tick of each player's last battery or mirror use. */
    private static final Map<UUID, Integer> LAST_USE = new HashMap<>();

    /** true = used less than 10 ticks ago, this use must be ignored; otherwise records the use. */
    public static boolean tooSoon(Player player) {
        // With 10 ticks, a use at tick 100 makes clicks up to tick 109 be ignored without being
        // recorded; tick 110 is accepted and recorded.
        int now = Bukkit.getCurrentTick();
        Integer before = LAST_USE.get(player.getUniqueId());
        if (before != null && now - before < 10) return true;
        LAST_USE.put(player.getUniqueId(), now);
        return false;
    }

    public void stop() {
        // Works on a copy of the keys because forget removes entries from visits.
        for (UUID id : new ArrayList<>(visits.keySet())) forget(id);
    }
}
