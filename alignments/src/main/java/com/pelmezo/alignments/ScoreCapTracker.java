/*
 * Limits how much positive and negative score each actor can gain per hour by scaling requested
 * deltas down to what remains of the allowances. An actor's window begins with their first
 * non-zero request and restarts at the first request an hour or more later. Usage is charged with
 * the capped amounts actually granted, not the amounts requested.
 */
package com.pelmezo.alignments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ScoreCapTracker {
    private static final long WINDOW_MILLIS = 60L * 60L * 1000L;

    private final Map<UUID, ScoreUsage> usageByPlayer = new HashMap<>();

    public ScoreDelta applyCaps(
            UUID actorId,
            ScoreDelta requestedDelta,
            AlignmentConfig.AntiAbuseSettings settings,
            long nowMillis
    ) {
        // A zero request returns at once and creates no usage entry.
        if (requestedDelta.isZero()) {
            return ScoreDelta.ZERO;
        }

        ScoreUsage usage = usageByPlayer.computeIfAbsent(actorId, ignored -> new ScoreUsage(nowMillis));
        usage.rollWindowIfExpired(nowMillis);

        double positiveMagnitude = requestedDelta.positiveMagnitude();
        double negativeMagnitude = requestedDelta.negativeMagnitude();
        // One scale is applied to both sides, so a delta with positive and negative parts shrinks
        // in proportion to the tighter allowance. Example: with a positive cap of 10 and 8 used, a
        // request of +4 leaves an allowance of 2, giving a scale of 0.5 and the delta scaled by
        // 0.5.
        double scale = 1.0D;

        if (positiveMagnitude > 0.0D) {
            double positiveAllowance = Math.max(0.0D, settings.maxPositiveScoreGainPerHour() - usage.positiveUsed);
            scale = Math.min(scale, positiveAllowance / positiveMagnitude);
        }
        if (negativeMagnitude > 0.0D) {
            double negativeAllowance = Math.max(0.0D, settings.maxNegativeScoreGainPerHour() - usage.negativeUsed);
            scale = Math.min(scale, negativeAllowance / negativeMagnitude);
        }
        // Once either allowance the delta needs is used up, the whole delta is refused, including
        // its other side.
        if (scale <= 0.0D) {
            return ScoreDelta.ZERO;
        }

        ScoreDelta cappedDelta = requestedDelta.scale(Math.min(1.0D, scale));
        usage.positiveUsed += cappedDelta.positiveMagnitude();
        usage.negativeUsed += cappedDelta.negativeMagnitude();
        return cappedDelta;
    }

    public void cleanup(long nowMillis) {
        // An entry is dropped once two hours have passed since its window start.
        usageByPlayer.entrySet().removeIf(entry -> nowMillis - entry.getValue().windowStartMillis >= WINDOW_MILLIS * 2L);
    }

    public void clear() {
        usageByPlayer.clear();
    }

    private static final class ScoreUsage {
        private long windowStartMillis;
        private double positiveUsed;
        private double negativeUsed;

        private ScoreUsage(long windowStartMillis) {
            this.windowStartMillis = windowStartMillis;
        }

        private void rollWindowIfExpired(long nowMillis) {
            if (nowMillis - windowStartMillis >= WINDOW_MILLIS) {
                windowStartMillis = nowMillis;
                positiveUsed = 0.0D;
                negativeUsed = 0.0D;
            }
        }
    }
}
