/*
 * Gives a HEALED_PLAYER action to a player whose splash potion or lingering cloud applies instant
 * health or regeneration to other players. Both handlers first check for a healing effect, then
 * ask the resolver for the player behind the potion or cloud. They pass the affected entities to
 * one shared scoring routine. That routine checks the healer and the world once, then records one
 * action per eligible target.
 */
package com.pelmezo.alignments;

import java.util.Collection;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public final class OptionalHealingListener implements Listener {
    private final AlignmentService service;
    private final PlayerEligibility eligibility;
    private final EntityResolver resolver;

    public OptionalHealingListener(AlignmentService service, PlayerEligibility eligibility, EntityResolver resolver) {
        this.service = service;
        this.eligibility = eligibility;
        this.resolver = resolver;
    }

    /**
     * Runs at MONITOR and skips cancelled splashes, so it only observes the outcome and never
     * changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        if (!hasHealingEffect(event.getPotion().getEffects())) {
            return;
        }
        resolver.playerSource(event.getPotion())
                .ifPresent(healer -> scoreAffectedPlayers(healer, event.getAffectedEntities(), event.getEntity().getWorld().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        AreaEffectCloud cloud = event.getEntity();
        PotionType baseType = cloud.getBasePotionType();
        // A cloud counts as healing if either its custom effects or its base potion type's effects
        // include healing. A null base type leaves the custom effects alone to decide.
        if (!hasHealingEffect(cloud.getCustomEffects())
                && (baseType == null || !hasHealingEffect(baseType.getPotionEffects()))) {
            return;
        }
        resolver.playerSource(cloud)
                .ifPresent(healer -> scoreAffectedPlayers(healer, event.getAffectedEntities(), cloud.getWorld().getName()));
    }

    /**
     * Example: a splash that reaches the healer, a survival player and a villager records one
     * action, for the survival player only. The healer is skipped by id and the villager is not a
     * Player.
     */
    private void scoreAffectedPlayers(Player healer, Collection<LivingEntity> affectedEntities, String worldName) {
        AlignmentConfig config = service.config();
        if (!config.enabled() || !eligibility.isSurvivalLike(healer, config) || !config.worldEnabled(worldName)) {
            return;
        }
        for (LivingEntity entity : affectedEntities) {
            if (entity instanceof Player target
                    && !target.getUniqueId().equals(healer.getUniqueId())
                    && eligibility.isSurvivalLike(target, config)) {
                service.recordAction(
                        healer.getUniqueId(),
                        healer.getName(),
                        AlignmentAction.HEALED_PLAYER,
                        target.getUniqueId(),
                        target.getName(),
                        worldName,
                        "Healed " + target.getName(),
                        true
                );
            }
        }
    }

    /**
     * Only the effect type is compared, not its level or duration; an empty collection gives
     * false.
     */
    private boolean hasHealingEffect(Collection<PotionEffect> effects) {
        return effects.stream().anyMatch(effect -> effect.getType().equals(PotionEffectType.INSTANT_HEALTH)
                || effect.getType().equals(PotionEffectType.REGENERATION));
    }
}
