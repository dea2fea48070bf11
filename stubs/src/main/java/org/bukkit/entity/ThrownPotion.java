// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public class ThrownPotion extends Entity implements Projectile {
    private final ProjectileSource shooter;
    private final Collection<PotionEffect> effects;

    public ThrownPotion(Location location, ProjectileSource shooter, Collection<PotionEffect> effects) {
        super(EntityType.POTION, location);
        this.shooter = shooter;
        this.effects = effects;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    public Collection<PotionEffect> getEffects() {
        return effects;
    }
}
