/*
 * Rate-limits actions per action, actor and target triple by remembering until when each triple
 * stays blocked; tryAcquire both checks and starts the cooldown.
 */
package com.pelmezo.alignments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CooldownTracker {
    private final Map<String, Long> blockedUntilMillis = new HashMap<>();

    public boolean tryAcquire(
        final AlignmentAction action,
        final UUID actorId,
        final UUID targetId,
        final long cooldownMillis,
        final long now
    ) {
        // A zero or negative cooldown always succeeds and stores nothing.
        if (cooldownMillis <= 0) {
            return true;
        }
        cleanup(now);

        final String key = key(action, actorId, targetId);
        final Long blockedUntil = blockedUntilMillis.get(key);
        // Example: acquired at 1000 with 5000 ms, the triple is blocked until 6000; a call at 5999
        // fails, and one at 6000 succeeds and restarts the block.
        if (blockedUntil != null && blockedUntil > now) {
            return false;
        }
        blockedUntilMillis.put(key, now + cooldownMillis);
        return true;
    }

    public void cleanup(final long now) {
        blockedUntilMillis.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    public void clear() {
        blockedUntilMillis.clear();
    }

    private String key(final AlignmentAction action, final UUID actorId, final UUID targetId) {
        return action.key() + "|" + actorId + "|" + targetId;
    }
}
