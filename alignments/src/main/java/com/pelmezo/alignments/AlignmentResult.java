package com.pelmezo.alignments;

/**
 * Immutable calculated alignment result.
 */
public record AlignmentResult(
        CoreTrait coreTrait,
        LawChaosAxis lawfulAxis,
        GoodEvilAxis moralAxis,
        ConfidenceLevel confidenceLevel) {

    /**
     * Returns the combined alignment label without prefixes, e.g. "Ruthless Lawful Good".
     *
     * <p>True Neutral is a special case where both axes are neutral.
     */
    public String displayName() {
        // When both axes are neutral, the label is the core trait plus "True Neutral", e.g.
        // "Ruthless True Neutral", instead of joining both axis names.
        if (lawfulAxis == LawChaosAxis.NEUTRAL && moralAxis == GoodEvilAxis.NEUTRAL) {
            return coreTrait.displayName() + " True Neutral";
        }
        return coreTrait.displayName() + " " + lawfulAxis.displayName() + " " + moralAxis.displayName();
    }
}
