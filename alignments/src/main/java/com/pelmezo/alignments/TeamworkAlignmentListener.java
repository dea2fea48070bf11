/*
 * Turns a teamwork cooperation event into one cooperation score for each trusted teammate, using
 * the configured teamwork score as the delta. Nothing is recorded when either the plugin as a
 * whole or the teamwork integration is switched off.
 */
package com.pelmezo.alignments;

import dev.thunder.minecraftplugins.teamwork.TeamworkCooperationEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class TeamworkAlignmentListener implements Listener {
    private final AlignmentService service;

    public TeamworkAlignmentListener(AlignmentService service) {
        this.service = service;
    }

    /**
     * MONITOR priority runs after the other handlers, and this one only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onTeamworkCooperation(TeamworkCooperationEvent event) {
        if (!service.config().enabled() || !service.config().integrations().teamwork().enabled()) {
            return;
        }

        Player player = event.player();
        for (UUID teammateId : event.trustedTeammateIds()) {
            // The player's own id is skipped if it appears among the teammates, so no one scores
            // for cooperating with themselves.
            if (teammateId.equals(player.getUniqueId())) {
                continue;
            }
            Player teammate = Bukkit.getPlayer(teammateId);
            // An offline teammate has no Player object, so the UUID text is used as the name in
            // the record and description.
            String teammateName = teammate == null ? teammateId.toString() : teammate.getName();
            service.recordActionWithDelta(
                    player.getUniqueId(),
                    player.getName(),
                    AlignmentAction.COOPERATION,
                    teammateId,
                    teammateName,
                    player.getWorld().getName(),
                    service.config().integrations().teamwork().score(),
                    "Cooperated with trusted teammate " + teammateName,
                    true);
        }
    }
}
