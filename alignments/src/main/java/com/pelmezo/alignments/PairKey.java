package com.pelmezo.alignments;

import java.util.UUID;

/** Two player ids in a fixed order, so that the pair is the same whichever player comes first. */
public record PairKey(UUID first, UUID second) {
    /**
     * Orders by UUID.compareTo, so ordered(a, b) equals ordered(b, a) and works as a map key.
     */
    public static PairKey ordered(UUID a, UUID b) {
        return a.compareTo(b) <= 0 ? new PairKey(a, b) : new PairKey(b, a);
    }
}
