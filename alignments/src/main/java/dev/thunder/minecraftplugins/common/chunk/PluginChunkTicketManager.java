/*
 * Keeps Bukkit plugin chunk tickets matched to the chunks each village wants loaded. reconcile
 * runs selectChunks to apply the per-village and total caps. It then adds tickets for newly
 * selected chunks in loaded worlds, and releases unselected tickets once a delay has passed. The
 * tickets and releaseAtMillis maps are the shared state the query methods read. A key enters
 * releaseAtMillis only while it is ticketed and leaves it whenever its ticket is removed. Each
 * reconcile stores its counts as lastSnapshot.
 */
package dev.thunder.minecraftplugins.common.chunk;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class PluginChunkTicketManager {
    private final Plugin plugin;
    /**
     * Insertion-ordered by chunk, and that order is used when tickets are released; each value
     * records the owning village and timestamps.
     */
    private final Map<ChunkKey, Ticket> tickets = new LinkedHashMap<>();
    /**
     * Release deadline for each ticketed chunk that is no longer selected; the entry is dropped
     * when the chunk is selected again or its ticket is removed.
     */
    private final Map<ChunkKey, Long> releaseAtMillis = new HashMap<>();
    private Snapshot lastSnapshot = Snapshot.empty();

    public PluginChunkTicketManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public Snapshot reconcile(Map<String, ? extends Collection<ChunkKey>> desiredByVillage, Settings settings) {
        // When disabled, every ticket is dropped at once without waiting for the release delay.
        if (!settings.enabled()) {
            releaseAll();
            lastSnapshot = Snapshot.empty();
            return lastSnapshot;
        }

        long nowMillis = System.currentTimeMillis();
        Selection selection = selectChunks(
                desiredByVillage,
                settings.maxLoadedChunksPerVillage(),
                settings.maxLoadedChunksTotal()
        );
        int missingWorlds = 0;

        for (Map.Entry<ChunkKey, String> entry : selection.selected().entrySet()) {
            ChunkKey key = entry.getKey();
            World world = Bukkit.getWorld(key.worldName());
            // A selected chunk in an unloaded world gets no ticket, but an existing ticket for it
            // is kept, because the release loop skips selected keys.
            if (world == null) {
                missingWorlds++;
                continue;
            }
            // Being selected again cancels any pending release for this chunk.
            releaseAtMillis.remove(key);
            // The Bukkit ticket is added only on first selection; later passes keep createdMillis
            // but refresh lastDesiredMillis and the owning village.
            tickets.compute(key, (ignored, existing) -> {
                if (existing == null) {
                    world.addPluginChunkTicket(key.x(), key.z(), plugin);
                    return new Ticket(entry.getValue(), nowMillis, nowMillis);
                }
                return new Ticket(entry.getValue(), existing.createdMillis(), nowMillis);
            });
        }

        // Chunks no longer desired keep their ticket until the release delay has passed.
        for (ChunkKey key : new LinkedHashSet<>(tickets.keySet())) {
            if (selection.selected().containsKey(key)) {
                continue;
            }
            // The deadline is set on the first unselected pass and kept after that, e.g. delay
            // 30000 at now 1000 gives 31000, released on the first pass at or after 31000; a delay
            // of zero or less releases in the same pass.
            long releaseAt = releaseAtMillis.computeIfAbsent(key, ignored -> nowMillis + settings.releaseDelayMillis());
            if (nowMillis >= releaseAt) {
                removeTicket(key);
            }
        }

        // pendingReleaseChunks is read after removals, so it counts only chunks still waiting.
        lastSnapshot = new Snapshot(
                selection.desiredChunks(),
                tickets.size(),
                releaseAtMillis.size(),
                selection.capDeniedChunks(),
                missingWorlds
        );
        return lastSnapshot;
    }

    public void releaseAll() {
        // Iterates over a copy because removeTicket removes entries from tickets.
        for (ChunkKey key : new LinkedHashSet<>(tickets.keySet())) {
            removeTicket(key);
        }
        releaseAtMillis.clear();
    }

    public Snapshot lastSnapshot() {
        return lastSnapshot;
    }

    public int ticketedCount() {
        return tickets.size();
    }

    /**
     * Linear scan that counts the tickets whose current owner is this village.
     */
    public int ticketedCount(String villageId) {
        return (int) tickets.values().stream().filter(ticket -> ticket.villageId().equals(villageId)).count();
    }

    public int pendingReleaseCount(String villageId) {
        // Pending keys are mapped to their tickets so they can be matched by owning village.
        return (int) releaseAtMillis.keySet().stream()
                .map(tickets::get)
                .filter(ticket -> ticket != null && ticket.villageId().equals(villageId))
                .count();
    }

    public boolean ticketed(ChunkKey key) {
        return tickets.containsKey(key);
    }

    /**
     * Both map entries are dropped first; the Bukkit ticket is removed only while the world is
     * loaded.
     */
    private void removeTicket(ChunkKey key) {
        tickets.remove(key);
        releaseAtMillis.remove(key);
        World world = Bukkit.getWorld(key.worldName());
        if (world != null) {
            world.removePluginChunkTicket(key.x(), key.z(), plugin);
        }
    }

    /**
     * Static and without side effects; villages are taken in map iteration order, so earlier ones
     * win shared chunks and room under the total cap. E.g. per-village 2, total 3, A wants a,b,c
     * and B wants c,d: A gets a,b (c hits its village cap), B gets c, d hits the total cap;
     * desired 5, denied 2.
     */
    public static Selection selectChunks(
            Map<String, ? extends Collection<ChunkKey>> desiredByVillage,
            int maxLoadedChunksPerVillage,
            int maxLoadedChunksTotal
    ) {
        // Negative limits become zero, which denies every chunk.
        int villageLimit = Math.max(0, maxLoadedChunksPerVillage);
        int totalLimit = Math.max(0, maxLoadedChunksTotal);
        Map<ChunkKey, String> selected = new LinkedHashMap<>();
        int desiredChunks = 0;
        int capDeniedChunks = 0;
        for (Map.Entry<String, ? extends Collection<ChunkKey>> entry : desiredByVillage.entrySet()) {
            // Duplicates within one village are dropped before counting.
            LinkedHashSet<ChunkKey> unique = new LinkedHashSet<>(entry.getValue());
            int villageSelected = 0;
            for (ChunkKey key : unique) {
                // Also counts chunks already claimed by another village.
                desiredChunks++;
                // A chunk already claimed by an earlier village stays with that village.
                if (selected.containsKey(key)) {
                    continue;
                }
                if (villageSelected >= villageLimit || selected.size() >= totalLimit) {
                    capDeniedChunks++;
                    continue;
                }
                selected.put(key, entry.getKey());
                villageSelected++;
            }
        }
        return new Selection(Collections.unmodifiableMap(selected), desiredChunks, capDeniedChunks);
    }

    private record Ticket(
            String villageId,
            long createdMillis,
            long lastDesiredMillis
    ) {
    }

    public record Settings(
            boolean enabled,
            int maxLoadedChunksPerVillage,
            int maxLoadedChunksTotal,
            long releaseDelayMillis
    ) {
    }

    /**
     * Counts from the latest reconcile; desiredChunks includes chunks wanted by more than one
     * village.
     */
    public record Snapshot(
            int desiredChunks,
            int ticketedChunks,
            int pendingReleaseChunks,
            int capDeniedChunks,
            int missingWorlds
    ) {
        public static Snapshot empty() {
            return new Snapshot(0, 0, 0, 0, 0);
        }
    }

    public record Selection(Map<ChunkKey, String> selected, int desiredChunks, int capDeniedChunks) {
    }
}
