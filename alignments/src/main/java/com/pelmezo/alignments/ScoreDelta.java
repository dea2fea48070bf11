/*
 * Immutable seven-axis score change that can be scaled and totalled in three ways: every axis by
 * absolute value, only the positive parts, or only the negative parts of the first two axes.
 */
package com.pelmezo.alignments;

public record ScoreDelta(
        double good,
        double lawful,
        double compassionate,
        double steadfast,
        double selective,
        double cunning,
        double ruthless) {

    public static final ScoreDelta ZERO = new ScoreDelta(0, 0, 0, 0, 0, 0, 0);

    public ScoreDelta scale(double multiplier) {
        return new ScoreDelta(
                good * multiplier,
                lawful * multiplier,
                compassionate * multiplier,
                steadfast * multiplier,
                selective * multiplier,
                cunning * multiplier,
                ruthless * multiplier);
    }

    /**
     * Sums absolute values, so opposite signs add rather than cancel; good 2 and lawful -3 give 5.
     */
    public double evidenceMagnitude() {
        return Math.abs(good)
                + Math.abs(lawful)
                + Math.abs(compassionate)
                + Math.abs(steadfast)
                + Math.abs(selective)
                + Math.abs(cunning)
                + Math.abs(ruthless);
    }

    public double positiveMagnitude() {
        return Math.max(0, good)
                + Math.max(0, lawful)
                + Math.max(0, compassionate)
                + Math.max(0, steadfast)
                + Math.max(0, selective)
                + Math.max(0, cunning)
                + Math.max(0, ruthless);
    }

    /**
     * Only good and lawful feed this total; good -2 with lawful 1 gives 2, and the other five axes
     * never count.
     */
    public double negativeMagnitude() {
        return Math.max(0, -good)
                + Math.max(0, -lawful);
    }

    /**
     * True only when every axis is exactly zero; even a tiny nonzero axis makes the sum positive
     * and the result false.
     */
    public boolean isZero() {
        return evidenceMagnitude() == 0;
    }
}
