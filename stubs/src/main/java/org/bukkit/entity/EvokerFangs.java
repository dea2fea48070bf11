// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class EvokerFangs extends Entity {
    private final LivingEntity owner;

    public EvokerFangs(Location location, LivingEntity owner) {
        super(EntityType.EVOKER_FANGS, location);
        this.owner = owner;
    }

    public LivingEntity getOwner() {
        return owner;
    }
}
