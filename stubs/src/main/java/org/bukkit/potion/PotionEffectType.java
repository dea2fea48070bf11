// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.potion;

public enum PotionEffectType {
    INSTANT_HEALTH,
    REGENERATION,
    SPEED,
    POISON
}
