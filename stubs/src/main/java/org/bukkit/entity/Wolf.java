// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Wolf extends LivingEntity implements Tameable {
    private final AnimalTamer owner;

    public Wolf(Location location, AnimalTamer owner) {
        super(EntityType.WOLF, location);
        this.owner = owner;
    }

    @Override
    public AnimalTamer getOwner() {
        return owner;
    }
}
