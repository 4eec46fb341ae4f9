// Stand-in for the Paper server API: org.bukkit.event.entity.EntityDamageEvent.
// The stand-in computes no armor or magic reduction, so only the base damage applies.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final DamageCause cause;
    /**
     * Nothing ever puts into this map. So isApplicable is false, getDamage and setDamage throw for
     * every modifier, and getFinalDamage is the base damage floored at zero. Paper also has BASE,
     * BLOCKING, RESISTANCE, ABSORPTION and other modifiers.
     */
    private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public boolean isApplicable(DamageModifier type) {
        return modifiers.containsKey(type);
    }

    public double getDamage(DamageModifier type) {
        Double value = modifiers.get(type);
        if (value == null) {
            throw new UnsupportedOperationException(type + " is not applicable to " + getEntity());
        }
        return value;
    }

    public void setDamage(DamageModifier type, double damage) {
        if (!modifiers.containsKey(type)) {
            throw new UnsupportedOperationException(type + " is not applicable to " + getEntity());
        }
        modifiers.put(type, damage);
    }

    public double getFinalDamage() {
        double sum = damage;
        for (double m : modifiers.values()) {
            sum += m;
        }
        return Math.max(0, sum);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum DamageCause {
        CUSTOM,
        ENTITY_ATTACK,
        ENTITY_EXPLOSION,
        ENTITY_SWEEP_ATTACK,
        FALLING_BLOCK,
        PROJECTILE
    }

    public enum DamageModifier {
        ARMOR,
        MAGIC
    }
}
