// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A hostile mob of any type. */
public class Monster extends LivingEntity implements Enemy {
    public Monster(EntityType type, Location location) {
        super(type, location);
    }
}
