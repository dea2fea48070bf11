// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class IronGolem extends LivingEntity {
    private boolean playerCreated;

    public IronGolem(Location location, boolean playerCreated) {
        super(EntityType.IRON_GOLEM, location);
        this.playerCreated = playerCreated;
    }

    public boolean isPlayerCreated() {
        return playerCreated;
    }
}
