/*
 * Remembers each player's last activity time so callers can ask whether that player was active
 * within a given window.
 */
package com.pelmezo.alignments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerActivityTracker {
    private final Map<UUID, Long> lastActivityMillis = new HashMap<>();

    public void recordActivity(UUID playerId, long nowMillis) {
        lastActivityMillis.put(playerId, nowMillis);
    }

    public boolean hasRecentActivity(UUID playerId, long nowMillis, long activityWindowMillis) {
        Long lastActivity = lastActivityMillis.get(playerId);
        // The window is inclusive: with a 60000 ms window, activity exactly 60000 ms ago still
        // counts, and a player with no entry never counts.
        return lastActivity != null && nowMillis - lastActivity <= activityWindowMillis;
    }

    public void cleanup(long nowMillis, long activityWindowMillis) {
        // The strict greater-than matches the inclusive check above, so cleanup never drops an
        // entry that hasRecentActivity would still accept.
        lastActivityMillis.entrySet().removeIf(entry -> nowMillis - entry.getValue() > activityWindowMillis);
    }

    public void clear() {
        lastActivityMillis.clear();
    }
}
