/*
 * Keeps a set of villager UUIDs marked as focused: focus adds an id, release and clear remove ids,
 * and focused tests membership. The static distraction-memory list is empty and immutable, and the
 * same instance is returned on every call.
 */
package dev.thunder.minecraftplugins.common.villager;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;

/**
 * Tracks the ids of villagers that are currently focused.
 */
public final class VillagerFocusLocks {

    private static final List<MemoryKey<?>> DISTRACTION_MEMORIES = List.of();

    /**
     * Concurrent key set, so calls from different threads need no extra locking; adding an id
     * twice has no effect, and releasing an unknown id is a no-op.
     */
    private final Set<UUID> focusedVillagers = ConcurrentHashMap.newKeySet();

    public void focus(Villager villager) {
        focusedVillagers.add(villager.getUniqueId());
    }

    public void release(UUID villagerId) {
        focusedVillagers.remove(villagerId);
    }

    public void release(Villager villager) {
        release(villager.getUniqueId());
    }

    public void clear() {
        focusedVillagers.clear();
    }

    public boolean focused(UUID villagerId) {
        return focusedVillagers.contains(villagerId);
    }

    public static List<MemoryKey<?>> distractionMemories() {
        return DISTRACTION_MEMORIES;
    }
}
