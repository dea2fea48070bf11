// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.event.raid;

import java.util.List;

import org.bukkit.Raid;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class RaidFinishEvent extends Event {
    private final Raid raid;
    private final World world;
    private final List<Player> winners;

    public RaidFinishEvent(Raid raid, World world, List<Player> winners) {
        this.raid = raid;
        this.world = world;
        this.winners = winners;
    }

    public Raid getRaid() {
        return raid;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Returns the list as passed; Bukkit wraps it as unmodifiable.
     */
    public List<Player> getWinners() {
        return winners;
    }
}
