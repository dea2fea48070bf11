/*
 * Decides whether an entity counts as a hostile mob for damage tracking, accepting it on the first
 * rule that matches.
 */
package com.pelmezo.alignments;

import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class HostileMobClassifier {
    public boolean isHostileMob(final Entity entity, final AlignmentConfig config) {
        // Checks run in order: the Enemy interface, the configured extra types, the configured
        // neutral types only when neutral mobs are enabled, then the built-in list. Config can
        // therefore add types but cannot remove one that another check accepts.
        if (entity instanceof Enemy) {
            return true;
        }
        if (config.tracking().additionalHostileMobs().contains(entity.getType())) {
            return true;
        }
        if (config.tracking().includeNeutralMobs() && config.tracking().neutralMobs().contains(entity.getType())) {
            return true;
        }
        return isKnownHostileType(entity.getType());
    }

    private boolean isKnownHostileType(final EntityType type) {
        // Fallback list of types treated as hostile whether or not their entity implements Enemy.
        return switch (type) {
            case BLAZE,
                CAVE_SPIDER,
                CREEPER,
                DROWNED,
                ELDER_GUARDIAN,
                ENDER_DRAGON,
                ENDERMITE,
                EVOKER,
                GHAST,
                GUARDIAN,
                HOGLIN,
                HUSK,
                MAGMA_CUBE,
                PHANTOM,
                PIGLIN_BRUTE,
                PILLAGER,
                RAVAGER,
                SHULKER,
                SILVERFISH,
                SKELETON,
                SLIME,
                SPIDER,
                STRAY,
                VEX,
                VINDICATOR,
                WARDEN,
                WITCH,
                WITHER,
                WITHER_SKELETON,
                ZOGLIN,
                ZOMBIE,
                ZOMBIE_VILLAGER -> true;
            default -> false;
        };
    }
}
