// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Raid;

public class Raider extends Monster {
    private final Raid raid;

    public Raider(EntityType type, Location location, Raid raid) {
        super(type, location);
        this.raid = raid;
    }

    public Raid getRaid() {
        return raid;
    }
}
