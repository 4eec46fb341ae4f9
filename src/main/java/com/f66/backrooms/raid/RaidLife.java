/*
 * Follows each raider through death, quit, rejoin and respawn, and keeps in raid.yml the players
 * who must be wiped when they next join. A raid death is settled in onDeath: drops are flattened,
 * rented items removed, and an ordinary death may rescue the safe slot and an insured share, both
 * measured against a Pool built from the entry inventory. The outcome goes into the player's
 * persistent data as DEAD and PENDING, and afterDeath reads it back after respawn, or at join if
 * they quit before that. The harsh set carries a "keep nothing" flag from kill and from a
 * combat-log quit into onDeath. Saves of the lost set are versioned, so snapshots written off the
 * main thread cannot overwrite a newer one.
 */
package com.f66.backrooms.raid;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import com.f66.backrooms.api.event.BackroomsRaidLeaveEvent;
import com.f66.backrooms.api.event.BackroomsRaidStartEvent;
import com.f66.backrooms.lang.Lang;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A raider's death, quit, rejoin and respawn, and the list in raid.yml of players left inside a
 *  raid that closed while they were offline. */
final class RaidLife implements Listener {

   private final Raid raid;
   private final Random rng = new Random();
   /**
    * IDs whose next raid death keeps nothing. kill and a combat-log quit add them, and onDeath
    * removes each one when it settles that death.
    */
   private final Set<UUID> harsh = new HashSet<>();

   // Kept from the LOWEST respawn handler to the HIGH one.
   private final Map<UUID, Location> respawn = new HashMap<>();

   // The persisted list; snapshots of it are written off the main thread.
   private final Set<UUID> lost = new HashSet<>();
   /**
    * IDs kicked by the restart command, filled by onKick. onQuit only marks such raiders offline
    * and does not test them for a combat log.
    */
   private final Set<UUID> restartKicked = new HashSet<>();
   private File lostFile;
   /**
    * version numbers every snapshot handed to write, and written is the highest version that got
    * past its check. Both are read and set only inside the synchronized write, apart from the
    * increments on the calling thread.
    */
   private long version;
   private long written;

   boolean restartKicked(UUID id) {
      return restartKicked.contains(id);
   }

   /**
    * MONITOR with ignoreCancelled records only kicks that really happen, after other plugins have
    * had their say.
    */
   @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
   public void onKick(PlayerKickEvent event) {
      if (event.getCause() == PlayerKickEvent.Cause.RESTART_COMMAND) {
         restartKicked.add(event.getPlayer().getUniqueId());
      }
   }

   RaidLife(Raid raid) {
      this.raid = raid;
   }

   void loadLost() {
      // Setting lostFile here is what lets write save at all: until loadLost runs, write returns
      // without touching disk.
      lostFile = new File(raid.plugin().getDataFolder(), "raid.yml");
      List<String> ids = YamlConfiguration.loadConfiguration(lostFile).getStringList("lost");
      for (String id : ids) {
         try {
            // Entries that aren't valid UUIDs are skipped without notice, so a mistyped line is
            // simply forgotten at the next save.
            lost.add(UUID.fromString(id));
         } catch (IllegalArgumentException ignored) {
         }
      }
   }

   void saveLost() {
      // Writes on the calling thread. The fresh version also makes write drop any older async
      // snapshot still queued.
      write(snapshotLost(), ++version);
   }

   // Written asynchronously; the version keeps an older snapshot from overwriting a newer one.
   private void saveLostLater() {
      // The list is copied here, on the calling thread, so the async task never reads the live set
      // while handlers change it.
      List<String> names = snapshotLost();
      long mine = ++version;
      // A disabled plugin can't schedule tasks, so this change is not written here. The version is
      // still used up, and the next save writes the whole set anyway.
      if (raid.plugin().isEnabled()) {
         Bukkit.getScheduler().runTaskAsynchronously(raid.plugin(), () -> write(names, mine));
      }
   }

   private List<String> snapshotLost() {
      List<String> names = new ArrayList<>();
      for (UUID id : lost) {
         names.add(id.toString());
      }
      return names;
   }

   private synchronized void write(List<String> names, long mine) {
      // Example: snapshots 4 and 5 are queued and 5 runs first, setting written to 5. Snapshot 4
      // then sees 4 < 5 and is dropped, so the file keeps the newer set. Each save gets a fresh
      // number, so two snapshots never tie.
      if (lostFile == null || mine < written) {
         return;
      }
      // written moves forward before saving, so a failed save is only logged. The same snapshot is
      // not retried, and the next change writes again.
      written = mine;
      YamlConfiguration file = new YamlConfiguration();
      file.set("lost", names);
      file.options().setHeader(List.of(
            "Backrooms 0.11.0: players left inside a raid that closed while they were offline.",
            "At their next join they lose what they had. Remove a line to forgive one."));
      try {
         file.save(lostFile);
      } catch (IOException e) {
         raid.plugin().getLogger().warning("backrooms: raid.yml not written: " + e.getMessage());
      }
   }

   void lost(UUID id) {
      // A save is scheduled only when the set really grew, so a duplicate ID costs no disk write.
      if (lost.add(id)) {
         saveLostLater();
      }
   }

   /** Kills the raider; the death keeps neither the safe slot nor the insurance. */
   void kill(Player who, RaidRun.Raider raider) {
      // The flag has to be in place before health reaches zero, because that death is handled by
      // onDeath, which reads and clears it.
      harsh.add(who.getUniqueId());
      who.setHealth(0.0);
   }

   /** Death inside the raid. Everything drops; an ordinary death may keep the safe slot and, when
    *  insured, part of what came through the door, minus the deductible. */
   @EventHandler(priority = EventPriority.HIGHEST)
   public void onDeath(PlayerDeathEvent event) {
      // Fast exit when no run tracks anyone, so deaths outside raids cost a single map check.
      if (raid.byPlayer.isEmpty()) {
         return;
      }
      Player who = event.getEntity();
      UUID id = who.getUniqueId();
      RaidRun run = raid.byPlayer.get(id);
      RaidRun.Raider raider = run == null ? null : run.raiders.get(id);
      // A death another plugin cancelled changes nothing here. The raider stays in the run.
      if (raider == null || event.isCancelled()) {
         return;
      }
      // Only raiders still inside, or already marked EXPIRED or COMBATLOG on the way out, are
      // settled. Any other outcome means they already left the run.
      if (raider.outcome != RaidRun.Outcome.INSIDE
            && raider.outcome != RaidRun.Outcome.EXPIRED
            && raider.outcome != RaidRun.Outcome.COMBATLOG) {
         return;
      }
      long started = raid.timers().start();

      // A forced death, an expired run or a combat log keeps nothing.
      boolean harsher = harsh.remove(id) || raider.outcome != RaidRun.Outcome.INSIDE;
      // On the line above, harsh.remove runs first on every death reaching it, so the flag is
      // cleared even when EXPIRED or COMBATLOG alone makes the death harsh. An INSIDE death is
      // recorded as DEAD, and the other two outcomes keep their names.
      RaidRun.Outcome outcome = raider.outcome != RaidRun.Outcome.INSIDE ? raider.outcome : RaidRun.Outcome.DEAD;

      // Forcing drops means gamerules or other plugins can't let a raider keep the whole
      // inventory.
      event.setKeepInventory(false);
      List<ItemStack> live = event.getDrops();
      List<ItemStack> back = new ArrayList<>();
      // Whatever RaidItems.unbundle puts into back is appended after the loop, not during it,
      // because adding to live while iterating it would throw ConcurrentModificationException.
      for (ItemStack thing : live) {
         RaidItems.unbundle(thing, back);
      }
      // The rented filter below runs before any safe-slot or insurance step, so rented stacks
      // never take pool count and are never rescued.
      live.addAll(back);
      // Rented things belong to the shop, not to the player.
      live.removeIf(RaidItems::rented);

      List<ItemStack> rescued = new ArrayList<>();
      int gone = 0;
      if (!harsher) {
         // The pool counts what came through the door, flattened, and every rescue below draws
         // from it.
         Pool pool = new Pool(raider.entry);
         if (raider.insured) {
            // The insurance price is deducted from the pool first, so what was paid for the
            // insurance can't come back as an insured item.
            pool.spend(raid::price, raid.priceAmount);
         }
         // A negative safeSlot turns the safe slot off.
         if (raid.safeSlot >= 0) {
            ItemStack item = who.getInventory().getItem(raid.safeSlot);
            if (item != null && !item.getType().isAir() && !RaidItems.rented(item)) {
               // Bounded by what came through the door.
               int allow = Math.min(item.getAmount(), pool.left(item));
               // Example: the slot holds 10 and the pool still counts 6 of that kind, so allow is
               // 6 and only 6 are kept.
               ItemStack safe = item.clone();
               // The copy goes through the same unbundle step as the drops, with its output thrown
               // away, so remove can match it against the flattened drop.
               RaidItems.unbundle(safe, new ArrayList<>());
               safe.setAmount(allow);
               // The pool is charged only when a matching drop stack with enough items was found
               // and shrunk, so nothing is both kept and dropped.
               if (allow > 0 && remove(live, safe)) {
                  pool.take(safe, allow);
                  rescued.add(safe);
               }
            }
         }
         if (raider.insured) {
            // Insurance works on what is left after the safe slot, with the pool already reduced
            // by it.
            gone = insure(live, pool, rescued);
         }
      }

      raider.outcome = outcome;
      // Leaving byPlayer ends the run for this player. The handlers after this rely on the DEAD
      // marker instead.
      raid.byPlayer.remove(id);
      PersistentDataContainer box = who.getPersistentDataContainer();
      // PENDING holds the rescued stacks until afterDeath hands them back. DEAD below is split on
      // ';' into outcome, number of kept stacks, items lost to the deductible, and the game mode
      // from before the raid.
      if (!rescued.isEmpty()) {
         box.set(Raid.PENDING, PersistentDataType.BYTE_ARRAY, ItemStack.serializeItemsAsBytes(rescued));
      }
      // outcome;kept stacks;lost to the deductible;game mode before the raid
      box.set(Raid.DEAD, PersistentDataType.STRING, outcome.name() + ";" + rescued.size() + ";" + gone + ";"
            + (raider.mode == null ? "SURVIVAL" : raider.mode.name()));
      Raid.clearPdc(who);
      if (raider.bar != null) {
         who.hideBossBar(raider.bar);
      }
      raider.bar = null;
      // Passing null drops the per-player border set for the raid, so the world's own border
      // applies again.
      who.setWorldBorder(null);
      raid.stats().line(run, raider, null);
      raid.timers().stop("raid-death", started);
      raid.plugin().getLogger().info("backrooms: raid #" + run.id + ": " + who.getName() + " died ("
            + outcome.name().toLowerCase(Locale.ROOT) + ", back " + rescued.size()
            + ", lost by the deductible " + gone + ")");
   }

   @EventHandler(priority = EventPriority.MONITOR)
   public void onDeathDone(PlayerDeathEvent event) {
      // MONITOR sees the final cancelled state. The DEAD marker, written only by onDeath, is what
      // marks this as a settled raid death.
      Player who = event.getEntity();
      PersistentDataContainer box = who.getPersistentDataContainer();
      String outcome = box.get(Raid.DEAD, PersistentDataType.STRING);
      if (event.isCancelled() || outcome == null || !raid.isRaidWorld(who.getWorld())) {
         return;
      }
      String level = raid.core().getApi().levelOf(who.getWorld());
      raid.core().getApi().leave(who);
      // Only the outcome field is passed on, lowercased. Example: "COMBATLOG;0;0;SURVIVAL" gives
      // "combatlog".
      Bukkit.getPluginManager().callEvent(new BackroomsRaidLeaveEvent(who, level, -1,
            outcome.split(";")[0].toLowerCase(Locale.ROOT)));
   }

   /** Moves the insured part of the drops into rescued, worn down, and returns how many items the
    *  deductible took. Single items are lost whole, stacks lose part of their count. */
   private int insure(List<ItemStack> live, Pool pool, List<ItemStack> rescued) {
      // spent[i] is how much of drop i the pool covers, taken from the pool in drop order. When
      // the pool is short, earlier drops get the cover first.
      int[] spent = new int[live.size()];
      List<Integer> loose = new ArrayList<>();
      for (int i = 0; i < live.size(); i++) {
         ItemStack item = live.get(i);
         spent[i] = pool.take(item, item.getAmount());
         // Covered unstackable items go into loose. The deductible for them is counted in whole
         // items, not as part of a count.
         if (spent[i] > 0 && item.getMaxStackSize() == 1) {
            loose.add(i);
         }
      }
      // Shuffling picks which singles are lost at random. RaidRules.lost only returns how many,
      // and that number must not exceed loose.size() for subList.
      Collections.shuffle(loose, rng);
      int hits = RaidRules.lost(loose.size(), raid.deductible, rng);
      Set<Integer> claimed = new HashSet<>(loose.subList(0, hits));
      // gone starts with the singles lost, and each stackable drop adds its own loss below.
      int gone = hits;
      // Walking backwards keeps live.remove(i) from shifting drops not yet visited, so spent[i]
      // still lines up with live.get(i).
      for (int i = live.size() - 1; i >= 0; i--) {
         if (spent[i] <= 0) {
            continue;
         }
         ItemStack item = live.get(i);
         boolean stackable = item.getMaxStackSize() != 1;
         int fit;
         if (!stackable) {
            // A claimed single gets 0 and stays in the drops. Any other covered single comes back
            // whole.
            fit = claimed.contains(i) ? 0 : 1;
         } else {
            // Example: if 20 of a stack are covered and RaidRules.lost returns 5, then 15 come
            // back and gone grows by 5.
            int lost = RaidRules.lost(spent[i], raid.deductible, rng);
            gone += lost;
            fit = spent[i] - lost;
         }
         if (fit > 0) {
            ItemStack take = item.clone();
            take.setAmount(fit);
            wear(take);
            rescued.add(take);
            // The rescued part leaves the ground. A fully covered drop is removed, and a partly
            // covered one drops with the remainder.
            if (item.getAmount() - fit <= 0) {
               live.remove(i);
            } else {
               item.setAmount(item.getAmount() - fit);
            }
         }
      }
      return gone;
   }

   // Damages a paid-back item by a random amount within durabilityLoss.
   private void wear(ItemStack item) {
      // Items with no damage meta can't wear, so they come back as they are.
      if (!(item.getItemMeta() instanceof Damageable gear)) {
         return;
      }
      // The max-damage component wins over the material's durability. A cap of zero or less means
      // the item can't break, so it is left alone.
      int cap = gear.hasMaxDamage() ? gear.getMaxDamage() : (int) item.getType().getMaxDurability();
      if (cap <= 0) {
         return;
      }
      // Example: durabilityLoss of {0.1, 0.3} and a draw of 0.5 give a fraction of 0.2, which
      // RaidRules.damaged turns into the new damage value.
      double fraction = raid.durabilityLoss[0]
            + rng.nextDouble() * (raid.durabilityLoss[1] - raid.durabilityLoss[0]);
      int damage = RaidRules.damaged(gear.getDamage(), cap, fraction);
      item.editMeta(Damageable.class, meta -> meta.setDamage(damage));
   }

   private static boolean remove(List<ItemStack> live, ItemStack want) {
      // Takes the amount from the first similar stack large enough to hold it. A want spread over
      // two smaller stacks isn't matched, and false is returned.
      for (int i = 0; i < live.size(); i++) {
         ItemStack thing = live.get(i);
         if (thing.isSimilar(want) && thing.getAmount() >= want.getAmount()) {
            if (thing.getAmount() == want.getAmount()) {
               live.remove(i);
            } else {
               thing.setAmount(thing.getAmount() - want.getAmount());
            }
            return true;
         }
      }
      return false;
   }

   /** The entry, counted: what a dying raider carried in, so the insurance can pay part of it back. */
   static final class Pool {

      /**
       * Parallel lists: kinds[i] is a normalized key and left[i] is how many of it may still be
       * claimed. Both grow only through add.
       */
      private final List<ItemStack> kinds = new ArrayList<>();
      private final List<Integer> left = new ArrayList<>();

      Pool(ItemStack[] entry) {
         // A raider with no recorded entry gets an empty pool, so left and take give 0 and nothing
         // is rescued.
         if (entry == null) {
            return;
         }
         List<ItemStack> flat = new ArrayList<>();
         for (ItemStack item : entry) {
            if (item != null && !item.getType().isAir()) {
               // Both the bundle and what it held are counted: the contents go into flat through
               // unbundle, and the bundle itself after them.
               ItemStack unpacked = item.clone();
               RaidItems.unbundle(unpacked, flat);
               flat.add(unpacked);
            }
         }
         for (ItemStack item : flat) {
            add(item, item.getAmount());
         }
      }

      /** Takes up to amount from the kinds the predicate accepts. */
      void spend(Predicate<ItemStack> priced, int amount) {
         // Kinds are drained in the order they were first added. Example: 5 to spend over priced
         // kinds counting 3 and 4 takes 3 from the first and 2 from the second. A shortfall is
         // simply not charged.
         for (int i = 0; i < kinds.size() && amount > 0; i++) {
            if (priced.test(kinds.get(i))) {
               int got = Math.min(amount, left.get(i));
               left.set(i, left.get(i) - got);
               amount -= got;
            }
         }
      }

      void add(ItemStack item, int amount) {
         // Empty, air or non-positive amounts are ignored. A kind already present just has its
         // count raised, so duplicates merge.
         if (item == null || item.getType().isAir() || amount <= 0) {
            return;
         }
         ItemStack kind = key(item);
         int i = indexOf(kind);
         if (i < 0) {
            kinds.add(kind);
            left.add(amount);
         } else {
            left.set(i, left.get(i) + amount);
         }
      }

      private int indexOf(ItemStack kind) {
         // Linear isSimilar scan over the normalized keys, so the order of kinds is insertion
         // order.
         for (int i = 0; i < kinds.size(); i++) {
            if (kinds.get(i).isSimilar(kind)) {
               return i;
            }
         }
         return -1;
      }

      boolean covers(ItemStack item) {
         // True when the pool still counts at least the whole stack, without taking anything.
         return left(item) >= item.getAmount();
      }

      /** How much of this kind is still counted, without taking any. */
      int left(ItemStack item) {
         // The stack is normalized the same way add stored it, so a damaged or loaded copy finds
         // its kind.
         int i = indexOf(key(item));
         return i < 0 ? 0 : left.get(i);
      }

      int take(ItemStack item, int amount) {
         int i = indexOf(key(item));
         if (i < 0) {
            return 0;
         }
         // Returns what was really taken. Example: 6 left and 10 asked gives 6 and leaves 0. An
         // unknown kind gives 0.
         int got = Math.min(amount, left.get(i));
         left.set(i, left.get(i) - got);
         return got;
      }

      // The kind of a stack: amount, damage, loaded projectiles and bundle contents don't count.
      static ItemStack key(ItemStack item) {
         // Normalizing amount, damage, loaded projectiles and bundle contents lets a worn tool or
         // a filled bundle match the fresh one counted at entry.
         ItemStack kind = item.clone();
         kind.setAmount(1);
         if (kind.getItemMeta() instanceof Damageable worn && worn.getDamage() != 0) {
            kind.editMeta(Damageable.class, meta -> meta.setDamage(0));
         }
         kind.resetData(DataComponentTypes.CHARGED_PROJECTILES);
         kind.resetData(DataComponentTypes.BUNDLE_CONTENTS);
         return kind;
      }
   }

   /** The part of a stack the pool still covers, taken from the pool; bundle contents are checked
    *  the same way and stay nested inside the bundle. */
   static ItemStack keepOf(ItemStack item, Pool pool) {
      // The outer stack is charged first, then each nested item, recursively, against the same
      // pool. This works because the constructor counted bundle contents too. Nested items the
      // pool no longer covers are dropped from the copy's contents.
      if (item == null || item.getType().isAir()) {
         return null;
      }
      int kept = pool.take(item, item.getAmount());
      if (kept <= 0) {
         return null;
      }
      ItemStack copy = item.clone();
      copy.setAmount(kept);
      BundleContents bundle = copy.getData(DataComponentTypes.BUNDLE_CONTENTS);
      if (bundle != null && !bundle.contents().isEmpty()) {
         List<ItemStack> inside = new ArrayList<>();
         for (ItemStack nested : bundle.contents()) {
            ItemStack part = keepOf(nested, pool);
            if (part != null) {
               inside.add(part);
            }
         }
         copy.setData(DataComponentTypes.BUNDLE_CONTENTS, BundleContents.bundleContents(inside));
      }
      return copy;
   }

   /**
    * LOWEST records the spot before other plugins move it, and only for players carrying the DEAD
    * marker from a raid death.
    */
   @EventHandler(priority = EventPriority.LOWEST)
   public void onRespawnFirst(PlayerRespawnEvent event) {
      if (!event.getPlayer().getPersistentDataContainer().has(Raid.DEAD, PersistentDataType.STRING)) {
         return;
      }
      respawn.put(event.getPlayer().getUniqueId(), event.getRespawnLocation().clone());
   }

   /** Restores the respawn spot seen first unless it lies in one of our worlds; then the player's
    *  own respawn is used instead. */
   @EventHandler(priority = EventPriority.HIGH)
   public void onRespawn(PlayerRespawnEvent event) {
      // Removing the entry keeps the map from growing. A recorded spot inside our worlds is
      // swapped for the player's own respawn. Players with nothing recorded are left untouched.
      Location first = respawn.remove(event.getPlayer().getUniqueId());
      if (first != null && first.getWorld() != null && !raid.ours(first.getWorld())) {
         event.setRespawnLocation(first);
      } else if (first != null) {
         event.setRespawnLocation(Raid.respawnOf(event.getPlayer()));
      }
   }

   @EventHandler(priority = EventPriority.MONITOR)
   public void onPostRespawn(PlayerPostRespawnEvent event) {
      Player who = event.getPlayer();
      PersistentDataContainer box = who.getPersistentDataContainer();
      if (!box.has(Raid.DEAD, PersistentDataType.STRING)) {
         return;
      }
      // Runs after the respawn has finished, so kept items land in the live inventory of the
      // respawned player.
      afterDeath(who);
   }

   private void afterDeath(Player who) {
      PersistentDataContainer box = who.getPersistentDataContainer();
      // Both markers are removed before anything is handed out. A second call from join or
      // post-respawn then finds nothing and can't give the items twice.
      String[] death = box.getOrDefault(Raid.DEAD, PersistentDataType.STRING, "DEAD;0;0;SURVIVAL").split(";");
      box.remove(Raid.DEAD);

      byte[] kept = box.get(Raid.PENDING, PersistentDataType.BYTE_ARRAY);
      box.remove(Raid.PENDING);
      // The game mode is reset for players not exempted by staffFree, and for anyone left in
      // adventure. An unknown name keeps SURVIVAL, and adventure or spectator become SURVIVAL.
      if (!Raid.staffFree(who) || who.getGameMode() == GameMode.ADVENTURE) {
         GameMode mode = GameMode.SURVIVAL;
         try {
            if (death.length > 3) {
               mode = GameMode.valueOf(death[3]);
            }
         } catch (IllegalArgumentException ignored) {
         }
         if (mode == GameMode.ADVENTURE || mode == GameMode.SPECTATOR) {
            mode = GameMode.SURVIVAL;
         }
         who.setGameMode(mode);
      }
      // Hand back what was kept; what doesn't fit drops at their feet.
      int count = 0;
      if (kept != null) {
         for (ItemStack item : ItemStack.deserializeItemsFromBytes(kept)) {
            if (item != null && !item.getType().isAir()) {
               count += item.getAmount();
               // addItem returns what didn't fit, and each leftover is dropped at the player's
               // feet.
               for (ItemStack over : who.getInventory().addItem(item).values()) {
                  who.getWorld().dropItemNaturally(who.getLocation(), over);
               }
            }
         }
      }
      String key;
      // Example: "DEAD;2;3;SURVIVAL" with 5 items handed back uses raid.death.insured with n 5 and
      // lost "3". With no items back it uses raid.death.plain.
      switch (death.length > 0 ? death[0] : "DEAD") {
         case "EXPIRED":
            key = "raid.death.expired";
            break;
         case "COMBATLOG":
            key = "raid.death.combatlog";
            break;
         default:
            key = count > 0 ? "raid.death.insured" : "raid.death.plain";
            break;
      }
      Raid.say(who, Lang.c(who, key, "n", count, "lost", death.length > 2 ? death[2] : "0"));
   }

   @EventHandler(priority = EventPriority.LOWEST)
   public void onQuit(PlayerQuitEvent event) {
      Player who = event.getPlayer();
      raid.lobby().hideBar(who);
      raid.quit(who.getUniqueId());

      RaidRun run = raid.byPlayer.get(who.getUniqueId());
      RaidRun.Raider raider = run == null ? null : run.raiders.get(who.getUniqueId());
      if (raider == null || !raider.inside()) {
         return;
      }
      // Still in the lobby: the run has not started for them.
      if (raid.lobby().in(who)) {
         // Still in the lobby, so the run hasn't started for them and Raid.notStarted settles it.
         raid.notStarted(who, run, raider);
         return;
      }
      // Kicked by a restart: only marked offline.
      if (restartKicked.contains(who.getUniqueId())) {
         // A restart kick only marks them offline, so they can rejoin the run.
         raider.online = false;
         raider.channel = null;
         return;
      }
      // Leaving during a fight means dying there.
      if (!who.isDead() && RaidRules.combatLog(raider.lastPvp, System.currentTimeMillis(), raid.combatLogMs)) {
         raid.plugin().getLogger().info("backrooms: raid #" + run.id + ": " + who.getName()
               + " left during a fight: dies there");
         harsh.add(who.getUniqueId());
         raider.outcome = RaidRun.Outcome.COMBATLOG;
         who.setHealth(0.0);
         return;
      }
      // An ordinary quit keeps the raider in the run, offline, with the bar hidden. rejoin later
      // shows a new one.
      raider.online = false;
      raider.channel = null;
      if (raider.bar != null) {
         who.hideBossBar(raider.bar);
      }
   }

   @EventHandler(priority = EventPriority.MONITOR)
   public void onJoin(PlayerJoinEvent event) {
      Player who = event.getPlayer();
      UUID id = who.getUniqueId();
      PersistentDataContainer box = who.getPersistentDataContainer();

      // Lost players are wiped first, whatever else they carry, and the shrunken set is saved.
      if (lost.remove(id)) {
         saveLostLater();
         wipe(who);
         return;
      }

      RaidRun run = raid.byPlayer.get(id);
      RaidRun.Raider raider = run == null ? null : run.raiders.get(id);
      // Still inside a live run: marked online now, and put back into the run next tick by rejoin.
      if (raider != null && raider.inside()) {
         raider.online = true;
         Bukkit.getScheduler().runTask(raid.plugin(), () -> rejoin(who, run, raider));
         return;
      }

      // Still marked as in a run that no longer holds them.
      if (box.has(Raid.RUN, PersistentDataType.INTEGER)) {
         // Above: a RUN marker with no run holding them, so they get their entry back through
         // rescue.
         Bukkit.getScheduler().runTask(raid.plugin(), () -> rescue(who));
         return;
      }
      // Died in a raid but quit before the post-respawn handling.
      if (box.has(Raid.DEAD, PersistentDataType.STRING) && !who.isDead()) {
         // Above: the DEAD marker is still set because they left before the post-respawn step.
         // Dead players wait for their respawn instead.
         Bukkit.getScheduler().runTask(raid.plugin(), () -> afterDeath(who));
         return;
      }
      // In a raid world with no run and not exempted by staffFree, so they are sent out through
      // rescue.
      if (!who.isDead() && raid.isRaidWorld(who.getWorld()) && !Raid.staffFree(who)) {
         Bukkit.getScheduler().runTask(raid.plugin(), () -> rescue(who));
         return;
      }
      // A saved game mode left behind outside our worlds: give it back.
      if (box.has(Raid.MODE, PersistentDataType.STRING) && !raid.lobby().in(who)
            && !raid.ours(who.getWorld())) {
         // Above: a MODE marker left behind outside our worlds and outside the lobby. Both MODE
         // and BACK are removed, and only a non-staff player in adventure is switched back.
         String gm = box.get(Raid.MODE, PersistentDataType.STRING);
         box.remove(Raid.MODE);
         box.remove(Raid.BACK);
         GameMode mode = GameMode.SURVIVAL;
         try {
            if (gm != null) {
               mode = GameMode.valueOf(gm);
            }
         } catch (IllegalArgumentException ignored) {
         }
         if (!Raid.staffFree(who) && who.getGameMode() == GameMode.ADVENTURE) {
            who.setGameMode(mode != GameMode.ADVENTURE && mode != GameMode.SPECTATOR ? mode : GameMode.SURVIVAL);
         }
      }
   }

   private void rejoin(Player who, RaidRun run, RaidRun.Raider raider) {
      // A whole tick has passed, so the player may already be gone.
      if (!who.isOnline()) {
         return;
      }
      // A player who came back somewhere other than the run's world is either in the lobby, and
      // the run hasn't started for them, or is taken out with outcome SERVER and rescued.
      if (who.getWorld() != run.area.world) {
         if (raid.lobby().in(who)) {
            raid.notStarted(who, run, raider);
            return;
         }
         // Not back in the run's world: the run ends for them and they are rescued.
         raider.outcome = RaidRun.Outcome.SERVER;
         raid.byPlayer.remove(who.getUniqueId());
         rescue(who);
         return;
      }
      raid.core().getApi().enter(who, run.area.level, who.getLocation());
      raid.border(who, run.area);
      Bukkit.getPluginManager().callEvent(new BackroomsRaidStartEvent(who, run.area.level, run.id));
      // A fresh bar, since the quit hid the old one and this one replaces it.
      raider.bar = BossBar.bossBar(Component.empty(), 1.0F, BossBar.Color.RED, BossBar.Overlay.NOTCHED_10);
      who.showBossBar(raider.bar);
      // Example: a 30-minute run at 1500 seconds gives 1800 - 1500 = 300 seconds left. The max
      // with 0 keeps an overrun from showing negative time.
      Raid.say(who, Lang.c(who, "raid.rejoined", "time",
            RaidRules.clock(Math.max(0, raid.runMinutes * 60 - run.seconds))));
   }

   // Empties the inventory of a player lost in a raid that closed while they were offline, and
   // sends them out of our worlds with their old game mode.
   private void wipe(Player who) {
      // MODE is read before clearPdc runs. The inventory is emptied at once, while the teleport
      // and game mode change wait for the next tick.
      String gm = who.getPersistentDataContainer().get(Raid.MODE, PersistentDataType.STRING);
      who.getInventory().clear();
      who.setItemOnCursor(null);
      Raid.clearPdc(who);
      Bukkit.getScheduler().runTask(raid.plugin(), () -> {
         if (!who.isOnline()) {
            return;
         }
         if (raid.ours(who.getWorld())) {
            who.setWorldBorder(null);
            if (raid.isRaidWorld(who.getWorld())) {
               raid.core().getApi().leave(who);
            }
            raid.teleport(who, Raid.respawnOf(who));
         }
         GameMode mode = GameMode.SURVIVAL;
         try {
            if (gm != null) {
               mode = GameMode.valueOf(gm);
            }
         } catch (IllegalArgumentException ignored) {
         }
         if (!Raid.staffFree(who)) {
            who.setGameMode(mode != GameMode.ADVENTURE && mode != GameMode.SPECTATOR ? mode : GameMode.SURVIVAL);
         }
         Raid.say(who, Lang.c(who, "raid.lost"));
      });
      raid.plugin().getLogger().info("backrooms: " + who.getName()
            + " was lost in a raid closed while offline: inventory emptied");
   }

   /** Gives back the kept part of the entry inventory, the place they came from and their game mode. */
   void rescue(Player who) {
      // Skipped if the player logged off before this deferred call ran.
      if (!who.isOnline()) {
         return;
      }
      PersistentDataContainer box = who.getPersistentDataContainer();
      byte[] bytes = box.get(Raid.ENTRY, PersistentDataType.BYTE_ARRAY);
      Location back = Raid.loc(box.get(Raid.BACK, PersistentDataType.STRING));
      String gm = box.get(Raid.MODE, PersistentDataType.STRING);

      if (bytes != null) {
         ItemStack[] entry = ItemStack.deserializeItemsFromBytes(bytes);
         // The entry is restored only when its slot count matches the current inventory.
         // raid.entryKept decides what of it comes back, given the INSURED marker.
         if (entry.length == who.getInventory().getContents().length) {
            who.getInventory().setContents(raid.entryKept(who, entry,
                  box.has(Raid.INSURED, PersistentDataType.BYTE)));
         }
      }
      Raid.clearPdc(who);

      who.setWorldBorder(null);
      // Only a player inside our worlds is moved: to the saved BACK location, or to their own
      // respawn when none is stored.
      if (raid.ours(who.getWorld())) {
         if (raid.isRaidWorld(who.getWorld())) {
            raid.core().getApi().leave(who);
         }
         raid.teleport(who, back != null ? back : Raid.respawnOf(who));
      }
      GameMode mode = GameMode.SURVIVAL;
      try {
         if (gm != null) {
            mode = GameMode.valueOf(gm);
         }
      } catch (IllegalArgumentException ignored) {
      }
      // Players exempted by staffFree keep their mode. Others get the saved one, with adventure,
      // spectator or an unknown name becoming SURVIVAL.
      if (!Raid.staffFree(who)) {
         who.setGameMode(mode != GameMode.ADVENTURE && mode != GameMode.SPECTATOR ? mode : GameMode.SURVIVAL);
      }
      Raid.say(who, Lang.c(who, "raid.restored"));
      raid.plugin().getLogger().info("backrooms: " + who.getName()
            + " was in a raid when the server stopped: entry inventory back");
   }
}
