/*
 * Holds one player's mutable scores: two directional axes, five traits, an evidence score that
 * never goes below zero, first-seen and last-updated times and a capped audit history. applyDelta
 * adds a ScoreDelta and clamps the axes and the traits to their own ranges from ScoreBounds, while
 * evidence is only floored at zero. decay runs only once evidence reaches a configured minimum; it
 * pulls both axes toward zero without crossing it and lowers every trait by a fixed amount.
 * History is kept oldest first and trimmed from the front, and callers only see copies, so it
 * changes only through addHistory, replaceHistory and reset.
 */
package com.pelmezo.alignments;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Persistent score profile for one player.
 *
 * <p>The profile stores the two directional axes (good/evil and lawful/chaotic), the five traits,
 * an evidence score, first-seen and last-updated timestamps and a bounded list of recent audit
 * entries. The class is mutable so services can update one object and persist it through the
 * storage layer.
 */
public final class AlignmentProfile {

    /**
     * Final identity of the profile; the name and all scores may change, but the UUID and
     * firstSeenMillis stay fixed.
     */
    private final UUID playerUuid;
    private String lastKnownName;

    private double goodEvilScore;
    private double lawfulChaoticScore;

    private double compassionateScore;
    private double steadfastScore;
    private double selectiveScore;
    private double cunningScore;
    private double ruthlessScore;

    /**
     * Kept at or above zero by setEvidenceScore and applyDelta. decay does not change it, but
     * decay reads it to decide whether to run at all.
     */
    private double evidenceScore;

    private final long firstSeenMillis;
    private long lastUpdatedMillis;

    /**
     * Oldest entry first, so trimming with removeFirst drops the oldest audit entries.
     */
    private final List<AlignmentHistoryEntry> recentHistory = new ArrayList<>();

    /**
     * Both timestamps start at the same instant; every score starts at the field default of 0.0.
     */
    public AlignmentProfile(UUID playerUuid, String lastKnownName, long nowMillis) {
        this(playerUuid, lastKnownName, nowMillis, nowMillis);
    }

    public AlignmentProfile(UUID playerUuid, String lastKnownName, long firstSeenMillis, long lastUpdatedMillis) {
        this.playerUuid = playerUuid;
        this.lastKnownName = lastKnownName;
        this.firstSeenMillis = firstSeenMillis;
        this.lastUpdatedMillis = lastUpdatedMillis;
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    public String lastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName;
    }

    public double goodEvilScore() {
        return goodEvilScore;
    }

    /**
     * Score setters store the value as given, without clamping; an out-of-range value stays until
     * the next applyDelta clamps it.
     */
    public void setGoodEvilScore(double goodEvilScore) {
        this.goodEvilScore = goodEvilScore;
    }

    public double lawfulChaoticScore() {
        return lawfulChaoticScore;
    }

    public void setLawfulChaoticScore(double lawfulChaoticScore) {
        this.lawfulChaoticScore = lawfulChaoticScore;
    }

    public double compassionateScore() {
        return compassionateScore;
    }

    public void setCompassionateScore(double compassionateScore) {
        this.compassionateScore = compassionateScore;
    }

    public double steadfastScore() {
        return steadfastScore;
    }

    public void setSteadfastScore(double steadfastScore) {
        this.steadfastScore = steadfastScore;
    }

    public double selectiveScore() {
        return selectiveScore;
    }

    public void setSelectiveScore(double selectiveScore) {
        this.selectiveScore = selectiveScore;
    }

    public double cunningScore() {
        return cunningScore;
    }

    public void setCunningScore(double cunningScore) {
        this.cunningScore = cunningScore;
    }

    public double ruthlessScore() {
        return ruthlessScore;
    }

    public void setRuthlessScore(double ruthlessScore) {
        this.ruthlessScore = ruthlessScore;
    }

    public double evidenceScore() {
        return evidenceScore;
    }

    public void setEvidenceScore(double evidenceScore) {
        // Negative input is stored as 0.0, for example -5.0 becomes 0.0.
        this.evidenceScore = Math.max(0.0, evidenceScore);
    }

    public long firstSeenMillis() {
        return firstSeenMillis;
    }

    public long lastUpdatedMillis() {
        return lastUpdatedMillis;
    }

    public void setLastUpdatedMillis(long lastUpdatedMillis) {
        this.lastUpdatedMillis = lastUpdatedMillis;
    }

    public List<AlignmentHistoryEntry> recentHistory() {
        // Returns an unmodifiable snapshot; later additions do not show up in it, and trying to
        // modify it throws UnsupportedOperationException.
        return List.copyOf(recentHistory);
    }

    /**
     * Adds an audit entry and drops the oldest entries beyond the given size.
     */
    public void addHistory(AlignmentHistoryEntry entry, int maxHistorySize) {
        // With a cap of 3 and three stored entries, adding a fourth makes the size 4, and the loop
        // removes the oldest. A cap of 0 leaves the list empty. A negative cap makes removeFirst
        // throw once the list is empty, so maxHistorySize must be zero or more.
        recentHistory.add(entry);
        while (recentHistory.size() > maxHistorySize) {
            recentHistory.removeFirst();
        }
    }

    /**
     * Replaces the stored history while enforcing the given cap.
     */
    public void replaceHistory(List<AlignmentHistoryEntry> history, int maxHistorySize) {
        // Keeps only the last maxHistorySize entries of the given list. For example, 10 entries
        // with a cap of 4 keep entries 7 to 10.
        recentHistory.clear();
        recentHistory.addAll(history);
        while (recentHistory.size() > maxHistorySize) {
            recentHistory.removeFirst();
        }
    }

    /**
     * Adds a score delta to every matching score category and clamps values to configured bounds.
     */
    public void applyDelta(ScoreDelta delta, AlignmentConfig.ScoreBounds bounds, long nowMillis) {
        // Axes use the axis bounds and traits use the trait bounds. For example, a good score of
        // 95 plus a delta of 10 with a maximum of 100 stores 100.
        goodEvilScore = clamp(goodEvilScore + delta.good(), bounds.minAxisScore(), bounds.maxAxisScore());
        lawfulChaoticScore = clamp(lawfulChaoticScore + delta.lawful(), bounds.minAxisScore(), bounds.maxAxisScore());

        compassionateScore = clamp(compassionateScore + delta.compassionate(), bounds.minTraitScore(), bounds.maxTraitScore());
        steadfastScore = clamp(steadfastScore + delta.steadfast(), bounds.minTraitScore(), bounds.maxTraitScore());
        selectiveScore = clamp(selectiveScore + delta.selective(), bounds.minTraitScore(), bounds.maxTraitScore());
        cunningScore = clamp(cunningScore + delta.cunning(), bounds.minTraitScore(), bounds.maxTraitScore());
        ruthlessScore = clamp(ruthlessScore + delta.ruthless(), bounds.minTraitScore(), bounds.maxTraitScore());

        // Evidence has no upper bound here, only a floor at zero. lastUpdatedMillis moves forward
        // only when a delta is applied, not when decay runs.
        evidenceScore = Math.max(0.0, evidenceScore + delta.evidenceMagnitude());
        lastUpdatedMillis = nowMillis;
    }

    /**
     * Applies progressive inactivity decay.
     *
     * @return true when any stored score changed
     */
    public boolean decay(AlignmentConfig.DecaySettings decaySettings, AlignmentConfig.ScoreBounds bounds) {
        // Profiles with too little evidence are left untouched.
        if (evidenceScore < decaySettings.minimumEvidenceBeforeDecay()) {
            // Returns before any score is snapshotted or changed, so the caller sees no change.
            return false;
        }

        // Snapshots the old values so the return value can report whether any axis or trait
        // actually moved.
        double oldGood = goodEvilScore;
        double oldLawful = lawfulChaoticScore;
        double oldCompassionate = compassionateScore;
        double oldSteadfast = steadfastScore;
        double oldSelective = selectiveScore;
        double oldCunning = cunningScore;
        double oldRuthless = ruthlessScore;

        // With a decay of 2, an axis of 5 becomes 3 and an axis of -1 becomes 0 instead of
        // overshooting to +1.
        goodEvilScore = moveTowardZero(goodEvilScore, decaySettings.axisDecayTowardNeutral());
        lawfulChaoticScore = moveTowardZero(lawfulChaoticScore, decaySettings.axisDecayTowardNeutral());

        // Traits drop by the same amount whatever their value and are then clamped. A trait of 0.5
        // with a decay of 1 and a minimum of 0 ends at 0, so at the minimum the trait no longer
        // counts as changed.
        compassionateScore = clamp(compassionateScore - decaySettings.traitDecayPerInterval(), bounds.minTraitScore(), bounds.maxTraitScore());
        steadfastScore = clamp(steadfastScore - decaySettings.traitDecayPerInterval(), bounds.minTraitScore(), bounds.maxTraitScore());
        selectiveScore = clamp(selectiveScore - decaySettings.traitDecayPerInterval(), bounds.minTraitScore(), bounds.maxTraitScore());
        cunningScore = clamp(cunningScore - decaySettings.traitDecayPerInterval(), bounds.minTraitScore(), bounds.maxTraitScore());
        ruthlessScore = clamp(ruthlessScore - decaySettings.traitDecayPerInterval(), bounds.minTraitScore(), bounds.maxTraitScore());

        // Double.compare treats two NaN values as equal, so a NaN trait that stays NaN is not
        // reported as a change. Evidence is not compared because decay leaves it alone.
        return Double.compare(oldGood, goodEvilScore) != 0
                || Double.compare(oldLawful, lawfulChaoticScore) != 0
                || Double.compare(oldCompassionate, compassionateScore) != 0
                || Double.compare(oldSteadfast, steadfastScore) != 0
                || Double.compare(oldSelective, selectiveScore) != 0
                || Double.compare(oldCunning, cunningScore) != 0
                || Double.compare(oldRuthless, ruthlessScore) != 0;
    }

    /**
     * Keeps the UUID and firstSeenMillis, zeroes every score including evidence, and empties the
     * history.
     */
    public void reset(String fallbackName, long nowMillis) {
        this.lastKnownName = fallbackName;
        this.goodEvilScore = 0.0;
        this.lawfulChaoticScore = 0.0;
        this.compassionateScore = 0.0;
        this.steadfastScore = 0.0;
        this.selectiveScore = 0.0;
        this.cunningScore = 0.0;
        this.ruthlessScore = 0.0;
        this.evidenceScore = 0.0;
        this.recentHistory.clear();
        this.lastUpdatedMillis = nowMillis;
    }

    /**
     * Never crosses zero. Any input that is neither above nor below zero, including -0.0 and NaN,
     * returns 0.0.
     */
    private static double moveTowardZero(double value, double amount) {
        if (value > 0.0) {
            return Math.max(0.0, value - amount);
        }
        if (value < 0.0) {
            return Math.min(0.0, value + amount);
        }
        return 0.0;
    }

    /**
     * The result is never below min. If min is greater than max, min wins. A NaN value passes
     * through unchanged.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
