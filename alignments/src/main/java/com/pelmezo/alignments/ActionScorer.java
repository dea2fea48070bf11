/*
 * Applies one scored action to an actor's alignment profile after a chain of gates, and returns
 * whether anything changed. A disabled config, a zero delta and a self-targeted action are
 * rejected first. Next comes an optional per actor and target cooldown, then score caps that may
 * shrink the delta to zero. Only a nonzero delta that survives every gate loads the profile,
 * refreshes its name, applies the delta, appends a history entry and raises the dirty flag through
 * the injected callbacks.
 */
package com.pelmezo.alignments;

import java.util.Objects;
import java.util.UUID;

public final class ActionScorer {
    private final ProfileProvider profileProvider;
    private final CooldownTracker cooldownTracker;
    private final ScoreCapTracker scoreCapTracker;
    private final DirtyMarker dirtyMarker;

    public ActionScorer(
            ProfileProvider profileProvider,
            CooldownTracker cooldownTracker,
            ScoreCapTracker scoreCapTracker,
            DirtyMarker dirtyMarker
    ) {
        this.profileProvider = profileProvider;
        this.cooldownTracker = cooldownTracker;
        this.scoreCapTracker = scoreCapTracker;
        this.dirtyMarker = dirtyMarker;
    }

    public boolean recordAction(
            UUID actorId,
            String actorName,
            AlignmentAction action,
            UUID targetId,
            String targetName,
            String world,
            ScoreDelta delta,
            String description,
            AlignmentConfig config,
            long now,
            boolean enforceCooldown
    ) {
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(action, "action");
        if (!config.enabled() || delta.isZero()) {
            return false;
        }
        // An action aimed at oneself never scores. A null target skips both this check and the
        // cooldown below.
        if (targetId != null && actorId.equals(targetId)) {
            return false;
        }
        // The short-circuit order means the cooldown tracker is consulted only when enforcement is
        // on and a target exists, and never for an action already rejected above.
        if (enforceCooldown && targetId != null && !cooldownTracker.tryAcquire(
                action,
                actorId,
                targetId,
                config.antiAbuse().repeatedActorTargetCooldownMillis(),
                now
        )) {
            return false;
        }

        // Caps are consulted only for actions that passed every earlier gate. If the capped delta
        // is zero, the action is dropped before any profile is loaded or touched.
        ScoreDelta cappedDelta = scoreCapTracker.applyCaps(actorId, delta, config.antiAbuse(), now);
        if (cappedDelta.isZero()) {
            return false;
        }

        AlignmentProfile profile = profileProvider.profileFor(actorId, actorName, now);
        // A null or blank name leaves the stored name unchanged.
        if (actorName != null && !actorName.isBlank()) {
            profile.setLastKnownName(actorName);
        }
        profile.applyDelta(cappedDelta, config.scores(), now);
        // History records the capped delta rather than the requested one, together with the
        // evidence magnitude derived from it. The display history size is passed as the limit.
        profile.addHistory(
                new AlignmentHistoryEntry(
                        now,
                        action.key(),
                        description,
                        cappedDelta,
                        targetId,
                        targetName,
                        world,
                        cappedDelta.evidenceMagnitude()
                ),
                config.display().historySize()
        );
        // Reached only when a profile was actually changed.
        dirtyMarker.markDirty();
        return true;
    }

    /**
     * Supplies the profile to mutate; it is called only after every gate has passed.
     */
    @FunctionalInterface
    public interface ProfileProvider {
        AlignmentProfile profileFor(UUID uuid, String name, long now);
    }

    /**
     * Callback run once for each recorded action.
     */
    @FunctionalInterface
    public interface DirtyMarker {
        void markDirty();
    }
}
