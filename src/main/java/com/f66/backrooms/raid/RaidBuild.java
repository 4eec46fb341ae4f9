package com.f66.backrooms.raid;

import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.item.KeepInside;
import com.f66.backrooms.item.Torch;
import com.f66.backrooms.lang.Lang;

import io.papermc.paper.event.player.PlayerOpenSignEvent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Colocar, romper y usar cosas en un raid. El jugador no coloca bloques salvo
 * antorchas y TNT, solo rompe antorchas, no enciende, no vacía ni llena cubos,
 * no cuelga ni quita cuadros, no abre letreros ni abona.
 * <p>
 * <b>Cada uno solo en su cofre.</b> El kit de uno es suyo, y los otros fuera.
 * <p>
 * Las explosiones no tocan los cofres de kit ni los bloques junto a las puertas.
 */
final class RaidBuild implements Listener {

    /**
     * All six faces, used to find blocks attached to blasted ones.
     */
    private static final BlockFace[] SIX = {
        BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    /** Las antorchas que sí puede poner y romper. */
    static final Set<Material> TORCHES = materials(
        "TORCH", "WALL_TORCH", "SOUL_TORCH", "SOUL_WALL_TORCH", "COPPER_TORCH", "COPPER_WALL_TORCH");

    private final Raid raid;
    private final RaidWorld world;

    /** Último TNT puesto, por jugador. */
    private final Map<UUID, Long> lastTnt = new HashMap<>();

    // Valores por defecto que pisa loadConfig().
    private long tntCooldownMs = 8_000;
    private boolean tntOnTnt = false;
    private double[] torchCharge = {0.30, 0.80};
    private int kitTorches = 32;
    private int darkAfter = 60;

    RaidBuild(Raid raid, RaidWorld world) {
        this.raid = raid;
        this.world = world;
    }

    /**
     * Lee la sección de la config. Sin sección se quedan los defaults de arriba.
     */
    void loadConfig(ConfigurationSection section) {
        if (section == null) return;
        // Negative seconds clamp to 0, which turns the cooldown off. The default 8 gives 8000 ms.
        tntCooldownMs = Math.max(0, section.getInt("tnt.cooldown_seconds", 8)) * 1000L;
        tntOnTnt = section.getBoolean("tnt.on_tnt", false);
        List<Double> charge = section.getDoubleList("kit.torch_charge");
        if (charge.size() == 2) {
            // Lo uno no puede quedar arriba de lo otro por una errata.
            double lo = Math.max(0.01, Math.min(1, Math.min(charge.get(0), charge.get(1))));
            double hi = Math.max(lo, Math.min(1, Math.max(charge.get(0), charge.get(1))));
            torchCharge = new double[]{lo, hi};
        }
        // Clamped to 0..64. At 0 no torch stack is added to the kit.
        kitTorches = Math.max(0, Math.min(64, section.getInt("kit.torches", 32)));
        // Never less than 10 seconds.
        darkAfter = Math.max(10, section.getInt("kit.dark_seconds", 60));
    }

    private static Set<Material> materials(String... names) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : names) {
            Material mat = Material.getMaterial(name);
            // Names unknown to the running server are skipped. The set then holds only the torches
            // that exist.
            if (mat != null) set.add(mat);
        }
        return set;
    }

    /** El raid del jugador, si le está prohibido construir. */
    private RaidRun bound(Player p) {
        // Skips the map lookup while no raid has players. Staff get null and are never restricted.
        if (p == null || raid.byPlayer.isEmpty()) return null;
        RaidRun run = raid.byPlayer.get(p.getUniqueId());
        return run != null && !Raid.staffFree(p) ? run : null;
    }

    // ---- poner ----

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player p = event.getPlayer();
        RaidRun run = bound(p);
        if (run == null) return;

        Material type = event.getBlockPlaced().getType();
        if (TORCHES.contains(type)) {
            RaidThief.placed(run, event.getBlockPlaced());
            return;
        }
        if (type == Material.TNT) {
            // Nada de TNT encima o debajo de otro TNT, salvo que la config lo permita.
            if (!tntOnTnt
                    && (event.getBlockPlaced().getRelative(BlockFace.DOWN).getType() == Material.TNT
                    || event.getBlockPlaced().getRelative(BlockFace.UP).getType() == Material.TNT)) {
                event.setCancelled(true);
                p.sendActionBar(Lang.c(p, "raid.tnt.stack"));
                return;
            }
            // Y no uno detrás de otro.
            long now = System.currentTimeMillis();
            Long last = lastTnt.get(p.getUniqueId());
            if (last != null && now - last < tntCooldownMs) {
                event.setCancelled(true);
                // Rounds up so the player never sees 0. With 8000 ms cooldown and 7200 ms elapsed,
                // 800 ms is left and 1 second is shown.
                long wait = (long) Math.ceil((tntCooldownMs - (now - last)) / 1000.0);
                p.sendActionBar(Lang.c(p, "raid.tnt.wait", "seconds", (int) wait));
                return;
            }
            // Only an accepted placement restarts the cooldown. Refused attempts leave it as it
            // was.
            lastTnt.put(p.getUniqueId(), now);
            return;                                          // que lo ponga
        }
        event.setCancelled(true);
    }

    /** Solo puede romper antorchas. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (bound(event.getPlayer()) == null) return;
        // Breaking any block that is not a torch is cancelled.
        if (!TORCHES.contains(event.getBlock().getType())) event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Leaving clears the cooldown, so rejoining allows TNT at once.
        lastTnt.remove(event.getPlayer().getUniqueId());
    }

    // ---- todo lo que construye o enciende ----

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucket(PlayerBucketEmptyEvent event) {
        if (bound(event.getPlayer()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucket(PlayerBucketFillEvent event) {
        if (bound(event.getPlayer()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntity(EntityPlaceEvent event) {
        if (bound(event.getPlayer()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHanging(HangingPlaceEvent event) {
        if (bound(event.getPlayer()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHanging(HangingBreakByEntityEvent event) {
        // Only players removing the hanging entity are checked.
        if (event.getRemover() instanceof Player p && bound(p) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSign(PlayerOpenSignEvent event) {
        if (bound(event.getPlayer()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        if (bound(event.getPlayer()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChange(EntityChangeBlockEvent event) {
        if (event.getEntity() instanceof Player p && bound(p) != null) event.setCancelled(true);
    }

    /** Tampoco hace crecer nada con polvo de hueso. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent event) {
        if (bound(event.getPlayer()) != null) event.setCancelled(true);
    }

    // ---- usar ----

    /** El cofre de kit de uno solo lo abre su dueño. */
    @EventHandler(priority = EventPriority.LOW)
    public void onUse(PlayerInteractEvent event) {
        // This handler has no ignoreCancelled, so it also sees interactions that were already
        // cancelled.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        Player p = event.getPlayer();
        RaidRun run = bound(p);
        if (run == null) return;

        Block block = event.getClickedBlock();
        if (block.getType() == Material.CHEST) {
            UUID owner = run.kits.get(block.getBlockKey());
            if (owner != null && !owner.equals(p.getUniqueId())) {
                event.setCancelled(true);
                // The event fires once per hand, so the message is sent only for the main hand and
                // never twice.
                if (event.getHand() == EquipmentSlot.HAND)
                    p.sendActionBar(Lang.c(p, "raid.kit.not-yours"));
                return;
            }
        }

        // La antorcha ocupa el propio bloque abierto que se clica, si tiene suelo
        // sólido debajo.
        ItemStack hand = event.getItem();
        // The torch goes into the clicked block itself, not above it. Before this, uses already
        // denied by earlier handlers are respected. The event is cancelled so vanilla does not
        // place or use the item again.
        if (hand != null && event.useItemInHand() != Event.Result.DENY
                && event.getBlockFace() == BlockFace.UP
                && TORCHES.contains(hand.getType())
                && FearPlaces.open(block.getType()) && !block.getType().isAir()
                && block.getRelative(BlockFace.DOWN).getType().isSolid()) {
            event.setCancelled(true);
            block.setType(hand.getType(), true);
            RaidThief.placed(run, block);
            block.getWorld().playSound(block.getLocation().add(0.5, 0.2, 0.5), Sound.BLOCK_WOOD_PLACE,
                SoundCategory.BLOCKS, 1f, 1f);
            // In creative mode the stack keeps its count.
            if (p.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
            return;
        }

        // Lo que cambiaría el bloque pierde el uso del objeto; el resto del clic sigue.
        if (hand != null && changesBlock(hand.getType(), block.getType())) {
            event.setUseItemInHand(Event.Result.DENY);
        }
    }

    /** Objetos que cambiarían el bloque clicado; mechero y carga de fuego solo valen contra TNT. */
    static boolean changesBlock(Material hand, Material target) {
        // Flint and steel and fire charges stay usable on TNT so it can still be lit. On any other
        // block their use is denied.
        if (hand == Material.FLINT_AND_STEEL || hand == Material.FIRE_CHARGE) return target != Material.TNT;
        String name = hand.name();
        // Suffix matching covers every tier, e.g. WOODEN_AXE and NETHERITE_AXE. "_PICKAXE" does
        // not end in "_AXE" (the letter before AXE is K), so pickaxes are not matched.
        return name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
            || name.endsWith("_DYE") || name.endsWith("_SPAWN_EGG")
            || name.equals("BONE_MEAL") || name.equals("HONEYCOMB")
            || name.equals("BRUSH") || name.equals("SHEARS")
            || name.equals("INK_SAC") || name.equals("GLOW_INK_SAC");
    }

    // ---- explosiones ----

    /**
     * En un mundo raid la explosión no toca los cofres de kit ni los bloques junto
     * a las puertas. Si es TNT no suelta nada, y lo que se apoya o cuelga de los
     * bloques volados cae con ellos. Los cofres volados se vuelven a llenar.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        World fightWorld = event.getLocation().getWorld();
        if (fightWorld == null || !fightWorld.getName().startsWith("bkrms_raid_")) return;
        String level = raid.core().getApi().levelOf(fightWorld);
        if (level == null) return;
        RaidArea found = raid.areas().at(level, event.getLocation().getBlockX(), event.getLocation().getBlockZ());
        List<RaidArea.Door> doors = found == null ? List.of() : found.doors;
        Map<Long, UUID> kits = found == null || found.run == null ? Map.of() : found.run.kits;

        // Protected blocks leave the list before anything else. They are neither popped, nor
        // refilled, nor used as a source for popping neighbours.
        event.blockList().removeIf(block -> kits.containsKey(block.getBlockKey())
            || nearDoor(doors, block.getX(), block.getY(), block.getZ()));

        // Explosions other than TNT keep normal drops and get no pop pass. Only chests in the list
        // are handed to world.fill.
        if (!(event.getEntity() instanceof TNTPrimed)) {
            for (Block block : event.blockList()) {
                if (block.getType() == Material.CHEST) world.fill(block, null, null);
            }
            return;
        }

        event.setYield(0f);
        // Holds the keys of blocks already in the blast or already queued. A neighbour reached
        // from two blasted blocks is popped once, and blasted blocks are never popped again as
        // neighbours.
        Set<Long> scheduled = new HashSet<>();
        for (Block block : event.blockList()) scheduled.add(block.getBlockKey());
        List<Block> pops = new ArrayList<>();
        for (Block block : event.blockList()) {
            if (pops(block.getType())) pops.add(block);
            for (BlockFace face : SIX) {
                Block next = block.getRelative(face);
                Material mat = next.getType();
                if (!pops(mat) || scheduled.contains(next.getBlockKey())) continue;
                if (kits.containsKey(next.getBlockKey())) continue;
                if (nearDoor(doors, next.getX(), next.getY(), next.getZ())) continue;
                // Solo cae lo que se apoya encima, lo que está pegado de lado y
                // lo que cuelga debajo del bloque volado.
                boolean attached = face == BlockFace.UP
                    || face != BlockFace.DOWN
                        && next.getBlockData() instanceof Directional dir
                        && dir.getFacing() == face
                    || face == BlockFace.DOWN
                        && (next.getBlockData() instanceof Lantern lantern && lantern.isHanging()
                            || mat.name().startsWith("WEEPING_VINES") || mat == Material.SPORE_BLOSSOM
                            || Tag.CEILING_HANGING_SIGNS.isTagged(mat)
                            || mat == Material.POINTED_DRIPSTONE
                                && next.getBlockData().getAsString().contains("vertical_direction=down"));
                if (!attached) continue;
                scheduled.add(next.getBlockKey());
                pops.add(next);
            }
        }
        // Physics is off so removal drops nothing and triggers no neighbour updates. A door or
        // tall flower loses its other half too, but only when that half is the same material.
        for (Block block : pops) {
            Material mat = block.getType();
            // Un bloque de dos mitades se va entero.
            if (block.getBlockData() instanceof Bisected bisected) {
                Block other = block.getRelative(bisected.getHalf() == Bisected.Half.BOTTOM
                    ? BlockFace.UP : BlockFace.DOWN);
                if (other.getType() == mat) other.setType(Material.AIR, false);
            }
            block.setType(Material.AIR, false);
        }

        // Lo que ya se ha quitado no lo vuela la explosión otra vez.
        event.blockList().removeIf(b -> b.getType().isAir());
        for (Block block : event.blockList()) {
            if (block.getType() == Material.CHEST) world.fill(block, null, null);
        }
    }

    /** Todo lo que se arranca al volar lo que lo sostiene. */
    static boolean pops(Material m) {
        if (Tag.WOOL_CARPETS.isTagged(m) || Tag.ALL_SIGNS.isTagged(m) || Tag.DOORS.isTagged(m)
            || Tag.BUTTONS.isTagged(m) || Tag.PRESSURE_PLATES.isTagged(m)
            || Tag.RAILS.isTagged(m) || Tag.CANDLES.isTagged(m)
            || Tag.SMALL_FLOWERS.isTagged(m)) return true;
        if (TORCHES.contains(m)) return true;
        String n = m.name();
        // Matching by name avoids referencing constants that some servers may not have. The
        // LANTERN suffix takes in lanterns and soul lanterns but leaves out the full blocks
        // SEA_LANTERN and JACK_O_LANTERN.
        return n.equals("MOSS_CARPET") || n.equals("PALE_MOSS_CARPET") || n.equals("LEAF_LITTER")
            || n.endsWith("LANTERN") && !n.equals("SEA_LANTERN") && !n.equals("JACK_O_LANTERN") || n.equals("LADDER")
            || n.equals("LEVER") || n.equals("SNOW")
            || n.equals("TRIPWIRE_HOOK") || n.equals("REDSTONE_WIRE") || n.equals("REDSTONE_TORCH")
            || n.equals("REDSTONE_WALL_TORCH")
            || n.equals("WARPED_ROOTS") || n.equals("CRIMSON_ROOTS")
            || n.startsWith("TWISTING_VINES") || n.startsWith("WEEPING_VINES")
            || n.equals("POINTED_DRIPSTONE") || n.equals("SPORE_BLOSSOM");
    }

    /** ¿Está el bloque cerca de alguna puerta de la lista? */
    private static boolean nearDoor(List<RaidArea.Door> doors, int x, int y, int z) {
        for (RaidArea.Door door : doors) {
            if (RaidRules.doorGuard(door.at.getBlockX(), door.at.getBlockY(), door.at.getBlockZ(), x, y, z))
                return true;
        }
        return false;
    }

    // ---- el kit ----

    /**
     * Se llama cada segundo. Sin luz encima suma un segundo; a los darkAfter
     * segundos, si tampoco hay luz en su cofre ni sigue en el suelo la anterior,
     * le deja delante una antorcha, o una pila si lleva jaula.
     */
    void dark(Player p, RaidRun.Raider raider, RaidRun run) {
        if (Raid.staffFree(p)) return;
        boolean hasJar = false;
        for (ItemStack item : p.getInventory().getContents()) {
            if (item == null || item.getType().isAir()) continue;
            if (TORCHES.contains(item.getType())) { raider.darkSeconds = 0; return; }
            if (Torch.isTorch(item)) {
                hasJar = true;
                // Una jaula vacía no alumbra.
                if (Torch.charge(item) > 0.01) { raider.darkSeconds = 0; return; }
            }
            // Cualquier otra luz cuenta igual.
            if (KeepInside.is(item) && !Torch.isTorch(item)) { raider.darkSeconds = 0; return; }
        }
        // The counter grows only on checks with no light. Once it reaches darkAfter it is reset,
        // gift or not. With darkAfter 60 the 60th dark call is the one that acts.
        if (++raider.darkSeconds < darkAfter) return;
        raider.darkSeconds = 0;
        // El kit del cofre también es luz.
        if (kitHasLight(p, run)) return;
        // Si la anterior sigue en el suelo, no otra.
        if (raider.darkGift != null && raider.darkGift.isValid()) return;

        ItemStack give = hasJar ? RaidItems.make("pila") : Torch.item(0.30, false);
        Location at = p.getLocation();
        // Only the horizontal direction is kept. Looking straight up or down gives a zero vector
        // that is not normalized, so the target becomes the player's own block.
        Vector ahead = at.getDirection().setY(0);
        if (ahead.lengthSquared() > 1e-6) ahead.normalize();
        // Two blocks ahead: facing +X from x = 10.5 targets x = 12.
        Location stand = FearPlaces.standing(at.getWorld(),
            (int) Math.floor(at.getX() + ahead.getX() * 2), at.getBlockY(),
            (int) Math.floor(at.getZ() + ahead.getZ() * 2));
        // With no standing spot found, the item drops at the player's position.
        if (stand == null) stand = at.clone();
        Item drop = at.getWorld().dropItem(stand.add(0, 0.2, 0), give);
        // Zero velocity keeps the drop from bouncing away from the chosen spot.
        drop.setVelocity(new Vector());
        drop.setGlowing(true);
        drop.setUnlimitedLifetime(true);
        // Not saved with the chunk.
        drop.setPersistent(false);
        raider.darkGift = drop;
        p.playSound(stand, Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.PLAYERS, 1f, 1.2f);
        Raid.say(p, Lang.c(p, hasJar ? "raid.dark.battery" : "raid.dark.torch"));
        raid.plugin().getLogger().info("backrooms: " + p.getName()
            + " in the dark for " + darkAfter + " s: a "
            + (hasJar ? "battery" : "torch") + " in front of him");
    }

    /** ¿Hay alguna luz en alguno de sus cofres de kit? */
    private static boolean kitHasLight(Player p, RaidRun run) {
        World world = p.getWorld();
        for (var entry : run.kits.entrySet()) {
            if (!entry.getValue().equals(p.getUniqueId())) continue;
            int x = Block.getBlockKeyX(entry.getKey());
            int y = Block.getBlockKeyY(entry.getKey());
            int z = Block.getBlockKeyZ(entry.getKey());
            // Unloaded chunks are skipped rather than loaded, and their chests count as having no
            // light. x >> 4 is the chunk coordinate, e.g. -1 >> 4 = -1.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            if (!(world.getBlockAt(x, y, z).getState(false) instanceof Chest chest)) continue;
            for (ItemStack item : chest.getBlockInventory().getContents()) {
                if (item != null && (TORCHES.contains(item.getType())
                        || Torch.isTorch(item) && Torch.charge(item) > 0.01)) return true;
            }
        }
        return false;
    }

    /** Deja el kit del jugador en un cofre junto a él; sin sitio, va al inventario. */
    void kit(Player p, RaidRun run) {
        Location at = p.getLocation();
        World world = at.getWorld();
        int x = at.getBlockX();
        int y = at.getBlockY();
        int z = at.getBlockZ();

        // Una antorcha a sus pies, si el sitio está abierto y tiene suelo.
        Block floorTile = world.getBlockAt(x, y, z);
        if (FearPlaces.open(floorTile.getType())
            && floorTile.getRelative(BlockFace.DOWN).getType().isSolid()) {
            // Physics off, so the torch is set without neighbour updates.
            floorTile.setType(Material.TORCH, false);
            RaidThief.placed(run, floorTile);
        }

        Block spot = chestSpot(world, x, y, z, at.getYaw(), run);
        if (spot == null) {
            List<ItemStack> kit = new ArrayList<>();
            ThreadLocalRandom r = ThreadLocalRandom.current();
            // Charge is spread uniformly within torchCharge. With [0.30, 0.80] and r = 0.5 it is
            // 0.55.
            kit.add(Torch.item(torchCharge[0] + r.nextDouble() * (torchCharge[1] - torchCharge[0]), false));
            if (kitTorches > 0) kit.add(new ItemStack(Material.TORCH, kitTorches));
            kit.add(new ItemStack(Material.FLINT_AND_STEEL));
            kit.add(new ItemStack(Material.TNT));
            // addItem returns what did not fit, and that is dropped at the player's feet.
            for (ItemStack left : p.getInventory().addItem(kit.toArray(new ItemStack[0])).values())
                world.dropItem(at, left);
            raid.plugin().getLogger().warning("backrooms: raid #" + run.id
                + ": no place for " + p.getName() + "'s chest, kit in the inventory");
            return;
        }

        // El cofre mira al jugador.
        BlockFace facing = facing(spot.getX() + 0.5, spot.getZ() + 0.5, at.getX(), at.getZ());
        org.bukkit.block.data.type.Chest data = (org.bukkit.block.data.type.Chest)
            Material.CHEST.createBlockData();
        data.setFacing(facing);
        spot.setBlockData(data, false);
        // Registering the owner makes the chest both owner-locked in onUse and excluded from
        // explosions.
        run.kits.put(spot.getBlockKey(), p.getUniqueId());

        if (spot.getState(false) instanceof Chest chest) {
            chest.customName(Lang.c(p, "raid.kit.chest", "name", p.getName()));
            Inventory inventory = chest.getBlockInventory();
            // La jaula con carga al azar dentro de torchCharge, las antorchas, el
            // mechero y el TNT.
            ThreadLocalRandom r = ThreadLocalRandom.current();
            ItemStack jar = Torch.item(torchCharge[0] + r.nextDouble() * (torchCharge[1] - torchCharge[0]), false);
            // There are at most four kit items. With kitTorches at 0 only three are placed and
            // slot 15 stays empty.
            int[] slots = {11, 13, 14, 15};
            List<ItemStack> kit = new ArrayList<>();
            kit.add(jar);
            if (kitTorches > 0) kit.add(new ItemStack(Material.TORCH, kitTorches));
            kit.add(new ItemStack(Material.FLINT_AND_STEEL));
            kit.add(new ItemStack(Material.TNT));
            for (int i = 0; i < kit.size(); i++) inventory.setItem(slots[i], kit.get(i));
        }
        // Turns the player to face the chest. Minecraft yaw 0 looks toward +Z and 90 toward -X,
        // hence atan2(-dx, dz). A chest 2 blocks to +Z gives atan2(0, 2) = 0, looking south. A
        // chest at +X gives -90, looking east. The pitch of 25 tilts the view slightly down.
        p.setRotation((float) Math.toDegrees(Math.atan2(-(spot.getX() + 0.5 - at.getX()), spot.getZ() + 0.5 - at.getZ())), 25f);
        Raid.say(p, Lang.c(p, "raid.kit.ready"));
    }

    /**
     * Un hueco libre para el cofre: dos pasos y un paso al frente, luego
     * alrededor. Abierto, con aire encima, suelo sólido y sin otro cofre al lado.
     */
    private Block chestSpot(World world, int x, int y, int z, float yaw, RaidRun run) {
        BlockFace ahead = cardinal(yaw);

        List<int[]> offsets = new ArrayList<>();
        // Two steps ahead is tried first, then one step, then the ring from RaidRules.around(3).
        offsets.add(new int[]{ahead.getModX() * 2, ahead.getModZ() * 2});
        offsets.add(new int[]{ahead.getModX(), ahead.getModZ()});
        for (int[] side : RaidRules.around(3)) offsets.add(side);
        for (int[] off : offsets) {
            Block candidate = world.getBlockAt(x + off[0], y, z + off[1]);
            if (run.kits.containsKey(candidate.getBlockKey())) continue;
            if (!FearPlaces.open(candidate.getType()) || !candidate.getRelative(BlockFace.UP).getType().isAir()
                || !candidate.getRelative(BlockFace.DOWN).getType().isSolid()) continue;
            boolean beside = false;
            for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                // Rejects spots next to another chest, since two chests side by side can join into
                // a double chest.
                if (candidate.getRelative(face).getType() == Material.CHEST) beside = true;
            }
            if (!beside) return candidate;
        }
        return null;
    }

    /** Hacia dónde mira, redondeado al punto cardinal. */
    private static BlockFace cardinal(float yaw) {
        // floorMod keeps negative yaw in range. Yaw 0 gives SOUTH, 90 WEST, 180 NORTH; -100 rounds
        // to -1, which becomes 3, EAST.
        int step = Math.floorMod(Math.round(yaw / 90f), 4);
        return new BlockFace[]{BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[step];
    }

    /** La cara que mira desde (ox, oz) hacia (ax, az). */
    private static BlockFace facing(double ox, double oz, double ax, double az) {
        double dx = ax - ox;
        double dz = az - oz;
        // On a tie (|dx| == |dz|) the Z axis wins.
        if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }
}
