// Stand-in for the Paper server API: a living entity: attributes, health and damage, death, potion effects
// running down each tick, line of sight; and the armor stand and the mannequin.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {

    private final Map<Attribute, Value> attributes = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final double eyeHeight;
    protected double health;
    protected boolean ai = true;
    private Player killer;
    private EntityEquipment equipment;

    /**
     * {@code values}: attribute, base value pairs (the attributes this kind of entity has).
     */
    protected StandInLivingEntity(String kind, Location location, UUID uuid, PersistentDataContainer data,
                                  double eyeHeight, Object... values) {
        super(kind, location, uuid, data);
        this.eyeHeight = eyeHeight;
        for (int i = 0; i < values.length; i += 2) {
            attributes.put((Attribute) values[i], new Value(((Number) values[i + 1]).doubleValue()));
        }
        health = maxHealth();
    }

    StandInLivingEntity(String kind, Location location, double eyeHeight, Object... values) {
        this(kind, location, UUID.randomUUID(), new StandInDataContainer(), eyeHeight, values);
    }

    protected double maxHealth() {
        Value v = attributes.get(Attribute.MAX_HEALTH);
        return v == null ? 20 : v.getValue();
    }

    @Override
    protected void tick() {
        tickEffects();
        if (ai) {
            move(0.08, 0.98);
        }
    }

    /**
     * Unlike a real living entity, effects other than regeneration (poison, speed and so on) have
     * no effect here; they only run down each tick.
     */
    protected final void tickEffects() {
        List<PotionEffectType> gone = new ArrayList<>();
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            int left = e.getDuration();
            if (e.getType() == PotionEffectType.REGENERATION) {
                int every = 50 >> e.getAmplifier();
                if ((every <= 0 || left % every == 0) && health > 0 && health < maxHealth()) {
                    health = Math.min(maxHealth(), health + 1);
                }
            }
            if (left == PotionEffect.INFINITE_DURATION) {
                continue;
            }
            if (left <= 1) {
                effects.remove(e.getType());
                gone.add(e.getType());
            } else {
                effects.put(e.getType(), e.withDuration(left - 1));
            }
        }
        for (PotionEffectType t : gone) {
            effectShown("effect", "ended " + t);
        }
    }

    /** Hook: something the entity shows its player (players only). */
    protected void effectShown(String kind, String text) {
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth());
        }
        this.health = health;
        if (health <= 0) {
            die();
        }
    }

    @Override
    public void damage(double amount) {
        hurt(amount, null, DamageCause.CUSTOM);
    }

    @Override
    public void damage(double amount, Entity source) {
        hurt(amount, source, source == null ? DamageCause.CUSTOM : DamageCause.ENTITY_ATTACK);
    }

    /** Damage as the server deals it: EntityDamage(ByEntity)Event first, then health falls; at 0 it dies. */
    void hurt(double amount, Entity source, DamageCause cause) {
        if (dead || invulnerable || this instanceof HumanEntity h
                && (h.getGameMode() == GameMode.CREATIVE || h.getGameMode() == GameMode.SPECTATOR)) {
            return;
        }
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, cause, amount)
                : new EntityDamageByEntityEvent(source, this, cause, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        if (source instanceof Player p) {
            killer = p;
        }
        double dealt = event.getFinalDamage();
        health = Math.max(0, health - dealt);
        effectShown("health", String.format(java.util.Locale.ROOT, "%.1f (-%.1f)", health, dealt));
        if (health <= 0) {
            die();
        }
    }

    /** Death: EntityDeathEvent (PlayerDeathEvent for players) with the drops, which then fall. */
    protected void die() {
        if (dead) {
            return;
        }
        List<ItemStack> drops = new ArrayList<>();
        EntityDeathEvent event = deathEvent(drops);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        dead = true;
        effects.clear();
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && !drop.isEmpty()) {
                getWorld().dropItemNaturally(getLocation(), drop);
            }
        }
        died(event);
    }

    /** The death event with the drops this kind leaves. */
    protected EntityDeathEvent deathEvent(List<ItemStack> drops) {
        return new EntityDeathEvent(this, drops);
    }

    /** After the death event: a mob is gone. */
    protected void died(EntityDeathEvent event) {
        Entities.remove(this);
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, eyeHeight, 0);
    }

    @Override
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) {
            return false;
        }
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation();
        double d = from.distance(to);
        if (d > 128) {
            return false;
        }
        int steps = (int) Math.ceil(d / 0.2);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            double x = from.getX() + (to.getX() - from.getX()) * t;
            double y = from.getY() + (to.getY() - from.getY()) * t;
            double z = from.getZ() + (to.getZ() - from.getZ()) * t;
            if (getWorld().getType((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).isSolid()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    /** The equipment kept in these inventory slots (a player's inventory). */
    protected static EntityEquipment equipmentOf(Inventory items) {
        return new StandInEntityEquipment(items);
    }

    @Override
    public EntityEquipment getEquipment() {
        if (equipment == null) {
            equipment = new StandInEntityEquipment(new StandInInventory(null, 41));
        }
        return equipment;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        boolean stronger = old == null || effect.getAmplifier() > old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && old.getDuration() != PotionEffect.INFINITE_DURATION
                && (effect.getDuration() == PotionEffect.INFINITE_DURATION || effect.getDuration() > old.getDuration());
        if (dead || !stronger) {
            return false;
        }
        effects.put(effect.getType(), effect);
        if (old == null) {
            effectShown("effect", effect.toString());
        }
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null) {
            effectShown("effect", "ended " + type);
        }
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    protected final void clearEffects() {
        effects.clear();
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
    }

    /**
     * Ignored here, unlike the server, where a non-collidable entity stops pushing and being
     * pushed by others.
     */
    @Override
    public void setCollidable(boolean collidable) {
    }

    /**
     * Ignored here, unlike the server, where the flag decides whether the mob despawns when no
     * player is near.
     */
    @Override
    public void setRemoveWhenFarAway(boolean remove) {
    }

    /**
     * Does nothing here, unlike the server, which plays the arm-swing animation to nearby players.
     */
    @Override
    public void swingMainHand() {
    }

    /** An attribute's value: no modifiers in the stand-in, so the value is the base. */
    static final class Value implements AttributeInstance {

        private double base;

        Value(double base) {
            this.base = base;
        }

        @Override
        public double getBaseValue() {
            return base;
        }

        @Override
        public void setBaseValue(double value) {
            base = value;
        }

        /**
         * Unlike the server's attribute instance, which applies its modifiers to the base, this
         * always returns the base value unchanged.
         */
        @Override
        public double getValue() {
            return base;
        }
    }

    static final class Stand extends StandInLivingEntity implements ArmorStand {

        Stand(Location at) {
            super("Armor Stand", at, 1.78, Attribute.MAX_HEALTH, 20, Attribute.KNOCKBACK_RESISTANCE, 0,
                    Attribute.MOVEMENT_SPEED, 0.7);
        }
    }

    static final class Figure extends StandInLivingEntity implements Mannequin {

        private boolean immovable;

        Figure(Location at) {
            super("Mannequin", at, 1.62, Attribute.MAX_HEALTH, 20, Attribute.KNOCKBACK_RESISTANCE, 0,
                    Attribute.MOVEMENT_SPEED, 0.1);
        }

        @Override
        protected void tick() {
            tickEffects();
            if (!immovable) {
                move(0.08, 0.98);
            }
        }

        /**
         * Ignored here, unlike Paper, where the profile sets the mannequin's skin and name.
         */
        @Override
        public void setProfile(ResolvableProfile profile) {
        }

        /**
         * Ignored here, unlike Paper, where the description is the text shown below the
         * mannequin's name.
         */
        @Override
        public void setDescription(Component description) {
        }

        @Override
        public void setImmovable(boolean immovable) {
            this.immovable = immovable;
        }
    }
}
