// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();
    private final Set<String> chunkTickets = new HashSet<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public <T extends Entity> Collection<T> getNearbyEntitiesByType(
            Class<? extends T> type, Location location, double xRadius, double yRadius, double zRadius, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (type.isInstance(entity)
                    && Math.abs(at.getX() - location.getX()) <= xRadius
                    && Math.abs(at.getY() - location.getY()) <= yRadius
                    && Math.abs(at.getZ() - location.getZ()) <= zRadius
                    && (predicate == null || predicate.test(type.cast(entity)))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * This only records the ticket, whereas Bukkit also loads the chunk if it is not loaded and
     * keeps it loaded.
     */
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        return chunkTickets.add(x + "," + z + "," + plugin.getName());
    }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        return chunkTickets.remove(x + "," + z + "," + plugin.getName());
    }

    /** Host side: whether the plugin holds a ticket on the chunk. */
    public boolean hasPluginChunkTicket(int x, int z, Plugin plugin) {
        return chunkTickets.contains(x + "," + z + "," + plugin.getName());
    }

    /** Host side: entities enter and leave the world as they spawn, move and are removed. */
    public List<Entity> entities() {
        return entities;
    }
}
