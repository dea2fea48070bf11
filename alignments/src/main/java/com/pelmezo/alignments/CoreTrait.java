/*
 * Five personality traits with display labels; parse trims, maps hyphens to underscores and
 * upper-cases, so " steadfast " gives STEADFAST, and unknown names throw from valueOf.
 */
package com.pelmezo.alignments;

import java.util.Locale;

public enum CoreTrait {
    SELECTIVE("Selective"),
    CUNNING("Cunning"),
    COMPASSIONATE("Compassionate"),
    STEADFAST("Steadfast"),
    RUTHLESS("Ruthless");

    private final String displayName;

    CoreTrait(final String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public static CoreTrait parse(final String rawTrait) {
        final String normalized = rawTrait.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        return valueOf(normalized);
    }
}
