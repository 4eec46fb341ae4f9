/*
 * Handles Bukkit events for the raid worlds (names starting with "bkrms_raid_") and for the raid
 * lobby. New raid chunks get hint signs and tagged chests from a Random seeded per chunk and area,
 * and treasure chests also add a guarded room to the area. A tagged chest is filled with rolled
 * loot the first time it is opened, and its tag is removed first. wake spawns and equips each
 * nearby room's guards once, and a guard killed by a player may drop a trophy. The remaining
 * handlers protect the lobby, block friendly fire, let guard and Segugio hits partly bypass armor,
 * and run the doors and the map, water and crafting rules.
 */
package com.f66.backrooms.raid;

import com.f66.backrooms.entity.AppearanceBuilder;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.hunt.Segugio;
import com.f66.backrooms.item.Supplies;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.SpawnFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Raid world listener: decorates new chunks, fills chests on first open, spawns and dresses
 *  the guards, and enforces the raid and lobby rules. */
final class RaidWorld implements Listener {

    /** Tags a raid guard with its run id and type id. */
    static final NamespacedKey GUARD = NamespacedKey.fromString("backrooms:raid");

    /**
     * The owning Raid supplies all shared state: config values, areas, timers, loot tables, the
     * lobby and the byPlayer map from player UUID to active run.
     */
    private final Raid raid;

    RaidWorld(Raid raid) { this.raid = raid; }

    /** One entry of the {@code types} map, resolved to a mob and an appearance. */
    record Type(String id, EntityType mob, String head, boolean black, String trophy) { }

    /**
     * Guard types keyed by config id. Only entries whose mob resolves to a Mob class are stored,
     * so lookups of skipped or unknown ids return null.
     */
    private final Map<String, Type> types = new HashMap<>();
    /** Level -> type ids, straight off the config. */
    private final Map<String, List<String>> perLevel = new HashMap<>();
    /**
     * Inclusive minimum and maximum guards per room. loadConfig reorders the two values and raises
     * the first to at least zero.
     */
    private int[] perRoom = {2, 3};
    /**
     * Distance in blocks within which an unwoken room spawns its guards. Config values below 4 are
     * raised to 4.
     */
    private double triggerRadius = 20;
    /**
     * Cap on live guards in one run, counted after invalid entities are pruned in spawnGuards.
     */
    private int maxPerRun = 24;
    /**
     * Multiplier on each guard's base max health, floored at 0.1 by loadConfig.
     */
    private double health = 1.5;
    /**
     * Multiplier on each guard's base attack damage, floored at 0.1 by loadConfig.
     */
    private double damage = 1.3;
    /**
     * Probability, clamped to 0..1, that a guard killed by a player drops its trophy.
     */
    private double trophyChance = 0.25;

    /** Builds the guard tables from the config section. */
    void loadConfig(ConfigurationSection section) {
        // Both maps are cleared before the null check, so a reload drops removed types and levels
        // even without a section. The scalar fields then keep their previous values.
        types.clear();
        perLevel.clear();
        if (section == null) return;
        // per_room is only used when it has exactly two entries, in either order: [5, 2] becomes
        // {2, 5} and [-3, 1] becomes {0, 1}. Any other size keeps the current range.
        List<Integer> room = section.getIntegerList("per_room");
        if (room.size() == 2) {
            perRoom = new int[]{Math.max(0, Math.min(room.get(0), room.get(1))),
                    Math.max(room.get(0), room.get(1))};
        }
        triggerRadius = Math.max(4, section.getDouble("trigger_radius", 20));
        maxPerRun = Math.max(0, section.getInt("max_per_run", 24));
        health = Math.max(0.1, section.getDouble("health", 1.5));
        damage = Math.max(0.1, section.getDouble("damage", 1.3));
        trophyChance = Math.max(0, Math.min(1, section.getDouble("trophy_chance", 0.25)));
        ConfigurationSection t = section.getConfigurationSection("types");
        if (t != null) for (String id : t.getKeys(false)) {
            ConfigurationSection s = t.getConfigurationSection(id);
            if (s == null) continue;
            EntityType mob;
            try {
                // Mob names are matched case-insensitively against EntityType constants and
                // default to ZOMBIE. An unknown name skips just that type.
                mob = EntityType.valueOf(s.getString("mob", "ZOMBIE").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException bogus) {
                continue; // a typo in config is not a reason to die
            }
            // Types with no entity class, or a class that is not a Mob, are skipped, so
            // world.spawn in spawnGuards only receives Mob classes.
            if (mob.getEntityClass() == null || !Mob.class.isAssignableFrom(mob.getEntityClass())) continue;
            // A missing head becomes an empty string, which dress treats as no helmet. The trophy
            // defaults to the head value.
            String head = s.getString("head", "");
            types.put(id, new Type(id, mob, head, s.getBoolean("black", false),
                    s.getString("trophy", head)));
        }
        ConfigurationSection lv = section.getConfigurationSection("levels");
        if (lv != null) for (String suffix : lv.getKeys(false)) {
            // Each key is later matched against run.area.level in spawnGuards. The list may name
            // ids absent from types, and spawnGuards skips those.
            perLevel.put(suffix, lv.getStringList(suffix));
        }
    }

    // ---------------------------------------------------------- generation

    /** Decorates a freshly generated raid chunk with signs and chests. The dice are seeded
     *  per chunk and area. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunk(ChunkLoadEvent event) {
        // Only freshly generated chunks in raid worlds are decorated, so loading a chunk again
        // never adds a second set of chests.
        if (!event.isNewChunk() || !event.getWorld().getName().startsWith("bkrms_raid_")) return;
        String level = raid.core().getApi().levelOf(event.getWorld());
        if (level == null) return;
        // Works on the chunk's centre block: chunk (3, -2) gives x = 56 and z = -24.
        int x = (event.getChunk().getX() << 4) + 8;
        int z = (event.getChunk().getZ() << 4) + 8;
        RaidArea area = raid.areas().at(level, x, z);
        if (area == null) return;
        double d = area.distance(x, z);
        // Chunks whose area.distance exceeds mapRadius get nothing, not even a sign.
        if (d > raid.mapRadius) return;
        // The timer is stopped on both exits after this point under "raid-chest", which fill also
        // uses.
        long start = raid.timers().start();
        // Seeding from the chunk key and area index makes the sign, treasure and chest rolls
        // repeat for the same chunk and area. This only holds while the draws stay in the same
        // order.
        Random r = new Random(RaidRules.chunkSeed(event.getChunk().getChunkKey(), area.index));
        // The sign roll comes before the cap check, so areas that are full of chests still get
        // hint signs.
        if (r.nextDouble() < raid.wallSignChance) RaidAreas.hintSign(event.getChunk(), area, r);
        // Per-area chest cap.
        if (area.chests >= raid.maxChests) {
            raid.timers().stop("raid-chest", start);
            return;
        }
        int tier = RaidRules.tier(d, raid.tierBounds);
        // Treasure is only possible at or past treasureAfter. When the treasure roll fails, the
        // normal chest roll below is a separate, second draw.
        if (d >= raid.treasureAfter && r.nextDouble() < raid.treasureChance) {
            // Treasure takes the slot one tier up and also becomes a guarded room.
            Location spot = RaidAreas.chestSpot(event.getChunk(), area.spawnY);
            if (spot != null) {
                // The tier is raised one step and capped at 3: a tier-2 spot stores "3", and a
                // tier-3 spot also stores "3".
                RaidAreas.placeChest(spot, String.valueOf(Math.min(3, tier + 1)));
                area.chests++;
                // The room sits on the chest block and becomes a spawn point that wake checks
                // against player positions.
                area.rooms.add(new RaidArea.Room(spot.getBlockX(), spot.getBlockY(), spot.getBlockZ()));
            }
        } else if (r.nextDouble() < raid.chestChance) {
            // chestSpot may return null. Then no chest is placed and the area count stays
            // unchanged.
            Location spot = RaidAreas.chestSpot(event.getChunk(), area.spawnY);
            if (spot != null) {
                RaidAreas.placeChest(spot, String.valueOf(tier));
                area.chests++;
            }
        }
        raid.timers().stop("raid-chest", start);
    }

    /** First open fills a tagged raid chest. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        // Inventories with no location or world are ignored.
        Location l = event.getInventory().getLocation();
        if (l == null || l.getWorld() == null || !l.getWorld().getName().startsWith("bkrms_raid_")) return;
        // Passing the opened inventory puts the loot into what the player is already viewing.
        // Non-player openers get no torch roll.
        fill(l.getBlock(), event.getInventory(), event.getPlayer() instanceof Player p ? p : null);
    }

    /**
     * Fills a chest carrying the RaidAreas.CHEST tag, whose value is "key" or a tier number. The
     * given override inventory is used when present; otherwise the block's live container
     * inventory is used.
     */
    void fill(Block block, Inventory override, Player watcher) {
        if (block.getType() != Material.CHEST) return;
        BlockState state = block.getState();
        if (!(state instanceof TileState tile)) return;
        PersistentDataContainer pdc = tile.getPersistentDataContainer();
        String kind = pdc.get(RaidAreas.CHEST, PersistentDataType.STRING);
        if (kind == null) return; // never tagged, or already looted
        // The tag is removed and written back before any loot is rolled, so a second open, or a
        // failure later in filling, never fills the chest again.
        pdc.remove(RaidAreas.CHEST); // one visit, one dip
        state.update(true, false);
        Inventory inv = override != null ? override
                : block.getState(false) instanceof Container c ? c.getInventory() : null;
        if (inv == null) return;
        long start = raid.timers().start();
        Random r = ThreadLocalRandom.current();
        int tier;
        List<ItemStack> loot = new ArrayList<>();
        if ("key".equals(kind)) {
            tier = 3;              // the keyed chests are the big ones
            loot.add(RaidItems.make("chiave")); // key chests also hold the key
        } else {
            // An unparseable tag falls back to tier 0 loot.
            try { tier = Integer.parseInt(kind); } catch (NumberFormatException e) { tier = 0; }
        }
        loot.addAll(raid.loot().roll(tier, r));
        // A torch only enters the drop when the opener carries few of them.
        if (watcher != null && torches(watcher) < raid.lootTorchBelow
                && r.nextDouble() < raid.lootTorchChance) {
            // The amount is uniform over lootTorchAmount[0]..[1] inclusive: with {2, 4} it is 2 +
            // nextInt(3), giving 2, 3 or 4. nextInt needs the second value to be no smaller than
            // the first.
            loot.add(new ItemStack(Material.TORCH, raid.lootTorchAmount[0]
                    + r.nextInt(raid.lootTorchAmount[1] - raid.lootTorchAmount[0] + 1)));
        }
        // Loot goes into randomly chosen empty slots, keeping anything already in the chest. Items
        // beyond the number of empty slots are not placed.
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < inv.getSize(); slot++) if (inv.getItem(slot) == null) slots.add(slot);
        Collections.shuffle(slots, r);
        for (int i = 0; i < loot.size() && i < slots.size(); i++) {
            inv.setItem(slots.get(i), loot.get(i));
        }
        raid.timers().stop("raid-chest", start);
    }

    /** Counts the torches the player carries. */
    private static int torches(Player player) {
        // Sums the stack amounts of every material in RaidBuild.TORCHES across the whole inventory
        // contents.
        int n = 0;
        for (ItemStack it : player.getInventory().getContents()) {
            if (it != null && RaidBuild.TORCHES.contains(it.getType())) n += it.getAmount();
        }
        return n;
    }

    // ----------------------------------------------------------- the guards

    /** Wakes every unwoken room within the trigger radius of the player. */
    void wake(RaidRun run, Player player) {
        // Compares squared distances to avoid square roots: a radius of 20 wakes rooms up to 400
        // squared blocks away.
        double sq = triggerRadius * triggerRadius;
        for (RaidArea.Room room : run.area.rooms) {
            if (room.woken) continue;
            // The 0.5 offsets measure from the room block's centre on x and z, while y uses the
            // block's bottom.
            double dx = room.x + 0.5 - player.getX();
            double dy = room.y - player.getY();
            double dz = room.z + 0.5 - player.getZ();
            if (dx * dx + dy * dy + dz * dz > sq) continue;
            // The room is marked before spawning, so each room spawns at most once, even when
            // spawnGuards places nothing.
            room.woken = true;
            spawnGuards(run, room);
        }
    }

    private void spawnGuards(RaidRun run, RaidArea.Room room) {
        // With no pool for the level, or no loaded types, an already woken room spawns nothing.
        List<String> pool = perLevel.getOrDefault(run.area.level, List.of());
        if (pool.isEmpty() || types.isEmpty()) return;
        // Dead or unloaded guards are pruned first, so maxPerRun counts only live ones.
        run.guards.removeIf(g -> !g.isValid());
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // The count is uniform over the perRoom range: {2, 3} gives 2 + nextInt(2), so 2 or 3.
        int count = perRoom[0] + r.nextInt(perRoom[1] - perRoom[0] + 1);
        World world = run.area.world;
        // The loop stops as soon as the run cap is reached, even mid-room. An unknown id or a
        // failed spot still uses up one iteration.
        for (int i = 0; i < count && run.guards.size() < maxPerRun; i++) {
            Type type = types.get(pool.get(r.nextInt(pool.size())));
            if (type == null) continue;
            // Aims up to two blocks off the room on x and z, then lets SpawnFinder.nearestFree
            // search for a free spot from there.
            Location at = SpawnFinder.nearestFree(world, room.x + r.nextInt(5) - 2,
                    room.y, room.z + r.nextInt(5) - 2, 6);
            if (at == null) continue;
            // The consumer runs before the entity is added to the world, so its tags, stats and
            // gear are set from the start.
            Entity entity = world.spawn(at, type.mob().getEntityClass(),
                    spawned -> dress(spawned, type, run));
            run.guards.add(entity);
        }
    }

    /**
     * Stores "runId:typeId" under GUARD; onGuardDeath reads the part after the first colon as the
     * type id.
     */
    private void dress(Entity entity, Type type, RaidRun run) {
        EntitySpawner.tagEntity(entity, "raid-guard");
        entity.getPersistentDataContainer().set(GUARD, PersistentDataType.STRING,
                run.id + ":" + type.id());
        if (!(entity instanceof LivingEntity living)) return;
        // Keeps guards from despawning when players move away.
        living.setRemoveWhenFarAway(false);
        // Guards must not burn in daylight.
        if (entity instanceof Zombie zombie) zombie.setShouldBurnInDay(false);
        if (entity instanceof AbstractSkeleton skel) skel.setShouldBurnInDay(false);
        // The name comes from a per-type Lang key and stays hidden unless looked at directly.
        living.customName(Lang.c("raid.guard." + type.id()));
        living.setCustomNameVisible(false);
        AttributeInstance maxHealth = living.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            // Scales the base value and then heals the guard to the new maximum: a base of 20 with
            // health 1.5 gives 30, and the guard starts at 30.
            maxHealth.setBaseValue(maxHealth.getBaseValue() * health);
            living.setHealth(maxHealth.getValue());
        }
        AttributeInstance attack = living.getAttribute(Attribute.ATTACK_DAMAGE);
        // With damage 1.3, a base attack of 3 becomes 3.9.
        if (attack != null) attack.setBaseValue(attack.getBaseValue() * damage);
        EntityEquipment eq = living.getEquipment();
        if (eq == null) return;
        if (type.head() != null && !type.head().isEmpty()) {
            eq.setHelmet(AppearanceBuilder.createPlayerHead(type.head()));
            // A drop chance of 0 keeps the head out of the guard's drops; the armor below is
            // handled the same way.
            eq.setHelmetDropChance(0);
        }
        if (type.black()) {
            eq.setChestplate(black(Material.LEATHER_CHESTPLATE));
            eq.setLeggings(black(Material.LEATHER_LEGGINGS));
            eq.setBoots(black(Material.LEATHER_BOOTS));
            eq.setChestplateDropChance(0);
            eq.setLeggingsDropChance(0);
            eq.setBootsDropChance(0);
        }
    }

    private static ItemStack black(Material material) {
        ItemStack it = new ItemStack(material);
        // Every piece gets the same near-black colour.
        it.editMeta(LeatherArmorMeta.class, meta -> meta.setColor(Color.fromRGB(0x10, 0x10, 0x12)));
        return it;
    }

    /** The trophy item for a guard type, or null for an unknown type. */
    ItemStack trophyFor(String id) {
        // Used by onGuardDeath, and returns null for ids that loadConfig skipped or that were
        // removed by a reload.
        Type type = types.get(id);
        return type == null ? null : RaidItems.trophy(type.id(), type.trophy());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGuardDeath(EntityDeathEvent event) {
        String tag = event.getEntity().getPersistentDataContainer().get(GUARD, PersistentDataType.STRING);
        // Only tagged guards killed by a player can drop trophies; environmental deaths drop
        // nothing extra.
        if (tag == null || event.getEntity().getKiller() == null) return;
        // Takes the text after the first colon: "7:brute" gives "brute".
        String id = tag.substring(tag.indexOf(':') + 1);
        if (ThreadLocalRandom.current().nextDouble() < trophyChance) {
            ItemStack trophy = trophyFor(id);
            if (trophy != null) event.getDrops().add(trophy);
        }
    }

    // ------------------------------------------------------- fair play rules

    /** Blocks friendly fire within a run without PvP, records PvP times, and lets guard hits
     *  pierce armor. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Exits fast when no runs are active; only players who are in a run are protected here.
        if (raid.byPlayer.isEmpty() || !(event.getEntity() instanceof Player victim)) return;
        RaidRun run = raid.byPlayer.get(victim.getUniqueId());
        if (run == null) return;
        Entity damager = event.getDamager();
        // Resolves indirect damage to its source, so arrows, primed TNT and effect clouds count as
        // the player or guard behind them.
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Entity shooter) damager = shooter;
        else if (damager instanceof TNTPrimed primed && primed.getSource() != null) damager = primed.getSource();
        else if (damager instanceof AreaEffectCloud cloud && cloud.getSource() instanceof Entity source) damager = source;
        if (damager instanceof Player attacker && attacker != victim) {
            RaidRun other = raid.byPlayer.get(attacker.getUniqueId());
            // Cancels only when both players are in the same run and it has PvP off. An attacker
            // outside any run (other is null) still hits.
            if (other == run && !run.pvp) { event.setCancelled(true); return; }
            // Both sides get the same wall-clock timestamp; a raider missing from its run's map is
            // skipped.
            long now = System.currentTimeMillis();
            RaidRun.Raider mine = run.raiders.get(victim.getUniqueId());
            if (mine != null) mine.lastPvp = now;
            RaidRun.Raider theirs = other == null ? null : other.raiders.get(attacker.getUniqueId());
            if (theirs != null) theirs.lastPvp = now;
            // Returning here means player hits never pierce armor, even from a player-owned
            // source.
            return;
        }
        // Guards are recognised by the GUARD tag after resolving the shooter, so a guard
        // skeleton's arrow pierces as well.
        if (damager.getPersistentDataContainer().has(GUARD, PersistentDataType.STRING)) pierce(event);
    }

    /** Hound hits on raiders pierce armor as well. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHound(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Applies only while Segugio.hitting reports this player and the player is in a run.
        if (!Segugio.hitting(player.getUniqueId())) return;
        if (!raid.byPlayer.containsKey(player.getUniqueId())) return;
        pierce(event);
    }

    private void pierce(EntityDamageEvent event) {
        // pierceShare is the fraction of armor and magic reduction removed. These modifiers are
        // negative, so with a share of 0.25 an armor value of -4 becomes -3.
        if (raid.pierceShare <= 0) return;
        for (EntityDamageEvent.DamageModifier m : new EntityDamageEvent.DamageModifier[]{
                EntityDamageEvent.DamageModifier.ARMOR, EntityDamageEvent.DamageModifier.MAGIC}) {
            try {
                // Any RuntimeException from the modifier calls skips only that modifier and leaves
                // the damage unchanged.
                if (event.isApplicable(m)) event.setDamage(m, event.getDamage(m) * (1.0 - raid.pierceShare));
            } catch (RuntimeException ignored) {
                // modifier not supported here; skip it
            }
        }
    }

    // ------------------------------------------------------ doors and items

    /**
     * Handles the lobby desk, keeps the lobby untouchable, opens crimson doors and uses
     * the map to arm the clue.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        // The desk shows the terms.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block != null
                && raid.lobby().in(player) && block.getX() == RaidLobby.DESK[0]
                && block.getY() == RaidLobby.DESK[1] && block.getZ() == RaidLobby.DESK[2]
                && event.getHand() == EquipmentSlot.HAND) {
            // The desk check runs before the lobby rule below, so the desk still works there. The
            // HAND filter stops the off-hand event from opening the terms a second time.
            raid.terms(player);
            return;
        }

        // The waiting room is untouchable, staff excepted.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block != null
                && raid.lobby().in(player) && !Raid.staffFree(player)) {
            // Denies only the block use, not the item in hand. Because it runs before the run
            // lookup, it also covers players who are not in a run.
            event.setUseInteractedBlock(Event.Result.DENY);
            return;
        }

        RaidRun run = raid.byPlayer.get(player.getUniqueId());
        // Everything below applies only to players in an active run.
        if (run == null) return;

        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block != null
                && block.getType() == Material.CRIMSON_DOOR) {
            // Only doors registered on the run's area are handled; other crimson doors act
            // normally.
            RaidArea.Door door = run.area.door(block.getX(), block.getY(), block.getZ());
            if (door != null) {
                // Cancelled for both hands so the door never toggles on its own, but raid.door
                // runs only for the main hand.
                event.setCancelled(true);
                if (event.getHand() == EquipmentSlot.HAND) raid.door(player, door);
                return;
            }
        }

        // The map item acts on any right-click, unless another handler has already denied item
        // use.
        if ((event.getAction() == Action.RIGHT_CLICK_AIR
                || event.getAction() == Action.RIGHT_CLICK_BLOCK)
                && RaidItems.is(event.getItem(), "mappa")
                && event.useItemInHand() != Event.Result.DENY) {
            // Let interactable blocks take the click unless the player sneaks.
            if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block != null
                    && block.getType().isInteractable() && !player.isSneaking()
                    && event.useInteractedBlock() != Event.Result.DENY) return;
            // Cancelled before the raider and cooldown checks, so the map's normal use never
            // happens even when nothing is consumed.
            event.setCancelled(true);
            RaidRun.Raider mine = run.raiders.get(player.getUniqueId());
            if (mine == null || Supplies.tooSoon(player)) return;
            ItemStack map = event.getItem();
            // Uses up one map from the held stack.
            map.setAmount(map.getAmount() - 1);
            // Extends from whichever is later, the current end or now: clueUntil 50, seconds 40
            // and clueSeconds 30 give 80; clueUntil 20 gives 70.
            mine.clueUntil = Math.max(mine.clueUntil, run.seconds) + raid.clueSeconds;
            player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN,
                    SoundCategory.PLAYERS, 1, 0.8f);
            Raid.say(player, Lang.c(player, "raid.clue", "seconds", raid.clueSeconds));
        }
    }

    // --------------------------------------------------- healing

    /**
     * Drinking the raid water clears harmful effects and grants Regeneration I for 10s.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDrink(PlayerItemConsumeEvent event) {
        if (!RaidItems.is(event.getItem(), "acqua")) return;
        Player player = event.getPlayer();
        // Runs on the next tick, after the consumption has been applied, so the clearing sees the
        // player's state afterwards.
        Bukkit.getScheduler().runTask(raid.plugin(), () -> {
            // Iterates over a copy because removePotionEffect changes the player's active effects.
            for (PotionEffect effect : new ArrayList<>(player.getActivePotionEffects())) {
                if (effect.getType().getEffectCategory() == PotionEffectType.Category.HARMFUL) {
                    player.removePotionEffect(effect.getType());
                }
            }
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 10 * 20, 0));
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onCraft(PrepareItemCraftEvent event) {
        // Without a recipe there is no result to clear.
        if (event.getRecipe() == null) return;
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            // One raid or rented item anywhere in the grid clears the result, so these items can
            // never be crafted into anything.
            if (RaidItems.ours(ingredient) || RaidItems.rented(ingredient)) {
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    /** Nobody takes damage in the waiting room. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLobbyDamage(EntityDamageEvent event) {
        // Cancels every kind of damage to players in the lobby.
        if (event.getEntity() instanceof Player player && raid.lobby().in(player)) event.setCancelled(true);
    }

    /** No hunger in the waiting room. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLobbyFood(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only losses are cancelled; gains still go through.
        if (raid.lobby().in(player) && event.getFoodLevel() < player.getFoodLevel()) {
            // With food 15, a change to 14 is cancelled, while a change to 17 goes through.
            event.setCancelled(true);
        }
    }

    // ----- the waiting room's furniture stays where it is ---------------------

    /** Cancels drops in the lobby as long as the item still fits back into the inventory. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLobbyDrop(PlayerDropItemEvent event) {
        // Staff and players outside the lobby can drop freely.
        if (!raid.lobby().in(event.getPlayer()) || Raid.staffFree(event.getPlayer())) return;
        // When the stack would not fit back, the drop goes through.
        if (ciSta(event.getPlayer(), event.getItemDrop().getItemStack())) event.setCancelled(true);
    }

    /** Whether the stack fits into the player's inventory. */
    private static boolean ciSta(Player player, ItemStack stack) {
        // Any empty slot means it fits. Otherwise a similar stack needs room: holding 60 of a
        // 64-stack, a drop of 4 fits and a drop of 5 does not.
        if (player.getInventory().firstEmpty() >= 0) return true;
        for (ItemStack held : player.getInventory().getStorageContents()) {
            if (held != null && held.isSimilar(stack)
                    && held.getAmount() + stack.getAmount() <= held.getMaxStackSize()) return true;
        }
        return false;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLobbyBreak(BlockBreakEvent event) {
        // Non-staff players in the lobby cannot break blocks.
        if (raid.lobby().in(event.getPlayer()) && !Raid.staffFree(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLobbyPlace(BlockPlaceEvent event) {
        // Non-staff players in the lobby cannot place blocks.
        if (raid.lobby().in(event.getPlayer()) && !Raid.staffFree(event.getPlayer())) {
            event.setCancelled(true);
        }
    }
}
