package com.pelmezo.alignments;

import java.util.Optional;
import java.util.UUID;

/**
 * One audited alignment history entry.
 *
 * <p>The target UUID and target name are nullable so actions with no target can be represented.
 */
public record AlignmentHistoryEntry(
        long timestampMillis,
        String actionKey,
        String humanReadableDescription,
        ScoreDelta delta,
        UUID targetUuid,
        String targetName,
        String worldName,
        double weight) {

    /**
     * Returns the target name of this entry.
     *
     * @return related target name, or empty when no target is attached
     */
    public Optional<String> targetNameOptional() {
        return Optional.ofNullable(targetName);
    }

    /**
     * Empty when the entry has no target, like targetNameOptional; the record accessor
     * targetUuid() still returns null in that case.
     */
    public Optional<UUID> targetUuidOptional() {
        return Optional.ofNullable(targetUuid);
    }
}
