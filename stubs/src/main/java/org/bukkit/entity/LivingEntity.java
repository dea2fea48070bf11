// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private double health = 20.0;
    private double absorption;
    private Player killer;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    protected LivingEntity(UUID uniqueId, EntityType type, Location location) {
        super(uniqueId, type, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // Any value is accepted here, whereas Bukkit throws IllegalArgumentException for health
        // below zero or above the maximum.
        this.health = health;
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double absorption) {
        this.absorption = absorption;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0.0;
    }
}
