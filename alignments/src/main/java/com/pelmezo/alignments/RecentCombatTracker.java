/*
 * Records when one player last damaged another, keyed by the ordered pair, and answers whether
 * that damage falls within a time window.
 */
package com.pelmezo.alignments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RecentCombatTracker {
    private final Map<String, Long> lastDamageMillis = new HashMap<>();

    public void recordDamage(UUID attackerId, UUID victimId, long nowMillis) {
        lastDamageMillis.put(key(attackerId, victimId), nowMillis);
    }

    public boolean hasRecentDamage(UUID attackerId, UUID victimId, long nowMillis, long windowMillis) {
        Long timestamp = lastDamageMillis.get(key(attackerId, victimId));
        // The window is inclusive: damage at 1000 checked at 6000 with a 5000 ms window still
        // counts.
        return timestamp != null && nowMillis - timestamp <= windowMillis;
    }

    public void cleanup(long nowMillis, long windowMillis) {
        lastDamageMillis.entrySet().removeIf(entry -> nowMillis - entry.getValue() > windowMillis);
    }

    public void clear() {
        lastDamageMillis.clear();
    }

    private String key(UUID attackerId, UUID victimId) {
        // The key has a direction: A>B and B>A are separate entries, so A hitting B says nothing
        // about B hitting A.
        return attackerId + ">" + victimId;
    }
}
