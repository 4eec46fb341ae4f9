/*
 * Builds one configurable entity type from a YAML section and runs every instance spawned from it.
 * The constructor calls loadConfig. spawn places a Bukkit entity facing the target, dresses it
 * inside the spawn consumer, and pairs the new instance id with a fresh behavior from the
 * registry. tick drives that behavior and, for aggressive types, hits the target once when in
 * reach. It then records the instance in struck, so expired reports true and the spawner calls
 * despawn, which clears both per-instance maps. running and struck are shared by all instances of
 * this type and keyed by the handle's instance id.
 */
package com.f66.backrooms.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.f66.backrooms.entity.behavior.EntityBehavior;
import com.f66.backrooms.entity.behavior.EntityBehaviorRegistry;
import com.f66.backrooms.player.BackroomsPlayerState;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * 由关卡文件 entity_instances.<id> 段定义的实体（类型名 figure）。
 *
 * YAML 参数：
 *   entity: MANNEQUIN        // Bukkit 实体种类
 *   skin: player             // player = 目标玩家自己的皮肤；也可以是皮肤贴图 URL 或玩家名
 *   black: false             // 穿一身黑色皮革护甲
 *   behavior: approach       // EntityBehaviorRegistry 里的行为 key
 *   params: {}               // 交给行为 loadConfig 的参数
 *   aggressive: false        // 进入攻击距离时打目标一下，然后消失
 *   damage: 6.0
 *   reach: 1.8
 *   lifetime_seconds: 0      // 0 = 只用 entity_spawner 的全局寿命
 *   max_per_player: -1
 *   max_light: -1
 *   min_escalation: 0        // 玩家在关卡里待满这么多分钟才会生成
 */
public class ConfiguredEntity implements BackroomsEntity {

    /** 目标玩家自己的皮肤。 */
    private static final String OWN_SKIN = "player";

    private final String id;
    private final EntityBehaviorRegistry behaviors;

    /**
     * Also the fallback when the entity name in the section is not a known EntityType.
     */
    private EntityType kind = EntityType.MANNEQUIN;
    private String skin;
    private boolean black;
    private String behaviorKey;
    private ConfigurationSection params;
    private boolean aggressive;
    private double damage = 6.0;
    private double reach = 1.8;
    private int lifetimeSeconds;
    /**
     * A negative value means no per-type cap, because EntitySpawner only applies maxPerPlayer when
     * it is 0 or more. maxLight follows the same rule.
     */
    private int maxPerPlayer = -1;
    private int maxLight = -1;
    private int minEscalation;

    /** 每个实例自己的行为（行为带状态，不能共用）。 */
    private final Map<UUID, EntityBehavior> running = new HashMap<>();
    /** 已经打中目标的实例，下一次检查时消失。 */
    private final Set<UUID> struck = new HashSet<>();

    public ConfiguredEntity(String id, ConfigurationSection section, EntityBehaviorRegistry behaviors) {
        this.id = id;
        this.behaviors = behaviors;
        loadConfig(section);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int maxPerPlayer() {
        return maxPerPlayer;
    }

    @Override
    public boolean aggressive() {
        return aggressive;
    }

    @Override
    public int maxLight() {
        return maxLight;
    }

    @Override
    public void loadConfig(ConfigurationSection s) {
        if (s == null) return;
        try {
            // The name is upper-cased, so "zombie" works. An unknown name such as "ghost" throws,
            // and kind resets to MANNEQUIN instead of keeping the previous value.
            kind = EntityType.valueOf(s.getString("entity", kind.name()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            kind = EntityType.MANNEQUIN;
        }
        // Each key defaults to the current field value, so a later loadConfig call only overrides
        // the keys it contains.
        skin = s.getString("skin", skin);
        black = s.getBoolean("black", black);
        behaviorKey = s.getString("behavior", behaviorKey);
        // params has no default: a section without params sets it to null, and null is then passed
        // to the behavior's loadConfig.
        params = s.getConfigurationSection("params");
        aggressive = s.getBoolean("aggressive", aggressive);
        damage = s.getDouble("damage", damage);
        reach = s.getDouble("reach", reach);
        lifetimeSeconds = s.getInt("lifetime_seconds", lifetimeSeconds);
        maxPerPlayer = s.getInt("max_per_player", maxPerPlayer);
        maxLight = s.getInt("max_light", maxLight);
        minEscalation = s.getInt("min_escalation", minEscalation);
    }

    @Override
    public boolean shouldSpawn(Player player, BackroomsPlayerState state) {
        // A null state never spawns. With min_escalation 3, an escalation level of 2 is refused
        // and 3 is accepted.
        return state != null && state.getEscalationLevel() >= minEscalation;
    }

    @Override
    public EntityHandle spawn(Location loc, Player target) {
        World world = loc.getWorld();
        Class<? extends Entity> type = kind.getEntityClass();
        // Returning null tells EntitySpawner that nothing was spawned, so it records no instance.
        if (world == null || type == null) return null;
        Location at = loc.clone();
        Location to = target.getLocation();
        // 生成时面向目标
        at.setYaw((float) Math.toDegrees(Math.atan2(-(to.getX() - at.getX()), to.getZ() - at.getZ())));
        at.setPitch(0f);
        // dress runs in the spawn consumer, before the entity joins the world, so the tag and
        // appearance are already set when it appears.
        Entity body = world.spawn(at, type, e -> dress(e, target));
        // The instance id is a fresh random UUID, separate from the Bukkit entity's UUID. The
        // spawn tick is what both lifetime checks measure from.
        EntityHandle handle = new EntityHandle(id, UUID.randomUUID(), List.of(body), target.getUniqueId(),
                at.clone(), Bukkit.getCurrentTick());
        // With no behavior key, or when create yields null, the entity just stands there, because
        // its AI is turned off in dress.
        EntityBehavior behavior = behaviorKey == null ? null : behaviors.create(behaviorKey);
        if (behavior != null) {
            behavior.loadConfig(params);
            // A new behavior is created for each spawn because behaviors keep per-instance state.
            running.put(handle.instanceId(), behavior);
        }
        return handle;
    }

    /** 在实体加入世界之前设置标记和外观。 */
    private void dress(Entity e, Player target) {
        // The tag value is "entity:" plus the config id, for example "entity:smiler".
        EntitySpawner.tagEntity(e, "entity:" + id);
        // Non-persistent, so the entity is not saved with its chunk and cannot survive a restart
        // outside the spawner's control.
        e.setPersistent(false);
        e.setSilent(true);
        if (!(e instanceof LivingEntity living)) return;
        living.setAI(false);                  // 由行为驱动，不用原版 AI
        living.setRemoveWhenFarAway(false);   // 寿命由生成器管理
        living.setCollidable(false);
        living.setCanPickupItems(false);
        if (e instanceof Zombie zombie) zombie.setShouldBurnInDay(false);
        if (e instanceof AbstractSkeleton skeleton) skeleton.setShouldBurnInDay(false);
        // The comparison ignores case, so "Player" also means the target's own skin.
        boolean own = OWN_SKIN.equalsIgnoreCase(skin);
        if (e instanceof Mannequin mannequin) {
            // A mannequin gets the profile directly. If the skin is unset or unrecognised,
            // profileOf returns null and the mannequin keeps its default look.
            PlayerProfile profile = own ? target.getPlayerProfile() : AppearanceBuilder.profileOf(skin);
            if (profile != null) mannequin.setProfile(ResolvableProfile.resolvableProfile(profile));
            mannequin.setImmovable(true);
            mannequin.setDescription(null);
            mannequin.setCustomNameVisible(false);
        }
        EntityEquipment eq = living.getEquipment();
        if (eq == null) return;
        // Other living entities wear a player head instead. For the own-skin case the target's
        // name is passed, which createPlayerHead treats as a player name.
        if (!(e instanceof Mannequin) && skin != null && !skin.isBlank()) {
            eq.setHelmet(AppearanceBuilder.createPlayerHead(own ? target.getName() : skin));
            eq.setHelmetDropChance(0);
        }
        if (black) {
            eq.setChestplate(blackArmor(Material.LEATHER_CHESTPLATE));
            eq.setLeggings(blackArmor(Material.LEATHER_LEGGINGS));
            eq.setBoots(blackArmor(Material.LEATHER_BOOTS));
            eq.setChestplateDropChance(0);
            eq.setLeggingsDropChance(0);
            eq.setBootsDropChance(0);
        }
    }

    private static ItemStack blackArmor(Material type) {
        ItemStack item = new ItemStack(type);
        item.editMeta(LeatherArmorMeta.class, m -> m.setColor(Color.fromRGB(0x101010)));
        return item;
    }

    @Override
    public void despawn(EntityHandle handle) {
        // The behavior's onDespawn runs before the Bukkit entities are removed, so it can still
        // reach them through the handle.
        EntityBehavior behavior = running.remove(handle.instanceId());
        if (behavior != null) behavior.onDespawn(handle);
        struck.remove(handle.instanceId());
        for (Entity e : handle.bukkitEntities()) {
            e.remove();
        }
    }

    @Override
    public void tick(EntityHandle handle) {
        Player target = Bukkit.getPlayer(handle.targetPlayerUuid());
        // A struck instance stops acting at once and waits for the spawner to remove it, because
        // expired now reports true.
        if (target == null || struck.contains(handle.instanceId())) return;
        EntityBehavior behavior = running.get(handle.instanceId());
        if (behavior != null) behavior.tick(handle, target);
        if (!aggressive || handle.bukkitEntities().isEmpty()) return;
        Entity body = handle.bukkitEntities().get(0);
        // A dead body or target, or a different world, skips the attack for this tick; the
        // instance itself stays.
        if (body.isDead() || target.isDead() || !body.getWorld().equals(target.getWorld())) return;
        EntityUtil.facePlayer(body, target);
        // This is a full 3D distance, so with the default reach of 1.8 a target standing two
        // blocks above the body is not hit.
        if (body.getLocation().distance(target.getLocation()) <= reach) {
            if (body instanceof LivingEntity living) living.swingMainHand();
            // The body is passed as the damage source, so the hit counts as coming from this
            // entity.
            target.damage(damage, body);
            struck.add(handle.instanceId());
        }
    }

    @Override
    public boolean expired(EntityHandle handle) {
        if (struck.contains(handle.instanceId())) return true;
        EntityBehavior behavior = running.get(handle.instanceId());
        if (behavior != null && behavior.shouldDespawn(handle)) return true;
        // This is the type's own cap, on top of the spawner's global lifetime; whichever ends
        // first wins. A lifetime of 10 seconds means 200 ticks after the spawn tick.
        return lifetimeSeconds > 0 && Bukkit.getCurrentTick() - handle.spawnTick() >= lifetimeSeconds * 20L;
    }
}
