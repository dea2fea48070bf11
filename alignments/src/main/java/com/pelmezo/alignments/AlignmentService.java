/*
 * Owns every loaded AlignmentProfile in a UUID-keyed map, loads and saves it through a replaceable
 * AlignmentStorage, and tracks unsaved changes with a dirty flag. Each mutating method sets the
 * flag, while load and a successful saveNow clear it. Recording an action checks the online
 * actor's eligibility and gets or creates the profile. It computes the alignment before the change
 * and hands the scoring to an ActionScorer that shares this service's cooldown and cap trackers.
 * Only when the scorer applies the change does the service fire an AlignmentChangeEvent and record
 * activity and cooperation. Admin resets and overrides, passive decay, tracker cleanup and a
 * leaderboard all work on the same map.
 */
package com.pelmezo.alignments;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Central coordinator for alignment state, rule application and persistence.
 *
 * <p>The service bridges gameplay events to profile mutations. Gameplay listeners should not edit
 * {@link AlignmentProfile} objects directly; they should call service methods that apply anti-abuse
 * rules, cooldowns and history bookkeeping.
 */
public final class AlignmentService implements AlignmentsApi {

    /**
     * The map is the only source for lookups. load replaces its contents, and profileFor adds
     * entries lazily.
     */
    private final Map<UUID, AlignmentProfile> profiles = new HashMap<>();
    private final AlignmentCalculator calculator = new AlignmentCalculator();
    private final CooldownTracker cooldownTracker = new CooldownTracker();
    private final ScoreCapTracker scoreCapTracker = new ScoreCapTracker();
    /**
     * Shares cooldownTracker and scoreCapTracker with this service, so cleanup and
     * clearTransientState here also reset the limits the scorer enforces.
     */
    private final ActionScorer actionScorer;
    /**
     * Not final so that updateStorage can swap the backend while the service is running.
     */
    private AlignmentStorage storage;
    private final RecentCombatTracker combatTracker = new RecentCombatTracker();

    private final RecentMobAttackTracker mobAttackTracker = new RecentMobAttackTracker();
    private final RecentVillageThreatTracker villageThreatTracker = new RecentVillageThreatTracker();
    private final RecentKillCreditTracker killCreditTracker = new RecentKillCreditTracker();
    private final RecentCooperationTracker cooperationTracker = new RecentCooperationTracker();
    private final PlayerActivityTracker activityTracker = new PlayerActivityTracker();
    private final PlayerEligibility scoringEligibility = new PlayerEligibility();

    /**
     * Read at each call, so after updateConfig the new thresholds and windows apply to the next
     * operation. Existing scores are not re-clamped and existing history is not re-trimmed.
     */
    private AlignmentConfig config;
    private boolean dirty;

    public AlignmentService(AlignmentConfig config, AlignmentStorage storage) {
        this.config = config;
        // The method references bind to this instance, so profiles the scorer creates land in the
        // same map and its changes set the same dirty flag.
        this.actionScorer = new ActionScorer(this::profileFor, cooldownTracker, scoreCapTracker, this::markDirty);
        this.storage = storage;
    }

    /**
     * Replaces all in-memory profiles with those loaded from persistent storage.
     */
    public void load() {
        // Clearing first drops any in-memory profile that storage does not return. Resetting dirty
        // afterwards discards any unsaved state.
        profiles.clear();
        profiles.putAll(storage.load(config.display().historySize()));
        dirty = false;
    }

    public void saveIfDirty() {
        if (dirty) {
            saveNow();
        }
    }

    /**
     * Saves profiles immediately.
     *
     * @return true when persistence succeeded
     */
    public boolean saveNow() {
        // If the save fails, dirty stays true, so the next saveIfDirty retries; storageIssue
        // exposes the storage's last failure message.
        boolean saved = storage.save(profiles);
        if (saved) {
            dirty = false;
        }
        return saved;
    }

    public Optional<File> backupNow() {
        // A backup does not affect the dirty flag.
        return storage.backup(profiles);
    }

    public void updateConfig(AlignmentConfig config) {
        this.config = config;
    }

    /**
     * Replaces the storage backend used by future load, save and backup operations.
     *
     * <p>Profiles are not reloaded and runtime tracker state is left untouched by this method.
     */
    public void updateStorage(AlignmentStorage storage) {
        this.storage = storage;
    }

    public AlignmentConfig config() {
        return config;
    }

    public RecentCombatTracker combatTracker() {
        return combatTracker;
    }

    public RecentMobAttackTracker mobAttackTracker() {
        return mobAttackTracker;
    }

    public RecentVillageThreatTracker villageThreatTracker() {
        return villageThreatTracker;
    }

    public RecentKillCreditTracker killCreditTracker() {
        return killCreditTracker;
    }

    public RecentCooperationTracker cooperationTracker() {
        return cooperationTracker;
    }

    public PlayerActivityTracker activityTracker() {
        return activityTracker;
    }

    /**
     * Loads an existing profile or creates a new one with the stated fallback name.
     */
    public AlignmentProfile profileFor(UUID playerUuid, String fallbackName, long nowMillis) {
        // The fallback name and nowMillis are used only when a new profile is created. An existing
        // profile is returned as is, without a name update; registerPlayer handles renames.
        return profiles.computeIfAbsent(playerUuid, uuid -> new AlignmentProfile(uuid, fallbackName(uuid, fallbackName), nowMillis));
    }

    @Override
    public Optional<AlignmentProfile> profile(UUID playerUuid) {
        return existingProfile(playerUuid);
    }

    /**
     * Returns an existing profile without creating one.
     */
    public Optional<AlignmentProfile> existingProfile(UUID playerUuid) {
        return Optional.ofNullable(profiles.get(playerUuid));
    }

    /**
     * Creates or updates the profile name for a player.
     */
    public AlignmentProfile registerPlayer(UUID playerUuid, String name) {
        // Marks the service dirty even when the name is unchanged.
        AlignmentProfile profile = profileFor(playerUuid, name, System.currentTimeMillis());
        profile.setLastKnownName(fallbackName(playerUuid, name));
        markDirty();
        return profile;
    }

    @Override
    public Optional<AlignmentProfile> profileByName(String name) {
        return findProfileByName(name);
    }

    /**
     * Finds a profile by exact or prefix name match.
     */
    public Optional<AlignmentProfile> findProfileByName(String name) {
        // A query matches names equal to it or starting with it, ignoring case, and the
        // alphabetically lowest match wins. An exact match is a prefix of every other match, so it
        // sorts first; for example, "al" picks "Al" over "Alan", and "alan" over "Alice" when no
        // "Al" exists. An empty query matches every profile.
        String normalized = name.toLowerCase(Locale.ROOT);
        return profiles.values().stream()
                .filter(profile -> profile.lastKnownName().equalsIgnoreCase(normalized)
                        || profile.lastKnownName().toLowerCase(Locale.ROOT).startsWith(normalized))
                .min(Comparator.comparing(AlignmentProfile::lastKnownName, String.CASE_INSENSITIVE_ORDER));
    }

    @Override
    public Collection<AlignmentProfile> profiles() {
        // A copy, so callers cannot change the map through it.
        return List.copyOf(profiles.values());
    }

    public int profileCount() {
        return profiles.size();
    }

    public boolean dirty() {
        return dirty;
    }

    @Override
    public String storageDescription() {
        return storage.description();
    }

    @Override
    public boolean storageHealthy() {
        return storage.healthy();
    }

    public Optional<String> storageIssue() {
        return storage.lastFailureMessage();
    }

    @Override
    public AlignmentResult alignment(AlignmentProfile profile) {
        // Recalculated on every call from the current config; nothing is cached.
        return calculator.calculate(profile, config);
    }

    /**
     * Applies a configured action to a player's profile.
     *
     * <p>This method uses the action's configured score delta; {@link #recordActionWithDelta} takes an
     * explicit delta and performs the same event, activity and cooperation bookkeeping.
     */
    public boolean recordAction(UUID actorUuid, String actorName, AlignmentAction action, UUID targetUuid, String targetName, String worldName, String reason, boolean enforceCooldown) {
        // Offline actors, for whom Bukkit.getPlayer returns null, pass this check; online actors
        // must satisfy isSurvivalLike.
        if (!onlineActorEligible(actorUuid)) {
            return false;
        }
        AlignmentProfile profile = profileFor(actorUuid, actorName, System.currentTimeMillis());
        // Captured before scoring so the event can carry both the old and the new alignment.
        AlignmentResult before = alignment(profile);
        boolean applied = actionScorer.recordAction(actorUuid, actorName, action, targetUuid, targetName, worldName, config.deltaFor(action), reason, config, System.currentTimeMillis(), enforceCooldown);
        if (applied) {
            // If the scorer returns false, no event is fired and no activity or help is recorded.
            emitChangeEvent(profile, before, alignment(profile), action, reason);
            activityTracker.recordActivity(actorUuid, System.currentTimeMillis());
            // A help only counts when there is a target; it is remembered for the configured
            // betrayal window.
            if (isPositiveHelpAction(action) && targetUuid != null) {
                cooperationTracker.recordHelp(actorUuid, targetUuid, System.currentTimeMillis(), config.antiAbuse().betrayalWindowMillis());
            }
        }
        return applied;
    }

    /**
     * Same flow as recordAction, but it scores the caller-supplied delta instead of
     * config.deltaFor(action).
     */
    public boolean recordActionWithDelta(UUID actorUuid, String actorName, AlignmentAction action, UUID targetUuid, String targetName, String worldName, ScoreDelta delta, String reason, boolean enforceCooldown) {
        if (!onlineActorEligible(actorUuid)) {
            return false;
        }
        AlignmentProfile profile = profileFor(actorUuid, actorName, System.currentTimeMillis());
        AlignmentResult before = alignment(profile);
        boolean applied = actionScorer.recordAction(actorUuid, actorName, action, targetUuid, targetName, worldName, delta, reason, config, System.currentTimeMillis(), enforceCooldown);
        if (applied) {
            emitChangeEvent(profile, before, alignment(profile), action, reason);
            activityTracker.recordActivity(actorUuid, System.currentTimeMillis());
            if (isPositiveHelpAction(action) && targetUuid != null) {
                cooperationTracker.recordHelp(actorUuid, targetUuid, System.currentTimeMillis(), config.antiAbuse().betrayalWindowMillis());
            }
        }
        return applied;
    }

    /**
     * Resets one player's scores and history back to a neutral baseline.
     */
    public void resetProfile(UUID playerUuid, String name) {
        // Creates the profile if it is missing, so resetting an unknown player adds a zeroed
        // entry. firstSeenMillis survives the reset.
        AlignmentProfile profile = profileFor(playerUuid, name, System.currentTimeMillis());
        profile.reset(fallbackName(playerUuid, name), System.currentTimeMillis());
        markDirty();
    }

    /**
     * Rebuilds the profile from scratch: reset, synthetic axis scores, one trait, enough evidence,
     * and an audit entry. Unlike recordAction, it fires no AlignmentChangeEvent.
     */
    public AlignmentResult setAlignment(UUID playerUuid, String name, CoreTrait trait, LawChaosAxis lawChaos, GoodEvilAxis goodEvil) {
        long now = System.currentTimeMillis();
        AlignmentProfile profile = profileFor(playerUuid, name, now);
        profile.reset(fallbackName(playerUuid, name), now);
        // Places the axis at least 1 past its threshold. A good threshold of 20 gives max(21, 40)
        // = 40, and a threshold of 0.5 gives max(1.5, 1.0) = 1.5. An evil threshold of -20 gives
        // min(-21, -40) = -40.
        profile.setGoodEvilScore(axisScore(goodEvil, config.thresholds().good(), config.thresholds().evil()));
        profile.setLawfulChaoticScore(axisScore(lawChaos, config.thresholds().lawful(), config.thresholds().chaotic()));
        // Only the chosen trait is set, capped at 100 or the configured maximum, whichever is
        // lower; every other trait stays at zero from the reset.
        applyTraitScore(profile, trait, Math.min(100.0, config.scores().maxTraitScore()));
        // For good 40 and lawful -40 this gives 40 + 40 + 100 = 180, unless
        // establishedScoreRequired is higher.
        profile.setEvidenceScore(Math.max(config.confidence().establishedScoreRequired(), Math.abs(profile.goodEvilScore()) + Math.abs(profile.lawfulChaoticScore()) + 100.0));
        profile.setLastUpdatedMillis(now);
        // The description is computed after the scores are set, so it names the new alignment. The
        // entry has no target, a zero delta and a weight of 0.0.
        profile.addHistory(new AlignmentHistoryEntry(now, "admin-set", "Alignment manually set to " + alignment(profile).displayName(), ScoreDelta.ZERO, null, null, null, 0.0), config.display().historySize());
        markDirty();
        return alignment(profile);
    }

    /**
     * Applies passive score decay to all profiles.
     */
    public void decayAll() {
        // When decay is disabled, no profile changes and the dirty flag stays as it was.
        if (!config.decay().enabled()) {
            return;
        }
        boolean changed = false;
        for (AlignmentProfile profile : profiles.values()) {
            // The non-short-circuit |= keeps decaying every profile even after one change is
            // found.
            changed |= profile.decay(config.decay(), config.scores());
        }
        if (changed) {
            markDirty();
        }
    }

    /**
     * Runtime cleanup tick for gameplay trackers, cooldowns and score caps.
     */
    public void cleanup() {
        // A single timestamp is used for all trackers, so they expire against the same instant.
        // Only some trackers take a window from config.
        long now = System.currentTimeMillis();
        combatTracker.cleanup(now, config.antiAbuse().retaliationWindowMillis());
        mobAttackTracker.cleanup(now, config.tracking().hostileMobMemoryMillis());
        villageThreatTracker.cleanup(now, config.tracking().hostileMobMemoryMillis());
        killCreditTracker.cleanup(now, config.tracking().hostileMobMemoryMillis());
        cooperationTracker.cleanup(now);
        activityTracker.cleanup(now, config.cooperation().activityWindowMillis());
        cooldownTracker.cleanup(now);
        scoreCapTracker.cleanup(now);
    }

    /**
     * Clears only in-memory anti-abuse and cooldown state while preserving persisted
     * {@link AlignmentProfile#recentHistory()} and all score/evidence values.
     */
    public void clearTransientState() {
        // Profiles are untouched, so the dirty flag is left alone.
        combatTracker.clear();
        mobAttackTracker.clear();
        villageThreatTracker.clear();
        killCreditTracker.clear();
        cooperationTracker.clear();
        activityTracker.clear();
        cooldownTracker.clear();
        scoreCapTracker.clear();
    }

    public List<AlignmentLeaderboardEntry> leaderboardByAlignment() {
        // Counts profiles by display name and sorts by count descending, then by name. With three
        // "Steadfast Lawful Good" and three "Cunning True Neutral", the Cunning entry comes first.
        // Alignment is recomputed for every profile on each call.
        Map<String, Integer> counts = new HashMap<>();
        for (AlignmentProfile profile : profiles.values()) {
            counts.merge(alignment(profile).displayName(), 1, Integer::sum);
        }
        List<AlignmentLeaderboardEntry> entries = new ArrayList<>();
        counts.forEach((name, count) -> entries.add(new AlignmentLeaderboardEntry(name, count)));
        entries.sort(Comparator.comparingInt(AlignmentLeaderboardEntry::count).reversed().thenComparing(AlignmentLeaderboardEntry::alignment));
        return entries;
    }

    private void markDirty() {
        dirty = true;
    }

    private void emitChangeEvent(
            AlignmentProfile profile,
            AlignmentResult before,
            AlignmentResult after,
            AlignmentAction action,
            String reason) {
        // Bukkit's callEvent runs the listeners synchronously, so they finish before recordAction
        // returns.
        Bukkit.getPluginManager().callEvent(
                new AlignmentChangeEvent(profile, before, after, action, reason));
    }

    private boolean isPositiveHelpAction(AlignmentAction action) {
        // Only these four actions feed the cooperation tracker.
        return action == AlignmentAction.PROTECTED_PLAYER
                || action == AlignmentAction.SAVED_PLAYER
                || action == AlignmentAction.HEALED_PLAYER
                || action == AlignmentAction.COOPERATION;
    }

    private boolean onlineActorEligible(UUID actorUuid) {
        Player player = Bukkit.getPlayer(actorUuid);
        // A null player means the actor is offline, and offline actors are treated as eligible.
        return player == null || scoringEligibility.isSurvivalLike(player, config);
    }

    private String fallbackName(UUID playerUuid, String fallbackName) {
        // A null or blank name falls back to the UUID string, so profiles created here always get
        // a non-blank name.
        return fallbackName == null || fallbackName.isBlank() ? playerUuid.toString() : fallbackName;
    }

    private double axisScore(GoodEvilAxis axis, double goodThreshold, double evilThreshold) {
        return switch (axis) {
            case GOOD -> Math.max(goodThreshold + 1.0, goodThreshold * 2.0);
            case EVIL -> Math.min(evilThreshold - 1.0, evilThreshold * 2.0);
            case NEUTRAL -> 0.0;
        };
    }

    private double axisScore(LawChaosAxis axis, double lawfulThreshold, double chaoticThreshold) {
        return switch (axis) {
            case LAWFUL -> Math.max(lawfulThreshold + 1.0, lawfulThreshold * 2.0);
            case CHAOTIC -> Math.min(chaoticThreshold - 1.0, chaoticThreshold * 2.0);
            case NEUTRAL -> 0.0;
        };
    }

    private void applyTraitScore(AlignmentProfile profile, CoreTrait trait, double value) {
        switch (trait) {
            case SELECTIVE -> profile.setSelectiveScore(value);
            case CUNNING -> profile.setCunningScore(value);
            case COMPASSIONATE -> profile.setCompassionateScore(value);
            case STEADFAST -> profile.setSteadfastScore(value);
            case RUTHLESS -> profile.setRuthlessScore(value);
            default -> { }
        }
    }

    /**
     * One leaderboard row: a display name and how many loaded profiles currently resolve to it.
     */
    public record AlignmentLeaderboardEntry(String alignment, int count) {
    }
}
