/*
 * Four confidence levels in declaration order, from unproven to deeply established, each carrying
 * the label shown to players.
 */
package com.pelmezo.alignments;

public enum ConfidenceLevel {
    UNPROVEN("Unproven"),
    DEVELOPING("Developing"),
    ESTABLISHED("Established"),
    DEEPLY_ESTABLISHED("Deeply Established");

    private final String displayName;

    ConfidenceLevel(final String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
