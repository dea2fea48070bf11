// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

public class AreaEffectCloud extends Entity {
    private final ProjectileSource source;
    private final List<PotionEffect> effects;
    private PotionType basePotionType;

    public AreaEffectCloud(Location location, ProjectileSource source, List<PotionEffect> effects) {
        super(EntityType.AREA_EFFECT_CLOUD, location);
        this.source = source;
        this.effects = effects;
    }

    public ProjectileSource getSource() {
        return source;
    }

    /**
     * This returns the constructor's list itself, which callers can change, whereas Bukkit returns
     * an immutable list.
     */
    public List<PotionEffect> getCustomEffects() {
        return effects;
    }

    public PotionType getBasePotionType() {
        return basePotionType;
    }

    public void setBasePotionType(PotionType basePotionType) {
        this.basePotionType = basePotionType;
    }
}
