/*
 * Remembers recent threats by each mob against victims, one record per mob and victim, and hands
 * out the newest threat for a mob when asked. Recording prunes entries older than the memory
 * window, and consuming removes all of the mob's records at once.
 */
package com.pelmezo.alignments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class RecentVillageThreatTracker {
    private final Map<UUID, List<VillageThreatRecord>> threatsByMob = new HashMap<>();

    public void recordThreat(VillageThreatRecord record, long memoryMillis) {
        cleanup(record.timestampMillis(), memoryMillis);
        List<VillageThreatRecord> records = threatsByMob.computeIfAbsent(record.mobId(), ignored -> new ArrayList<>());
        records.removeIf(existing -> existing.victimId().equals(record.victimId()));
        records.add(record);
    }

    public Optional<VillageThreatRecord> consumeBestThreat(UUID mobId, UUID protectorId, long nowMillis, long memoryMillis) {
        // There is no pruning pass here; the age filter below drops old records for this mob, and
        // the list is removed whether or not any record survives.
        List<VillageThreatRecord> records = threatsByMob.remove(mobId);
        if (records == null || records.isEmpty()) {
            return Optional.empty();
        }

        // Threats against the protector and threats older than memoryMillis are skipped, and the
        // newest remaining threat by timestamp is returned.
        return records.stream()
                .filter(record -> !record.victimId().equals(protectorId))
                .filter(record -> nowMillis - record.timestampMillis() <= memoryMillis)
                .max((first, second) -> Long.compare(first.timestampMillis(), second.timestampMillis()));
    }

    public void cleanup(long nowMillis, long memoryMillis) {
        threatsByMob.values().forEach(records -> records.removeIf(record -> nowMillis - record.timestampMillis() > memoryMillis));
        threatsByMob.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    public void clear() {
        threatsByMob.clear();
    }

    public record VillageThreatRecord(
            UUID mobId,
            String mobName,
            UUID victimId,
            String victimName,
            String worldName,
            long timestampMillis
    ) {
    }
}
