/*
 * Holds a player's id and name with a time in milliseconds.
 */
package com.pelmezo.alignments;

import java.util.UUID;

public record KillCredit(
    UUID playerId,
    String playerName,
    long timestampMillis
) {
}
