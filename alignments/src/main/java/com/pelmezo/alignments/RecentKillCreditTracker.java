/*
 * Holds the latest player to earn kill credit on each entity, one credit per entity, so a death
 * without a direct killer can still be attributed.
 */
package com.pelmezo.alignments;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class RecentKillCreditTracker {
    private final Map<UUID, KillCredit> creditsByEntity = new HashMap<>();

    public void record(UUID entityId, UUID playerId, String playerName, long nowMillis) {
        // A new record replaces any earlier credit for the same entity.
        creditsByEntity.put(entityId, new KillCredit(playerId, playerName, nowMillis));
    }

    public Optional<KillCredit> consume(UUID entityId, long nowMillis, long memoryMillis) {
        // The credit is removed before its age is checked, so it can be used at most once, and a
        // stale credit is discarded by the lookup itself. Example: with a 10000 ms memory, a
        // credit recorded at 0 is returned at 10000 but gives empty at 10001.
        KillCredit credit = creditsByEntity.remove(entityId);
        if (credit == null || nowMillis - credit.timestampMillis() > memoryMillis) {
            return Optional.empty();
        }
        return Optional.of(credit);
    }

    public void cleanup(long nowMillis, long memoryMillis) {
        creditsByEntity.entrySet().removeIf(entry -> nowMillis - entry.getValue().timestampMillis() > memoryMillis);
    }

    public void clear() {
        creditsByEntity.clear();
    }
}
