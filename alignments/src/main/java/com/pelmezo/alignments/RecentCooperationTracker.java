/*
 * Tracks two kinds of cooperation state: directed help records that expire after a betrayal
 * window, and per-pair nearby state that limits how often cooperation scores.
 * markNearbyAndCanScore is called whenever a pair is seen together. It refreshes the pair's
 * last-seen time and allows a score only once the pair has been near for the required time, the
 * score interval has passed and the hourly cap still has room. removePairsNotSeen and cleanup drop
 * stale pairs; a dropped pair starts its nearby clock afresh.
 */
package com.pelmezo.alignments;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class RecentCooperationTracker {
    private static final long HOUR_MILLIS = 60L * 60L * 1000L;

    private final Map<String, Long> helpExpiresAtMillis = new HashMap<>();
    private final Map<PairKey, PairState> pairStates = new HashMap<>();

    public void recordHelp(UUID actorId, UUID targetId, long nowMillis, long betrayalWindowMillis) {
        // Helping oneself, or a window of zero or less, records nothing, so hasRecentHelp stays
        // false for those cases.
        if (actorId.equals(targetId) || betrayalWindowMillis <= 0L) {
            return;
        }
        // Stores the expiry time rather than the time of help; each new help replaces the earlier
        // expiry.
        helpExpiresAtMillis.put(key(actorId, targetId), nowMillis + betrayalWindowMillis);
    }

    public boolean hasRecentHelp(UUID actorId, UUID targetId, long nowMillis) {
        Long expiresAt = helpExpiresAtMillis.get(key(actorId, targetId));
        return expiresAt != null && expiresAt > nowMillis;
    }

    public boolean markNearbyAndCanScore(PairKey pairKey, long nowMillis, AlignmentConfig.CooperationSettings settings) {
        // A new pair starts its nearby clock now and has lastScoreMillis 0, so at normal clock
        // times the interval check below passes on its first eligible call.
        PairState state = pairStates.computeIfAbsent(pairKey, ignored -> new PairState(nowMillis));
        state.lastSeenMillis = nowMillis;
        state.rollHourIfNeeded(nowMillis);

        // Example: with requiredNearbyMillis 30000, a pair first seen at 0 cannot score until a
        // call at 30000 or later.
        if (nowMillis - state.firstNearbyMillis < settings.requiredNearbyMillis()) {
            return false;
        }
        if (nowMillis - state.lastScoreMillis < settings.scoreIntervalMillis()) {
            return false;
        }

        // Each score charges evidenceMagnitude, floored at zero, against the hourly cap. With a
        // cap of 10 and a magnitude of 4, two scores fit (8) and a third (12) is refused until the
        // hour rolls over.
        double scoreCost = Math.max(0.0, settings.score().evidenceMagnitude());
        if (state.scoreThisHour + scoreCost > settings.maxScorePerPairPerHour()) {
            return false;
        }

        state.scoreThisHour += scoreCost;
        state.lastScoreMillis = nowMillis;
        return true;
    }

    public void removePairsNotSeen(Set<PairKey> seenPairs, long nowMillis, long graceMillis) {
        // A pair missing from this pass is kept until more than graceMillis have passed since it
        // was last seen.
        pairStates.entrySet().removeIf(entry -> !seenPairs.contains(entry.getKey())
                && nowMillis - entry.getValue().lastSeenMillis > graceMillis);
    }

    public void cleanup(long nowMillis) {
        helpExpiresAtMillis.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
        pairStates.entrySet().removeIf(entry -> nowMillis - entry.getValue().lastSeenMillis > HOUR_MILLIS);
    }

    public void clear() {
        helpExpiresAtMillis.clear();
        pairStates.clear();
    }

    private String key(UUID actorId, UUID targetId) {
        return actorId + ">" + targetId;
    }

    private static final class PairState {
        private final long firstNearbyMillis;
        private long lastSeenMillis;
        private long lastScoreMillis;
        private long hourStartMillis;
        private double scoreThisHour;

        private PairState(long nowMillis) {
            this.firstNearbyMillis = nowMillis;
            this.lastSeenMillis = nowMillis;
            this.hourStartMillis = nowMillis;
        }

        /**
         * The hour is anchored at the pair's own start and moves to now once it has elapsed; it
         * does not follow clock hours.
         */
        private void rollHourIfNeeded(long nowMillis) {
            if (nowMillis - hourStartMillis >= HOUR_MILLIS) {
                hourStartMillis = nowMillis;
                scoreThisHour = 0.0D;
            }
        }
    }
}
