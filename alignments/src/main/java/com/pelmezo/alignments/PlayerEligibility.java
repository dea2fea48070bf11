/*
 * Decides whether a player should be tracked, from online status, enabled world, game mode and
 * metadata flags. isSurvivalLike builds on isEligible and further requires survival or adventure
 * mode and a player who is not dead.
 */
package com.pelmezo.alignments;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

public final class PlayerEligibility {
    public boolean isEligible(Player player, AlignmentConfig config) {
        if (!player.isOnline() || !config.worldEnabled(player.getWorld().getName())) {
            return false;
        }
        if (config.tracking().ignoreCreative() && player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }
        if (config.tracking().ignoreSpectator() && player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        // NPC metadata always excludes a player, whereas vanish metadata excludes one only when
        // ignoreVanished is set.
        if (hasTruthyMetadata(player, "NPC", "npc")) {
            return false;
        }
        return !config.tracking().ignoreVanished()
                || !hasTruthyMetadata(player, "vanished", "Vanished");
    }

    public boolean isSurvivalLike(Player player, AlignmentConfig config) {
        // Creative and spectator players always fail here whatever the ignore settings say,
        // because only survival and adventure modes pass.
        return isEligible(player, config)
                && (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE)
                && !player.isDead();
    }

    /**
     * Checks the keys in order and returns true on the first metadata value, from any plugin, that
     * reads as true. A key with no metadata adds nothing.
     */
    private boolean hasTruthyMetadata(Player player, String... keys) {
        for (String key : keys) {
            for (MetadataValue metadataValue : player.getMetadata(key)) {
                if (metadataValue.asBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }
}
