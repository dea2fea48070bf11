// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.potion;

import java.util.List;

public enum PotionType {
    HEALING(PotionEffectType.INSTANT_HEALTH, 1),
    REGENERATION(PotionEffectType.REGENERATION, 900);

    private final PotionEffectType effectType;
    private final int duration;

    PotionType(PotionEffectType effectType, int duration) {
        this.effectType = effectType;
        this.duration = duration;
    }

    public List<PotionEffect> getPotionEffects() {
        return List.of(new PotionEffect(effectType, duration, 0));
    }
}
