// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Arrow extends Entity implements Projectile {
    private final ProjectileSource shooter;

    public Arrow(Location location, ProjectileSource shooter) {
        super(EntityType.ARROW, location);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }
}
