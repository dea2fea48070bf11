// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageByEntityEvent extends Event {
    private final Entity damager;
    private final Entity entity;
    private final double finalDamage;

    public EntityDamageByEntityEvent(Entity damager, Entity entity, double finalDamage) {
        this.damager = damager;
        this.entity = entity;
        this.finalDamage = finalDamage;
    }

    public Entity getDamager() {
        return damager;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Fixed at construction here; Bukkit sums the damage modifiers.
     */
    public double getFinalDamage() {
        return finalDamage;
    }
}
