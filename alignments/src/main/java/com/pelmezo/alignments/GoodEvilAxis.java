/*
 * Three points on the good-evil axis with display labels; parse trims, maps hyphens to underscores
 * and upper-cases before valueOf, which throws for any other name.
 */
package com.pelmezo.alignments;

import java.util.Locale;

public enum GoodEvilAxis {
    GOOD("Good"),
    NEUTRAL("Neutral"),
    EVIL("Evil");

    private final String displayName;

    GoodEvilAxis(final String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public static GoodEvilAxis parse(final String rawAxis) {
        final String normalized = rawAxis.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        return valueOf(normalized);
    }
}
