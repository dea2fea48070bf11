/*
 * Turns combat events into alignment scoring. Damage events first store kill-credit records for
 * any target a player hits. They then split into player-on-player hits, scored as retaliation,
 * betrayal or unprovoked attack, and hostile-mob hits on players, stored with a critical-health
 * flag. Death events classify a player kill the same way and clear the victim's stored mob
 * attacks. Retaliation is read from the combat tracker and betrayal from the cooperation tracker,
 * and each handler reads the current config from the service on every call.
 */
package com.pelmezo.alignments;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class CombatListener implements Listener {
    private final AlignmentService service;
    private final PlayerEligibility eligibility;
    private final EntityResolver resolver;
    private final HostileMobClassifier hostileMobClassifier;

    public CombatListener(
        final AlignmentService service,
        final PlayerEligibility eligibility,
        final EntityResolver resolver,
        final HostileMobClassifier hostileMobClassifier
    ) {
        this.service = service;
        this.eligibility = eligibility;
        this.resolver = resolver;
        this.hostileMobClassifier = hostileMobClassifier;
    }

    /**
     * MONITOR priority with ignoreCancelled means the handler sees damage after other plugins have
     * settled it and never counts a cancelled hit; hits below the configured minimum final damage
     * are dropped before anything is recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(final EntityDamageByEntityEvent event) {
        final AlignmentConfig config = service.config();
        if (!config.enabled() || event.getFinalDamage() < config.tracking().minimumFinalDamage()) {
            return;
        }

        // Resolving the damager first lets arrows, tamed pets, potion clouds, fangs and TNT count
        // as the player or mob behind them.
        final Entity damagerEntity = resolver.responsibleEntity(event.getDamager());
        if (damagerEntity instanceof Player attacker) {
            // Kill credit is stored for any damaged entity, not only players, provided the player
            // did not hurt themselves, is survival-like and the target's world is enabled.
            if (!event.getEntity().getUniqueId().equals(attacker.getUniqueId())
                && eligibility.isSurvivalLike(attacker, config)
                && config.worldEnabled(event.getEntity().getWorld().getName())
            ) {
                service.killCreditTracker().record(
                    event.getEntity().getUniqueId(),
                    attacker.getUniqueId(),
                    attacker.getName(),
                    System.currentTimeMillis()
                );
            }

            if (event.getEntity() instanceof Player victim) {
                if (eligibility.isSurvivalLike(victim, config)) {
                    handlePlayerDamage(attacker, victim, event.getFinalDamage());
                }
            }
            // A player damager never reaches the hostile-mob branch below, even when the target is
            // a player.
            return;
        }

        if (event.getEntity() instanceof Player victim && eligibility.isSurvivalLike(victim, config)) {
            if (hostileMobClassifier.isHostileMob(damagerEntity, config)) {
                handleHostileMobDamage(damagerEntity, victim, event.getFinalDamage());
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(final PlayerDeathEvent event) {
        final AlignmentConfig config = service.config();
        final Player victim = event.getEntity();
        final Player killer = victim.getKiller();
        // Every early exit still drops the victim's mob-attack records so they do not outlive the
        // death.
        if (!config.enabled() || killer == null || killer.getUniqueId().equals(victim.getUniqueId())) {
            service.mobAttackTracker().removeVictim(victim.getUniqueId());
            return;
        }
        if (!config.pvpScoringEnabled(victim.getWorld().getName()) || !eligibility.isEligible(killer, config)) {
            service.mobAttackTracker().removeVictim(victim.getUniqueId());
            return;
        }

        final long now = System.currentTimeMillis();
        // The victim-then-killer argument order asks whether the victim hurt the killer recently,
        // matching how handlePlayerDamage stores hits as attacker then victim.
        final boolean retaliation = service.combatTracker().hasRecentDamage(
            victim.getUniqueId(),
            killer.getUniqueId(),
            now,
            config.antiAbuse().retaliationWindowMillis()
        );
        final boolean betrayal = service.cooperationTracker().hasRecentHelp(killer.getUniqueId(), victim.getUniqueId(), now);

        // Retaliation outranks betrayal: a killer whom the victim attacked inside the window is
        // scored as retaliatory even after recent cooperation, and only with neither signal is the
        // kill unprovoked.
        if (betrayal && !retaliation) {
            service.recordAction(
                killer.getUniqueId(),
                killer.getName(),
                AlignmentAction.BETRAYAL,
                victim.getUniqueId(),
                victim.getName(),
                victim.getWorld().getName(),
                "Betrayed " + victim.getName() + " after recent cooperation",
                true
            );
        } else if (retaliation) {
            service.recordAction(
                killer.getUniqueId(),
                killer.getName(),
                AlignmentAction.RETALIATORY_PLAYER_KILL,
                victim.getUniqueId(),
                victim.getName(),
                victim.getWorld().getName(),
                "Killed " + victim.getName() + " after recent combat",
                true
            );
        } else {
            service.recordAction(
                killer.getUniqueId(),
                killer.getName(),
                AlignmentAction.UNPROVOKED_PLAYER_KILL,
                victim.getUniqueId(),
                victim.getName(),
                victim.getWorld().getName(),
                "Killed " + victim.getName(),
                true
            );
        }
        service.mobAttackTracker().removeVictim(victim.getUniqueId());
    }

    /**
     * The caller has already checked the victim's mode, so this checks PvP scoring for the
     * victim's world, self-damage and the attacker's mode.
     */
    private void handlePlayerDamage(final Player attacker, final Player victim, final double finalDamage) {
        final AlignmentConfig config = service.config();
        if (!config.pvpScoringEnabled(victim.getWorld().getName())
            || attacker.getUniqueId().equals(victim.getUniqueId())
            || !eligibility.isSurvivalLike(attacker, config)
        ) {
            return;
        }

        final long now = System.currentTimeMillis();
        final UUID attackerId = attacker.getUniqueId();
        final UUID victimId = victim.getUniqueId();
        // Read in the reverse direction before this hit is stored, so the attacker counts as
        // retaliating only if the victim struck them earlier within the window.
        final boolean retaliation = service.combatTracker().hasRecentDamage(
            victimId,
            attackerId,
            now,
            config.antiAbuse().retaliationWindowMillis()
        );
        // The hit and the attacker's activity are stored even when not scored, so the victim may
        // later retaliate and the cooperation scan sees the attacker as active.
        service.combatTracker().recordDamage(attackerId, victimId, now);
        service.activityTracker().recordActivity(attackerId, now);

        if (retaliation) {
            return;
        }

        // Betrayal replaces, rather than adds to, the unprovoked-damage record for the same hit.
        final boolean betrayal = service.cooperationTracker().hasRecentHelp(attackerId, victimId, now);
        if (betrayal) {
            service.recordAction(
                attackerId,
                attacker.getName(),
                AlignmentAction.BETRAYAL,
                victimId,
                victim.getName(),
                victim.getWorld().getName(),
                "Betrayed " + victim.getName() + " after recent cooperation",
                true
            );
            return;
        }

        service.recordAction(
            attackerId,
            attacker.getName(),
            AlignmentAction.UNPROVOKED_PVP_DAMAGE,
            victimId,
            victim.getName(),
            victim.getWorld().getName(),
            "Attacked " + victim.getName() + " without recent retaliation",
            true
        );
    }

    private void handleHostileMobDamage(final Entity damagerEntity, final Player victim, final double finalDamage) {
        final AlignmentConfig config = service.config();
        if (!config.worldEnabled(victim.getWorld().getName())) {
            return;
        }
        final double health = config.tracking().includeAbsorptionInCriticalCheck()
            ? victim.getHealth() + victim.getAbsorptionAmount()
            : victim.getHealth();
        final double remaining = Math.max(0.0, health - finalDamage);
        // Critical means the hit met or exceeded the counted health or left no more than the
        // threshold. Example: health 6 plus absorption 4 counts as 10, damage 7 leaves 3, and with
        // threshold 4 the hit is critical; without absorption, 7 ≥ 6 makes it critical directly,
        // with remaining clamped to 0.
        final boolean critical = finalDamage >= health
            || remaining <= config.tracking().criticalHealthThreshold();
        service.mobAttackTracker().recordAttack(
            new RecentMobAttackTracker.MobAttackRecord(
                damagerEntity.getUniqueId(),
                resolver.displayName(damagerEntity),
                victim.getUniqueId(),
                victim.getName(),
                victim.getWorld().getName(),
                finalDamage,
                critical,
                System.currentTimeMillis()
            ),
            config.tracking().hostileMobMemoryMillis()
        );
    }
}
