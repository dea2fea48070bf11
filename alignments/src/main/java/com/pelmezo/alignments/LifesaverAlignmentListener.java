/*
 * Converts each protection event from the Lifesaver plugin into alignment records for the
 * protector when alignments and this integration are both enabled in config. One record is written
 * per protected victim.
 */
package com.pelmezo.alignments;

import dev.thunder.minecraftplugins.lifesaver.AnnouncementKind;
import dev.thunder.minecraftplugins.lifesaver.LifesaverProtectionEvent;
import dev.thunder.minecraftplugins.lifesaver.ProtectionVictim;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class LifesaverAlignmentListener implements Listener {
    private final AlignmentService service;

    public LifesaverAlignmentListener(final AlignmentService service) {
        this.service = service;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLifesaverProtection(final LifesaverProtectionEvent event) {
        if (!service.config().enabled() || !service.config().integrations().lifesaver().enabled()) {
            return;
        }

        // Only the SAVE kind is scored as a save; every other kind counts as protection.
        final AlignmentAction action = event.kind() == AnnouncementKind.SAVE
            ? AlignmentAction.SAVED_PLAYER
            : AlignmentAction.PROTECTED_PLAYER;
        final String verb = event.kind() == AnnouncementKind.SAVE ? "Saved " : "Protected ";
        for (final ProtectionVictim victim : event.victims()) {
            // World is passed as null, so these records carry no world.
            service.recordAction(
                event.protectorId(),
                event.protectorName(),
                action,
                victim.id(),
                victim.name(),
                null,
                verb + victim.name() + " from " + event.attackerName(),
                true
            );
        }
    }
}
