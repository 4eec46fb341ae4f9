// Stand-in for the Paper server API: the player class; a connected player played by the console or a test.
// What the player would see or hear is recorded (seen()) and printed by the server, one line each.
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.math.Position;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.util.TriState;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;
import standin.Entities;
import standin.StandInEntity;
import standin.StandInInventory;
import standin.StandInInventoryView;
import standin.StandInLivingEntity;
import standin.StandInPlayerInventory;
import standin.StandInPlayerProfile;
import standin.StandInServer;

public class CraftPlayer extends StandInLivingEntity implements Player {

    private final StandInServer server;
    private final String name;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private final List<String> seen = new ArrayList<>();
    private final PlayerInventory inventory = new StandInPlayerInventory(this);
    private final EntityEquipment equipment = StandInLivingEntity.equipmentOf(inventory);
    /** Per entity, the plugins that turned its default visibility around for this player. */
    private final Map<UUID, Set<Plugin>> toggled = new HashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    /** A shown bar that changes colour is seen again, with its progress and the new colour. */
    private final BossBar.Listener barColours = new BossBar.Listener() {
        @Override
        public void bossBarColorChanged(BossBar bar, BossBar.Color oldColor, BossBar.Color newColor) {
            show("bossbar", text(bar.name()) + String.format(Locale.ROOT, " (%.0f%%) ", bar.progress() * 100)
                    + newColor.name().toLowerCase(Locale.ROOT));
        }
    };
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView open;
    private InventoryView crafting;
    private ItemStack cursor;
    private ServerPlayer handle;
    private boolean sprinting;
    private boolean online = true;
    /** The resource packs sent to the client and not removed. */
    private final List<UUID> packs = new ArrayList<>();
    private int portalTicks;
    private int airTicks;
    /** Ticks toward the next point of natural regeneration. */
    private int regenTicks;
    private boolean op;
    /** Blocks a tick the player is falling at. */
    private double fallSpeed;

    public CraftPlayer(StandInServer server, String name, UUID uuid, Location location, PersistentDataContainer data) {
        super("Player", location, uuid, data, 1.62, Attribute.MAX_HEALTH, 20, Attribute.MOVEMENT_SPEED, 0.1,
                Attribute.ATTACK_DAMAGE, 1, Attribute.KNOCKBACK_RESISTANCE, 0);
        this.server = server;
        this.name = name;
        Entities.add(this);
    }

    /** Records something the player sees or hears, and has the server print it. */
    public void show(String kind, String text) {
        String line = kind + ": " + text;
        synchronized (seen) {
            seen.add(line);
        }
        server.print("[" + name + "] " + line);
    }

    /** Everything shown to the player so far, one line each. */
    public List<String> seen() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    public void quit() {
        online = false;
        Entities.remove(this);
    }

    private static String text(Component c) {
        return c == null ? "" : StandInServer.plain(LegacyComponentSerializer.legacySection().serialize(c));
    }

    private static String at(Location l) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", l.getWorld() == null ? "?" : l.getWorld().getName(),
                l.getX(), l.getY(), l.getZ());
    }

    /**
     * Player's own tick: effects run down; a dead player respawns (the client clicks Respawn at once); a fed player
     * heals 1 every 80 ticks; a jump rises and falls; standing in a nether portal for 80 ticks (1 in creative) fires
     * PlayerPortalEvent.
     */
    @Override
    protected void tick() {
        if (dead && online) {
            respawn();
        }
        tickEffects();
        // Healing here looks only at food level and health; in Paper natural regeneration also
        // needs the naturalRegeneration game rule and costs food through exhaustion for each point
        // healed.
        if (dead || getFoodLevel() < 18 || health >= maxHealth()) {
            regenTicks = 0;
        } else if (++regenTicks >= 80) {
            regenTicks = 0;
            health = Math.min(maxHealth(), health + 1);
        }
        if (airTicks > 0) {
            airTicks = move(0.08, 0.98) ? 0 : airTicks - 1;
        }
        if (dead || location.getBlock().getType() != Material.NETHER_PORTAL) {
            portalTicks = 0;
        } else if (++portalTicks == (gameMode == GameMode.CREATIVE ? 1 : 80)) {
            // Both locations given to the event are the player's own position in this stub, while
            // Paper passes a destination in the linked dimension.
            Bukkit.getPluginManager().callEvent(new PlayerPortalEvent(this, getLocation(), getLocation(),
                    PlayerTeleportEvent.TeleportCause.NETHER_PORTAL));
        }
        fall();
    }

    /**
     * The client's gravity, straight down: a player in survival or adventure with nothing under the feet falls
     * and lands on the first solid block; a bubble column over magma (drag) pulls down at 0.3 blocks a tick;
     * in water or a rising column the player swims and does not fall. A jump moves the player by itself.
     */
    private void fall() {
        Material in = location.getBlock().getType();
        boolean drag = in == Material.BUBBLE_COLUMN
                && location.getBlock().getBlockData().getAsString().contains("drag=true");
        if (dead || airTicks > 0 || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR || isOnGround()
                || !drag && (in == Material.WATER || in == Material.BUBBLE_COLUMN)) {
            fallSpeed = 0;
            return;
        }
        fallSpeed = drag ? Math.min(0.3, fallSpeed + 0.03) : Math.min(3.92, (fallSpeed + 0.08) * 0.98);
        double to = Math.max(getWorld().getMinHeight() - 64, location.getY() - fallSpeed);
        for (int y = (int) Math.ceil(location.getY()) - 1; y >= (int) Math.floor(to); y--) {
            if (!getWorld().getBlockAt(location.getBlockX(), y, location.getBlockZ()).isPassable()) {
                to = Math.min(y + 1, location.getY()); // never up: a thin block (carpet) is stood in
                fallSpeed = 0;
                break;
            }
        }
        location = location.clone();
        location.setY(to);
    }

    @Override
    protected void effectShown(String kind, String text) {
        show(kind, text);
    }

    @Override
    protected EntityDeathEvent deathEvent(List<ItemStack> drops) {
        for (ItemStack item : inventory.getContents()) {
            if (item != null && !item.isEmpty()) {
                drops.add(item.clone());
            }
        }
        Boolean keep = getWorld().getGameRuleValue(GameRules.KEEP_INVENTORY);
        return new PlayerDeathEvent(this, drops, keep != null && keep);
    }

    @Override
    protected void died(EntityDeathEvent event) {
        if (!((PlayerDeathEvent) event).getKeepInventory()) {
            inventory.clear();
        }
        show("death", "You died!");
    }

    private void respawn() {
        Location potential = getPotentialRespawnLocation();
        PlayerRespawnEvent event = new PlayerRespawnEvent(this,
                potential != null ? potential : Bukkit.getWorlds().get(0).getSpawnLocation(), false);
        Bukkit.getPluginManager().callEvent(event);
        dead = false;
        health = maxHealth();
        clearEffects();
        World from = getWorld();
        Location to = event.getRespawnLocation();
        to.getWorld().getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        location = to.clone();
        show("respawn", at(to));
        if (to.getWorld() != from) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        Bukkit.getPluginManager().callEvent(new PlayerPostRespawnEvent(this, to.clone(), false));
    }

    /** A client's jump: up at the jump speed, then falling to the ground (at most two seconds in the air). */
    public void jump() {
        velocity = new Vector(0, 0.42, 0);
        airTicks = 40;
    }

    /** The resource packs sent to the client and not removed, which it answers. */
    public List<UUID> packs() {
        return new ArrayList<>(packs);
    }

    /** Moves the player where the server puts it without a teleport event (the server's relative move). */
    public void relocate(Location to) {
        location = to.clone();
        show("teleport", at(to) + " (relative)");
    }

    public ServerPlayer getHandle() {
        if (handle == null) {
            handle = new ServerPlayer(this);
        }
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new StandInPlayerProfile(getUniqueId(), name);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** Makes the player a server operator, or takes it back (the console's {@code op} verb). */
    public void setOp(boolean op) {
        // Only the flag changes here; Paper also adds or removes the player in the server's
        // operator list and recalculates its permissions.
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the server's default for the permission and the op flag decide here; Paper's check
        // also honours permissions granted or denied through plugin attachments.
        return server.permissionDefault(permission, op);
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> server.progress(this, a));
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove player " + name);
    }

    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (dead) {
            return false;
        }
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        Location dest = event.getTo();
        dest.getWorld().getChunkAt(dest.getBlockX() >> 4, dest.getBlockZ() >> 4);
        location = dest.clone();
        show("teleport", at(dest));
        if (dest.getWorld() != from.getWorld()) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        }
        return true;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** The flames drawn on the player (without burning), as the player sees them. */
    @Override
    public void setVisualFire(TriState fire) {
        if (fire != getVisualFire()) {
            show("fire", fire == TriState.TRUE ? "burning (visual)" : "out");
        }
        super.setVisualFire(fire);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired in this stub, so a listener cannot cancel the
        // change as it can in Paper.
        if (mode != gameMode) {
            gameMode = mode;
            show("gamemode", mode.name());
        }
    }

    @Override
    public int getFoodLevel() {
        // Always 20 here, where Paper tracks hunger, so the regeneration in tick never stops for
        // lack of food.
        return 20;
    }

    @Override
    public Location getPotentialRespawnLocation() {
        // Always null in this stub, so respawn goes to the first world's spawn unless a listener
        // moves it; Paper returns a set bed or respawn anchor location.
        return null;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public InventoryView getOpenInventory() {
        if (open != null) {
            return open;
        }
        if (crafting == null) {
            crafting = StandInInventoryView.crafting(this);
        }
        return crafting;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        InventoryView view = new StandInInventoryView(this, top);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        // A view that is already open is replaced without an InventoryCloseEvent, which Paper
        // fires for the previous view before opening the new one.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        open = view;
        show("inventory", "opened " + top.getType() + " (" + top.getSize() + " slots)"
                + (top instanceof StandInInventory s && s.title() != null ? " \"" + text(s.title()) + "\"" : ""));
        return view;
    }

    /** Closes what is open; what the cursor held goes back into the inventory (or drops when full). */
    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is fired here, unlike Paper's closeInventory.
        if (open != null) {
            open = null;
            show("inventory", "closed");
        }
        ItemStack held = getItemOnCursor();
        cursor = null;
        if (!held.isEmpty()) {
            for (ItemStack left : inventory.addItem(held).values()) {
                getWorld().dropItemNaturally(getLocation(), left);
            }
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? ItemStack.empty() : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity == this) {
            return;
        }
        boolean byDefault = ((StandInEntity) entity).isVisibleByDefault();
        Set<Plugin> by = toggled.computeIfAbsent(entity.getUniqueId(), k -> new HashSet<>());
        if (byDefault) {
            by.add(plugin);
        } else {
            by.remove(plugin);
        }
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        boolean byDefault = ((StandInEntity) entity).isVisibleByDefault();
        Set<Plugin> by = toggled.computeIfAbsent(entity.getUniqueId(), k -> new HashSet<>());
        if (byDefault) {
            by.remove(plugin);
        } else {
            by.add(plugin);
        }
    }

    @Override
    public boolean canSee(Entity entity) {
        Set<Plugin> by = toggled.get(entity.getUniqueId());
        return ((StandInEntity) entity).isVisibleByDefault() == (by == null || by.isEmpty());
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        // Category, volume and pitch are not recorded; only the sound and where it plays appear in
        // the line.
        show("sound", sound + " at " + at(location));
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        show("sound", sound + " at " + at(location));
    }

    @Override
    public void stopSound(String sound, SoundCategory category) {
        show("sound", "stopped " + sound);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        show("particle", count + " " + particle + " at " + at(location));
    }

    @Override
    public void sendBlockChange(Location loc, BlockData block) {
        show("block", at(loc) + " " + block.getAsString());
    }

    @Override
    public void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges) {
        StringBuilder line = new StringBuilder();
        blockChanges.forEach((p, data) -> line.append(line.length() == 0 ? "" : ", ")
                .append(p.blockX()).append(' ').append(p.blockY()).append(' ').append(p.blockZ())
                .append(' ').append(data.getAsString()));
        show("blocks", line.toString());
    }

    @Override
    public void sendSignChange(Location loc, List<? extends Component> lines, DyeColor dyeColor, boolean hasGlowingText) {
        List<String> texts = new ArrayList<>();
        for (Component c : lines) {
            texts.add(text(c));
        }
        show("sign", at(loc) + " " + String.join(" | ", texts));
    }

    @Override
    public void setWorldBorder(WorldBorder border) {
        show("worldborder", border == null ? "the world's own" : border.toString());
    }

    /**
     * An empty body here; Paper resends the command list to the client.
     */
    @Override
    public void updateCommands() {
    }

    @Override
    public void sendMessage(String message) {
        show("chat", StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        show("chat", text(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("actionbar", text(message));
    }

    @Override
    public void showTitle(Title title) {
        show("title", text(title.title()) + " / " + text(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (!bossBars.contains(bar)) {
            bossBars.add(bar);
            bar.addListener(barColours);
            show("bossbar", text(bar.name()) + String.format(Locale.ROOT, " (%.0f%%)", bar.progress() * 100));
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) {
            bar.removeListener(barColours);
            show("bossbar", "hidden " + text(bar.name()));
        }
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        List<String> urls = new ArrayList<>();
        for (ResourcePackInfo pack : request.packs()) {
            urls.add(pack.uri().toString());
            packs.remove(pack.id());
            packs.add(pack.id());
        }
        show("resourcepack", (request.required() ? "required " : "") + String.join(" ", urls)
                + (request.prompt() == null ? "" : " prompt \"" + text(request.prompt()) + "\""));
    }

    @Override
    public void removeResourcePacks(UUID id, UUID... others) {
        packs.remove(id);
        packs.removeAll(List.of(others));
        show("resourcepack", "removed " + id + (others.length == 0 ? "" : " and " + others.length + " more"));
    }

    @Override
    public String toString() {
        return "CraftPlayer{" + name + "}";
    }
}
