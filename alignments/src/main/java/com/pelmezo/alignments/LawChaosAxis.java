/*
 * Three points on the law-chaos axis with display labels; parse normalizes spacing, case and
 * hyphens before valueOf, which throws for unrecognized names.
 */
package com.pelmezo.alignments;

import java.util.Locale;

public enum LawChaosAxis {
    LAWFUL("Lawful"),
    NEUTRAL("Neutral"),
    CHAOTIC("Chaotic");

    private final String displayName;

    LawChaosAxis(final String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public static LawChaosAxis parse(final String rawAxis) {
        final String normalized = rawAxis.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        return valueOf(normalized);
    }
}
