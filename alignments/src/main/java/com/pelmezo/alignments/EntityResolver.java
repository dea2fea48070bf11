/*
 * Finds who is really behind an entity and turns entities into readable names. responsibleEntity
 * unwraps ownership links recursively until it reaches something that is not owned, and
 * playerSource narrows that result to a player. displayName falls back from player name to custom
 * name to a formatted type name.
 */
package com.pelmezo.alignments;

import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.projectiles.ProjectileSource;

public final class EntityResolver {
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

    public Entity responsibleEntity(final Entity entity) {
        // A tamed animal resolves to its owner only when the owner is a Player; otherwise it falls
        // through and answers for itself.
        if (entity instanceof Tameable tameable) {
            final AnimalTamer owner = tameable.getOwner();
            if (owner instanceof Player player) {
                return player;
            }
        }
        if (entity instanceof Projectile projectile) {
            final ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Entity shooterEntity) {
                // Recursion follows chains, so a projectile whose shooter is a player-owned tamed
                // animal resolves to the owning player.
                return responsibleEntity(shooterEntity);
            }
        }
        if (entity instanceof AreaEffectCloud cloud) {
            final ProjectileSource source = cloud.getSource();
            if (source instanceof Entity sourceEntity) {
                return responsibleEntity(sourceEntity);
            }
        }
        if (entity instanceof EvokerFangs fangs && fangs.getOwner() != null) {
            return responsibleEntity(fangs.getOwner());
        }
        if (entity instanceof TNTPrimed tnt && tnt.getSource() != null) {
            return responsibleEntity(tnt.getSource());
        }
        return entity;
    }

    public Optional<Player> playerSource(final Entity entity) {
        final Entity source = responsibleEntity(entity);
        if (source instanceof Player player) {
            return Optional.of(player);
        }
        return Optional.empty();
    }

    public String displayName(final Entity entity) {
        if (entity instanceof Player player) {
            return player.getName();
        }
        final String customName = entity.customName() == null
            ? null
            : PLAIN_TEXT.serialize(entity.customName());
        // A blank custom name is treated as absent.
        if (customName != null && !customName.isBlank()) {
            return customName;
        }
        return formatEntityType(entity.getType());
    }

    public String formatEntityType(final EntityType type) {
        // Example: CAVE_SPIDER becomes "Cave Spider".
        final String[] parts = type.name().toLowerCase(Locale.ROOT).split("_");
        final StringBuilder builder = new StringBuilder();
        for (final String part : parts) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }
}
