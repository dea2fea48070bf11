/*
 * Turns the death of a hostile mob into a protection credit for the player who killed it, when
 * that mob had recently attacked another player. On each death the handler checks the config
 * switches and finds the killer: the direct killer first, then a stored kill credit. It then
 * spends the mob's credit cooldown and takes the mob's best recorded attack from the service's mob
 * attack tracker. A critical attack is recorded as SAVED_PLAYER and any other attack as
 * PROTECTED_PLAYER. The cooldown is spent before the attack lookup, so a death with no usable
 * attack record still starts the cooldown.
 */
package com.pelmezo.alignments;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public final class MobProtectionListener implements Listener {
    private final AlignmentService service;
    private final PlayerEligibility eligibility;
    private final EntityResolver resolver;
    private final HostileMobClassifier hostileMobClassifier;

    public MobProtectionListener(
            AlignmentService service,
            PlayerEligibility eligibility,
            EntityResolver resolver,
            HostileMobClassifier hostileMobClassifier
    ) {
        this.service = service;
        this.eligibility = eligibility;
        this.resolver = resolver;
        this.hostileMobClassifier = hostileMobClassifier;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        AlignmentConfig config = service.config();
        // When the lifesaver integration is enabled, preferred and its events are available, this
        // listener returns before any check and scores nothing.
        if (lifesaverIntegrationPreferred(config)) {
            return;
        }
        if (!config.enabled() || !config.worldEnabled(event.getEntity().getWorld().getName())) {
            return;
        }
        if (!hostileMobClassifier.isHostileMob(event.getEntity(), config)) {
            return;
        }

        // One timestamp is shared by the killer lookup, the cooldown and the attack lookup, so all
        // three judge the same instant.
        long nowMillis = System.currentTimeMillis();
        Player killer = resolveKiller(event, nowMillis, config);
        if (killer == null || !eligibility.isSurvivalLike(killer, config)) {
            return;
        }
        // A mob can only grant protection credit once per cooldown window.
        if (!service.mobAttackTracker().tryUseMobCredit(
                event.getEntity().getUniqueId(),
                nowMillis,
                config.antiAbuse().sameMobCreditCooldownMillis()
        )) {
            return;
        }
        // The lookup removes every stored attack by this mob, so a second pass for the same id
        // finds nothing. Records whose victim is the killer are skipped, so a player gets no
        // credit for defending themselves.
        Optional<RecentMobAttackTracker.MobAttackRecord> record = service.mobAttackTracker()
                .consumeBestAttack(
                        event.getEntity().getUniqueId(),
                        killer.getUniqueId(),
                        nowMillis,
                        config.tracking().hostileMobMemoryMillis()
                );
        if (record.isEmpty()) {
            return;
        }

        RecentMobAttackTracker.MobAttackRecord attackRecord = record.orElseThrow();
        // Example: a mob that hit one player critically and another player non-critically yields
        // the critical record, so the action is SAVED_PLAYER and the text reads "Saved <victim>
        // from <mob display name>".
        AlignmentAction action = attackRecord.critical()
                ? AlignmentAction.SAVED_PLAYER
                : AlignmentAction.PROTECTED_PLAYER;
        String verb = attackRecord.critical() ? "Saved " : "Protected ";
        service.recordAction(
                killer.getUniqueId(),
                killer.getName(),
                action,
                attackRecord.victimId(),
                attackRecord.victimName(),
                attackRecord.worldName(),
                verb + attackRecord.victimName() + " from " + resolver.displayName(event.getEntity()),
                true
        );
    }

    /**
     * Returns the killer Bukkit reports, else the player from this entity's stored kill credit if
     * that credit is no older than the hostile mob memory window. Returns null when neither
     * exists, or when Bukkit.getPlayer finds no online player with that id.
     */
    private Player resolveKiller(EntityDeathEvent event, long nowMillis, AlignmentConfig config) {
        Player directKiller = event.getEntity().getKiller();
        if (directKiller != null) {
            return directKiller;
        }
        // Fall back to recently recorded kill credit when the mob died without a direct player killer.

        Optional<KillCredit> killCredit = service.killCreditTracker().consume(
                event.getEntity().getUniqueId(),
                nowMillis,
                config.tracking().hostileMobMemoryMillis()
        );
        if (killCredit.isEmpty()) {
            return null;
        }

        return Bukkit.getPlayer(killCredit.orElseThrow().playerId());
    }

    private boolean lifesaverIntegrationPreferred(AlignmentConfig config) {
        return config.integrations().lifesaver().enabled()
                && config.integrations().lifesaver().preferLifesaverEvents()
                && IntegrationAvailability.lifesaverEventsAvailable();
    }
}
