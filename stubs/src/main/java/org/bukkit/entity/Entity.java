// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private Component customName;
    private boolean removed;

    public Entity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected Entity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        teleport(location);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        customName = name;
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !isDead();
    }

    /** Moves the entity, from one world's entity list to the other's when the world changes. */
    public void teleport(Location target) {
        if (location != null) {
            location.getWorld().entities().remove(this);
        }
        location = target;
        if (!removed) {
            target.getWorld().entities().add(this);
        }
    }

    public void remove() {
        removed = true;
        location.getWorld().entities().remove(this);
    }

    public EntityScheduler getScheduler() {
        // The retired callback is ignored and the task runs through the global scheduler, whereas
        // Paper schedules on the entity's region and calls retired when the entity is removed
        // first.
        return (plugin, task, retired) -> isValid()
                ? Bukkit.getServer().getGlobalRegionScheduler().run(plugin, task)
                : null;
    }
}
