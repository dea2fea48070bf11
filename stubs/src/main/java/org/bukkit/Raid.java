// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit;

public class Raid {
    private final Location location;

    public Raid(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
