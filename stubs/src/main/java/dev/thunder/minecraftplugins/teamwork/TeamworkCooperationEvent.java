// Stand-in for the Teamwork plugin (this maker's other product), written from Alignments' callers.
package dev.thunder.minecraftplugins.teamwork;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Called when a player cooperated with trusted teammates. */
public class TeamworkCooperationEvent extends Event {
    private final Player player;
    private final Collection<UUID> trustedTeammateIds;

    public TeamworkCooperationEvent(Player player, Collection<UUID> trustedTeammateIds) {
        this.player = player;
        this.trustedTeammateIds = trustedTeammateIds;
    }

    public Player player() {
        return player;
    }

    public Collection<UUID> trustedTeammateIds() {
        return trustedTeammateIds;
    }
}
