// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public class ZombieVillager extends Monster {
    private final OfflinePlayer conversionPlayer;

    public ZombieVillager(Location location, OfflinePlayer conversionPlayer) {
        super(EntityType.ZOMBIE_VILLAGER, location);
        this.conversionPlayer = conversionPlayer;
    }

    public OfflinePlayer getConversionPlayer() {
        return conversionPlayer;
    }
}
