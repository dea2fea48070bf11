/*
 * Keeps per-player state in step with joins, deaths, world changes and quits, and records block
 * breaking as activity. A join registers the player with the service and may show their alignment.
 * Block breaks by survival-like players feed the activity tracker. Death, world change and quit
 * each drop every pending mob attack in which the player was the victim, so a later mob kill
 * cannot be credited as protecting them.
 */
package com.pelmezo.alignments;

import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerLifecycleListener implements Listener {
    private final AlignmentService service;
    private final PlayerEligibility eligibility;

    public PlayerLifecycleListener(AlignmentService service, PlayerEligibility eligibility) {
        this.service = service;
        this.eligibility = eligibility;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Registration runs whether or not the join message is shown; the returned profile is what
        // the alignment is computed from.
        AlignmentProfile profile = service.registerPlayer(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        if (service.config().display().showOnJoin()) {
            AlignmentResult result = service.alignment(profile);
            // The message template is filled under the keys alignment and confidence with the
            // result's display name and its confidence level's display name.
            event.getPlayer().sendMessage(MessageFormatter.message(
                    service.config(),
                    service.config().messages().alignmentSelf(),
                    Map.of(
                            "alignment", result.displayName(),
                            "confidence", result.confidenceLevel().displayName()
                    )
            ));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Only uncancelled breaks reach here, and the world check comes through isSurvivalLike.
        if (service.config().enabled() && eligibility.isSurvivalLike(event.getPlayer(), service.config())) {
            service.activityTracker().recordActivity(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        service.mobAttackTracker().removeVictim(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        service.mobAttackTracker().removeVictim(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        service.mobAttackTracker().removeVictim(event.getPlayer().getUniqueId());
    }
}
