/*
 * Public contract published through the server services manager. It offers profile lookup by UUID
 * or name, alignment evaluation, recording an action with an optional target and cooldown check,
 * and a report of storage location and health.
 */
package com.pelmezo.alignments;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface AlignmentsApi {
    Optional<AlignmentProfile> profile(UUID playerUuid);

    Optional<AlignmentProfile> profileByName(String playerName);

    Collection<AlignmentProfile> profiles();

    AlignmentResult alignment(AlignmentProfile profile);

    boolean recordAction(UUID playerUuid,
                         String playerName,
                         AlignmentAction action,
                         UUID targetUuid,
                         String targetName,
                         String worldName,
                         String reason,
                         boolean enforceCooldown);

    String storageDescription();

    boolean storageHealthy();
}
