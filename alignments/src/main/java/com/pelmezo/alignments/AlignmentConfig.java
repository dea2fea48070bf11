/*
 * Builds one immutable settings object from a Bukkit FileConfiguration, covering display,
 * alignment thresholds, confidence levels, score bounds, decay, combat and village tracking,
 * anti-abuse timers, cooperation, integrations, storage, chat messages and per-action score
 * changes. fromConfig reads each key through a small validator (doubleInRange, intInRange,
 * ticksInRange, secondsToMillis, minutesToMillis, nonBlank and the set readers). A validator that
 * rejects a value logs a warning with the path and substitutes a built-in default, so one bad
 * entry does not abort loading. Two cross-field checks reset related values together: trait score
 * bounds and the confidence ladder. The instance methods then answer world and score-delta
 * questions from the built record.
 */
package com.pelmezo.alignments;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Top-level settings record; its components are the grouped nested records below plus a lookup
 * from each action to the score change it applies.
 */
public record AlignmentConfig(
    boolean enabled,
    DisplaySettings display,
    ThresholdSettings thresholds,
    AxisResolutionSettings axisResolution,
    ConfidenceSettings confidence,
    ScoreBounds scores,
    DecaySettings decay,
    TrackingSettings tracking,
    VillageActionSettings villageActions,
    AntiAbuseSettings antiAbuse,
    CooperationSettings cooperation,
    IntegrationSettings integrations,
    StorageSettings storage,
    MessageSettings messages,
    Map<AlignmentAction, ScoreDelta> actionDeltas) {

    /**
     * Shared outer limit for most numeric score settings: positive values may not exceed it, and
     * negative ones may not go below its negation.
     */
    private static final double MAX_REASONABLE_SCORE = 1_000_000;

    /**
     * Reads every setting in one pass and returns a fully populated record. Time values are
     * converted here, so seconds and minutes in the file become milliseconds in the record, while
     * tick counts stay in ticks. Any reader in this class that rejects a value falls back to the
     * default written beside its key.
     */
    public static AlignmentConfig fromConfig(FileConfiguration config, Logger logger) {
        // Score bounds are parsed into a local first because their cross-check can replace two
        // values at once before the record is assembled.
        ScoreBounds scoreBounds = parseScoreBounds(config, logger);
        return new AlignmentConfig(
            config.getBoolean("enabled", true),
            new DisplaySettings(
                config.getBoolean("display.show-on-join", false),
                config.getBoolean("display.show-chat-prefix", false),
                config.getBoolean("display.allow-view-other", true),
                intInRange(config, logger, "display.history-size", 25, 1, 200)),
            new ThresholdSettings(
                doubleInRange(config, logger, "thresholds.good", 25.0, 0.0, MAX_REASONABLE_SCORE),
                doubleInRange(config, logger, "thresholds.evil", -25.0, -MAX_REASONABLE_SCORE, 0.0),
                doubleInRange(config, logger, "thresholds.lawful", 25.0, 0.0, MAX_REASONABLE_SCORE),
                doubleInRange(config, logger, "thresholds.chaotic", -25.0, -MAX_REASONABLE_SCORE, 0.0)),
            new AxisResolutionSettings(
                config.getBoolean("axis-resolution.established-directional-axes", true),
                doubleInRange(
                    config,
                    logger,
                    "axis-resolution.established-direction-deadband",
                    1.0,
                    0.0,
                    MAX_REASONABLE_SCORE)),
            parseConfidence(config, logger),
            scoreBounds,
            new DecaySettings(
                config.getBoolean("decay.enabled", true),
                minutesToMillis(config, logger, "decay.interval-minutes", 60, 1),
                doubleInRange(config, logger, "decay.axis-decay-toward-neutral", 1.0, 0.0, MAX_REASONABLE_SCORE),
                doubleInRange(config, logger, "decay.trait-decay-per-interval", 0.25, 0.0, MAX_REASONABLE_SCORE),
                doubleInRange(
                    config,
                    logger,
                    "decay.minimum-evidence-before-decay",
                    50.0,
                    0.0,
                    MAX_REASONABLE_SCORE)),
            new TrackingSettings(
                secondsToMillis(config, logger, "tracking.hostile-mob-memory-seconds", 15, 1),
                doubleInRange(config, logger, "tracking.critical-health-threshold", 4.0, 0.0, MAX_REASONABLE_SCORE),
                config.getBoolean("tracking.include-absorption-in-critical-check", true),
                doubleInRange(config, logger, "tracking.minimum-final-damage", 1.0, 0.0, MAX_REASONABLE_SCORE),
                config.getBoolean("tracking.ignore-creative", true),
                config.getBoolean("tracking.ignore-spectator", true),
                config.getBoolean("tracking.ignore-vanished", true),
                config.getBoolean("tracking.include-neutral-mobs", false),
                worldSet(config, "tracking.disabled-worlds"),
                worldSet(config, "tracking.pvp-disabled-worlds"),
                entityTypeSet(config, logger, "tracking.additional-hostile-mobs"),
                entityTypeSet(config, logger, "tracking.neutral-mobs")),
            new VillageActionSettings(
                config.getBoolean("village-actions.enabled", true),
                config.getBoolean("village-actions.track-villager-healing", true),
                config.getBoolean("village-actions.track-villager-damage", true),
                config.getBoolean("village-actions.track-village-block-damage", true),
                config.getBoolean("village-actions.track-village-defense", true),
                config.getBoolean("village-actions.track-raid-victories", true),
                config.getBoolean("village-actions.track-zombie-villager-cures", true),
                config.getBoolean("village-actions.track-village-golem-damage", true),
                doubleInRange(config, logger, "village-actions.radius", 48.0, 1.0, 256.0),
                doubleInRange(config, logger, "village-actions.vertical-limit", 16.0, 1.0, 256.0),
                materialSet(
                    config,
                    logger,
                    "village-actions.protected-blocks",
                    defaultProtectedVillageBlocks())),
            new AntiAbuseSettings(
                doubleInRange(
                    config,
                    logger,
                    "anti-abuse.max-positive-score-gain-per-hour",
                    50.0,
                    0.0,
                    MAX_REASONABLE_SCORE),
                doubleInRange(
                    config,
                    logger,
                    "anti-abuse.max-negative-score-gain-per-hour",
                    50.0,
                    0.0,
                    MAX_REASONABLE_SCORE),
                secondsToMillis(config, logger, "anti-abuse.repeated-actor-target-cooldown-seconds", 300, 0),
                secondsToMillis(config, logger, "anti-abuse.same-mob-credit-cooldown-seconds", 30, 0),
                secondsToMillis(config, logger, "anti-abuse.cleanup-interval-seconds", 60, 1),
                secondsToMillis(config, logger, "anti-abuse.retaliation-window-seconds", 30, 0),
                secondsToMillis(config, logger, "anti-abuse.betrayal-window-seconds", 3_600, 0)),
            new CooperationSettings(
                config.getBoolean("cooperation.enabled", true),
                doubleInRange(config, logger, "cooperation.radius", 8.0, 0.1, 256.0),
                doubleInRange(config, logger, "cooperation.vertical-limit", 4.0, 0.1, 256.0),
                ticksInRange(config, logger, "cooperation.scan-interval-ticks", 100, 20, 1_200),
                secondsToMillis(config, logger, "cooperation.required-nearby-seconds", 180, 1),
                secondsToMillis(config, logger, "cooperation.score-interval-seconds", 300, 1),
                secondsToMillis(config, logger, "cooperation.activity-window-seconds", 120, 1),
                doubleInRange(config, logger, "cooperation.max-score-per-pair-per-hour", 4.0, 0.0, MAX_REASONABLE_SCORE),
                scoreDelta(
                    config,
                    logger,
                    "cooperation.score",
                    defaultDelta(AlignmentAction.COOPERATION))),
            new IntegrationSettings(
                new LifesaverIntegrationSettings(
                    config.getBoolean("integrations.lifesaver.enabled", true),
                    config.getBoolean("integrations.lifesaver.prefer-lifesaver-events", true)),
                new TeamworkIntegrationSettings(
                    config.getBoolean("integrations.teamwork.enabled", true),
                    config.getBoolean("integrations.teamwork.prefer-teamwork-events", true),
                    scoreDelta(
                        config,
                        logger,
                        "integrations.teamwork.score",
                        defaultDelta(AlignmentAction.COOPERATION)))),
            new StorageSettings(
                secondsToMillis(config, logger, "storage.save-interval-seconds", 300, 30),
                DatabaseStorageSettings.fromConfig(
                    config,
                    logger,
                    "storage",
                    "alignments.db",
                    "alignments_",
                    "minecraft_plugins")),
            new MessageSettings(
                nonBlank(config.getString("messages.prefix"), "&8[&dAlignments&8]&r "),
                nonBlank(config.getString("messages.no-permission"), "&cYou do not have permission."),
                nonBlank(config.getString("messages.player-only"), "&cOnly players can use this command."),
                nonBlank(config.getString("messages.unknown-player"), "&cUnknown player."),
                nonBlank(config.getString("messages.reload"), "&aAlignments config reloaded."),
                nonBlank(
                    config.getString("messages.reload-failed"),
                    "&cReload aborted because alignment data could not be saved. Check console."),
                nonBlank(config.getString("messages.alignment-self"), "&eYour alignment: &f{alignment} &7({confidence})"),
                nonBlank(config.getString("messages.alignment-other"), "&e{player}'s alignment: &f{alignment} &7({confidence})"),
                nonBlank(config.getString("messages.history-empty"), "&7No recent alignment history."),
                nonBlank(config.getString("messages.reset"), "&aReset alignment profile for {player}."),
                nonBlank(config.getString("messages.set"), "&aSet alignment profile for {player} to {alignment}."),
                nonBlank(config.getString("messages.save-success"), "&aSaved {profiles} alignment profiles."),
                nonBlank(config.getString("messages.save-failed"), "&cAlignment data could not be saved. Check console."),
                nonBlank(config.getString("messages.backup-success"), "&aCreated alignment backup: &f{file}"),
                nonBlank(config.getString("messages.backup-failed"), "&cAlignment backup could not be created. Check console.")),
            actionDeltas(config, logger));
    }

    /**
     * Compares against the lower-cased names stored by worldSet, so "World_Nether" and
     * "world_nether" match. The argument is lower-cased but not trimmed, and a null name throws
     * NullPointerException from toLowerCase.
     */
    public boolean worldEnabled(String worldName) {
        return !tracking.disabledWorlds().contains(worldName.toLowerCase(Locale.ROOT));
    }

    /**
     * Scoring for player-versus-player needs the world enabled overall and also absent from the
     * separate pvp-disabled list, so listing a world only in disabled-worlds switches off both
     * kinds of scoring.
     */
    public boolean pvpScoringEnabled(String worldName) {
        return worldEnabled(worldName)
            && !tracking.pvpDisabledWorlds().contains(worldName.toLowerCase(Locale.ROOT));
    }

    /**
     * actionDeltas puts an entry for every AlignmentAction constant, so the ZERO fallback matters
     * only when the record is constructed directly with a map missing some actions.
     */
    public ScoreDelta deltaFor(AlignmentAction action) {
        return actionDeltas.getOrDefault(action, ScoreDelta.ZERO);
    }

    /**
     * Axis bounds need no cross-check because their ranges meet at zero: the minimum is capped at
     * 0.0 and the maximum starts at 0.0. Trait bounds can cross, since both are non-negative.
     */
    private static ScoreBounds parseScoreBounds(FileConfiguration config, Logger logger) {
        double minAxis = doubleInRange(config, logger, "scores.min-axis-score", -1000.0, -MAX_REASONABLE_SCORE, 0.0);
        double maxAxis = doubleInRange(config, logger, "scores.max-axis-score", 1000.0, 0.0, MAX_REASONABLE_SCORE);
        double minTrait = doubleInRange(config, logger, "scores.min-trait-score", 0.0, 0.0, MAX_REASONABLE_SCORE);
        double maxTrait = doubleInRange(
            config,
            logger,
            "scores.max-trait-score",
            1000.0,
            1.0,
            MAX_REASONABLE_SCORE);
        // Example: min-trait-score 500 with max-trait-score 200 passes each range check
        // separately, but together they are inverted, so both revert to 0.0 and 1000.0 rather than
        // only one side.
        if (maxTrait < minTrait) {
            logger.warning("Invalid trait score range: scores.max-trait-score ("
                + maxTrait
                + ") must be at least scores.min-trait-score ("
                + minTrait
                + "). Using 0.0-1000.0.");
            minTrait = 0.0;
            maxTrait = 1000.0;
        }
        return new ScoreBounds(minAxis, maxAxis, minTrait, maxTrait);
    }

    /**
     * Reads the three score levels a profile must reach for each confidence stage. The levels must
     * not decrease from developing through established to deeply established.
     */
    private static ConfidenceSettings parseConfidence(
        FileConfiguration config,
        Logger logger) {
        double developing = doubleInRange(
            config,
            logger,
            "confidence.developing-score-required",
            25.0,
            0.0,
            MAX_REASONABLE_SCORE);
        double established = doubleInRange(
            config,
            logger,
            "confidence.established-score-required",
            100.0,
            0.0,
            MAX_REASONABLE_SCORE);
        double deeplyEstablished = doubleInRange(
            config,
            logger,
            "confidence.deeply-established-score-required",
            250.0,
            0.0,
            MAX_REASONABLE_SCORE);
        // Every value is already finite here, so the negated comparisons just detect a decreasing
        // step. Example: developing 120, established 100, deeply 250 fails the first test, and all
        // three revert to 25/100/250, not only the offending one.
        if (!(developing <= established) || !(established <= deeplyEstablished)) {
            logger.warning("Invalid confidence threshold order. Using default confidence thresholds.");
            developing = 25.0;
            established = 100.0;
            deeplyEstablished = 250.0;
        }
        return new ConfidenceSettings(developing, established, deeplyEstablished);
    }

    /**
     * Builds the action-to-delta table keyed by every AlignmentAction constant, reading each from
     * "actions.<key>" with its built-in default as fallback.
     */
    private static Map<AlignmentAction, ScoreDelta> actionDeltas(FileConfiguration config, Logger logger) {
        EnumMap<AlignmentAction, ScoreDelta> deltas = new EnumMap<>(AlignmentAction.class);
        for (AlignmentAction action : AlignmentAction.values()) {
            deltas.put(action, scoreDelta(config, logger, "actions." + action.key(), defaultDelta(action)));
        }
        // Wrapped unmodifiable so callers of actionDeltas() cannot change scoring after load.
        return Collections.unmodifiableMap(deltas);
    }

    /**
     * Reads the seven components of a score change under one path. Each component falls back on
     * its own: a file that sets only "actions.x.good" keeps the default values for the other six.
     * Each component may range from -1,000,000 to 1,000,000.
     */
    private static ScoreDelta scoreDelta(
        FileConfiguration config,
        Logger logger,
        String path,
        ScoreDelta fallback) {
        // The argument order (good, lawful, compassionate, steadfast, selective, cunning,
        // ruthless) is the positional order the ScoreDelta constructor receives here, and
        // defaultDelta relies on the same order.
        return new ScoreDelta(
            doubleInRange(config, logger, path + ".good", fallback.good(), -MAX_REASONABLE_SCORE, MAX_REASONABLE_SCORE),
            doubleInRange(
                config,
                logger,
                path + ".lawful",
                fallback.lawful(),
                -MAX_REASONABLE_SCORE,
                MAX_REASONABLE_SCORE),
            doubleInRange(
                config,
                logger,
                path + ".compassionate",
                fallback.compassionate(),
                -MAX_REASONABLE_SCORE,
                MAX_REASONABLE_SCORE),
            doubleInRange(
                config,
                logger,
                path + ".steadfast",
                fallback.steadfast(),
                -MAX_REASONABLE_SCORE,
                MAX_REASONABLE_SCORE),
            doubleInRange(
                config,
                logger,
                path + ".selective",
                fallback.selective(),
                -MAX_REASONABLE_SCORE,
                MAX_REASONABLE_SCORE),
            doubleInRange(
                config,
                logger,
                path + ".cunning",
                fallback.cunning(),
                -MAX_REASONABLE_SCORE,
                MAX_REASONABLE_SCORE),
            doubleInRange(
                config,
                logger,
                path + ".ruthless",
                fallback.ruthless(),
                -MAX_REASONABLE_SCORE,
                MAX_REASONABLE_SCORE));
    }

    /**
     * Built-in score change for each action, in the same positional order scoreDelta uses.
     * Example: BETRAYAL is good -10, lawful -6, cunning +3 and ruthless +10. This is a switch
     * expression over an enum with no default branch, so a new AlignmentAction constant will not
     * compile until it gets a case here.
     */
    private static ScoreDelta defaultDelta(AlignmentAction action) {
        return switch (action) {
            case PROTECTED_PLAYER -> new ScoreDelta(3.0, 0.0, 2.0, 1.0, 0.0, 0.0, 0.0);
            case SAVED_PLAYER -> new ScoreDelta(6.0, 0.0, 5.0, 2.0, 0.0, 0.0, 0.0);
            case HEALED_PLAYER -> new ScoreDelta(2.0, 0.0, 2.0, 0.0, 0.0, 0.0, 0.0);
            case HEALED_VILLAGER -> new ScoreDelta(1.5, 0.5, 1.5, 0.5, 0.0, 0.0, 0.0);
            case UNPROVOKED_PVP_DAMAGE -> new ScoreDelta(-3.0, -2.0, 0.0, 0.0, 0.0, 1.0, 2.0);
            case UNPROVOKED_PLAYER_KILL -> new ScoreDelta(-8.0, -4.0, 0.0, 0.0, 0.0, 1.0, 6.0);
            case RETALIATORY_PLAYER_KILL -> new ScoreDelta(-2.0, -1.0, 0.0, 0.0, 0.0, 0.0, 1.0);
            case BETRAYAL -> new ScoreDelta(-10.0, -6.0, 0.0, 0.0, 0.0, 3.0, 10.0);
            case COOPERATION -> new ScoreDelta(0.0, 0.0, 0.0, 0.5, 0.2, 0.0, 0.0);
            case VILLAGE_REPAIR -> new ScoreDelta(2.0, 1.0, 1.0, 1.5, 0.0, 0.0, 0.0);
            case VILLAGE_SUPPLY -> new ScoreDelta(1.0, 0.5, 0.5, 1.0, 0.0, 0.0, 0.0);
            case VILLAGE_DAMAGE -> new ScoreDelta(-4.0, -3.0, 0.0, 0.0, 0.0, 1.0, 3.0);
            case VILLAGE_THEFT -> new ScoreDelta(-5.0, -4.0, 0.0, 0.0, 0.0, 2.0, 4.0);
            case ATTACKED_VILLAGER -> new ScoreDelta(-4.0, -3.0, 0.0, 0.0, 0.0, 1.0, 3.0);
            case PROTECTED_VILLAGE -> new ScoreDelta(3.0, 1.0, 1.0, 2.0, 0.0, 0.0, 0.0);
            case VILLAGE_RAID_VICTORY -> new ScoreDelta(12.0, 4.0, 5.0, 8.0, 0.0, 0.0, 0.0);
            case CURED_ZOMBIE_VILLAGER -> new ScoreDelta(8.0, 2.0, 6.0, 2.0, 0.0, 0.0, 0.0);
            case DAMAGED_VILLAGE_GOLEM -> new ScoreDelta(-3.0, -2.0, 0.0, 0.0, 0.0, 0.5, 2.0);
        };
    }

    /**
     * Default set of protected village blocks, used when the config has no list at that path.
     * Names are resolved with Material.matchMaterial, and any name the running server does not
     * recognise is skipped without a warning.
     */
    private static Set<Material> defaultProtectedVillageBlocks() {
        // Set.of throws IllegalArgumentException on duplicate elements, so each name may appear
        // only once in this literal.
        Set<String> materialNames = Set.of(
            "ACACIA_DOOR",
            "ACACIA_LOG",
            "ACACIA_PLANKS",
            "ATTACHED_MELON_STEM",
            "ATTACHED_PUMPKIN_STEM",
            "BARREL",
            "BELL",
            "BIRCH_DOOR",
            "BIRCH_LOG",
            "BIRCH_PLANKS",
            "BLACK_BED",
            "BLAST_FURNACE",
            "BLUE_BED",
            "BREWING_STAND",
            "BROWN_BED",
            "CARROTS",
            "CARTOGRAPHY_TABLE",
            "CAULDRON",
            "COBBLESTONE",
            "COMPOSTER",
            "CYAN_BED",
            "DARK_OAK_DOOR",
            "DARK_OAK_LOG",
            "DARK_OAK_PLANKS",
            "FARMLAND",
            "FLETCHING_TABLE",
            "FURNACE",
            "GRAY_BED",
            "GREEN_BED",
            "GRINDSTONE",
            "HAY_BLOCK",
            "JUNGLE_DOOR",
            "JUNGLE_LOG",
            "JUNGLE_PLANKS",
            "LANTERN",
            "LECTERN",
            "LIGHT_BLUE_BED",
            "LIGHT_GRAY_BED",
            "LOOM",
            "MAGENTA_BED",
            "MELON",
            "MELON_STEM",
            "MOSSY_COBBLESTONE",
            "OAK_DOOR",
            "OAK_LOG",
            "OAK_PLANKS",
            "ORANGE_BED",
            "ORANGE_TERRACOTTA",
            "PINK_BED",
            "POTATOES",
            "PUMPKIN",
            "PUMPKIN_STEM",
            "PURPLE_BED",
            "RED_BED",
            "SANDSTONE",
            "SMITHING_TABLE",
            "SMOKER",
            "SMOOTH_SANDSTONE",
            "SPRUCE_DOOR",
            "SPRUCE_LOG",
            "SPRUCE_PLANKS",
            "STONECUTTER",
            "STONE_BRICKS",
            "TERRACOTTA",
            "TORCH",
            "WATER",
            "WHEAT",
            "WHITE_BED",
            "WHITE_TERRACOTTA",
            "YELLOW_BED",
            "YELLOW_TERRACOTTA");
        Set<Material> materials = new HashSet<>();
        materialNames.forEach(name -> {
            Material material = Material.matchMaterial(name);
            if (material != null) {
                materials.add(material);
            }
        });
        // Returned as an unmodifiable set; materialSet hands this same instance back as its
        // fallback.
        return Collections.unmodifiableSet(materials);
    }

    /**
     * Reads a list of world names, dropping blank entries and storing the rest trimmed and
     * lower-cased so the world checks above can compare without case. A missing path gives an
     * empty set, meaning no worlds are excluded.
     */
    private static Set<String> worldSet(FileConfiguration config, String path) {
        Set<String> worlds = new HashSet<>();
        for (String worldName : config.getStringList(path)) {
            if (!worldName.isBlank()) {
                worlds.add(worldName.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(worlds);
    }

    /**
     * Reads entity type names, accepting forms like "zombie-villager" by trimming, turning hyphens
     * into underscores and upper-casing before looking up the enum constant.
     */
    private static Set<EntityType> entityTypeSet(FileConfiguration config, Logger logger, String path) {
        Set<EntityType> entityTypes = new HashSet<>();
        for (String rawType : config.getStringList(path)) {
            String normalizedType = rawType.trim()
                .replace('-', '_')
                .toUpperCase(Locale.ROOT);
            // Checked after normalization, so whitespace-only entries are skipped silently instead
            // of reaching valueOf.
            if (normalizedType.isBlank()) {
                continue;
            }
            // EntityType.valueOf throws IllegalArgumentException for an unknown name; the entry is
            // logged and skipped so the remaining names still load.
            try {
                entityTypes.add(EntityType.valueOf(normalizedType));
            } catch (IllegalArgumentException exception) {
                logger.warning("Ignoring invalid entity type in " + path + ": " + rawType);
            }
        }
        return Collections.unmodifiableSet(entityTypes);
    }

    /**
     * Reads a material list with the same name normalization as entityTypeSet, but resolves names
     * with Material.matchMaterial, which returns null instead of throwing.
     */
    private static Set<Material> materialSet(
        FileConfiguration config,
        Logger logger,
        String path,
        Set<Material> fallback) {
        // Only a missing or non-list value falls back to the defaults. An explicit empty list
        // yields an empty set, which leaves no blocks protected.
        if (!config.isList(path)) {
            return fallback;
        }
        Set<Material> materials = new HashSet<>();
        for (String rawMaterial : config.getStringList(path)) {
            String normalizedMaterial = rawMaterial.trim()
                .replace('-', '_')
                .toUpperCase(Locale.ROOT);
            if (normalizedMaterial.isBlank()) {
                continue;
            }
            Material material = Material.matchMaterial(normalizedMaterial);
            if (material == null) {
                logger.warning("Ignoring invalid material in " + path + ": " + rawMaterial);
                continue;
            }
            materials.add(material);
        }
        return Collections.unmodifiableSet(materials);
    }

    /**
     * Reads a duration in seconds, which may be fractional, and returns milliseconds rounded to
     * the nearest whole one. Example: 0.5 gives 500 and 300 gives 300000. Accepted values run from
     * minimumSeconds up to 86,400 inclusive; NaN or infinity is also rejected.
     */
    private static long secondsToMillis(
        FileConfiguration config,
        Logger logger,
        String path,
        double fallbackSeconds,
        double minimumSeconds) {
        double seconds = config.getDouble(path, fallbackSeconds);
        if (!Double.isFinite(seconds) || seconds < minimumSeconds || seconds > 86_400) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds
                + ". Using " + fallbackSeconds + ".");
            // On rejection the fallback is converted and returned without being checked against
            // minimumSeconds or the upper limit.
            return Math.round(fallbackSeconds * 1_000.0);
        }
        return Math.round(seconds * 1_000.0);
    }

    /**
     * Same pattern as secondsToMillis, but for minutes with an upper limit of 10,080. Example: the
     * default 60 minutes becomes 3,600,000 ms.
     */
    private static long minutesToMillis(
        FileConfiguration config,
        Logger logger,
        String path,
        double fallbackMinutes,
        double minimumMinutes) {
        double minutes = config.getDouble(path, fallbackMinutes);
        if (!Double.isFinite(minutes) || minutes < minimumMinutes || minutes > 10_080) {
            logger.warning("Invalid minutes value for " + path + ": " + minutes
                + ". Using " + fallbackMinutes + ".");
            // Unlike secondsToMillis, the fallback is assigned and then goes through the same
            // conversion as a valid value.
            minutes = fallbackMinutes;
        }
        return Math.round(minutes * 60_000.0);
    }

    /**
     * Reads an integer and accepts it only within minimum..maximum inclusive. Anything outside
     * that range is logged and replaced by the fallback, not clamped to the nearest limit.
     */
    private static int intInRange(
        FileConfiguration config,
        Logger logger,
        String path,
        int fallback,
        int minimum,
        int maximum) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value
                + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Long counterpart of intInRange, used for tick counts; the value is returned unconverted.
     */
    private static long ticksInRange(
        FileConfiguration config,
        Logger logger,
        String path,
        long fallback,
        long minimum,
        long maximum) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid tick value for " + path + ": " + value
                + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Core numeric validator used by most settings. It rejects NaN and infinities as well as
     * values outside the inclusive minimum..maximum range. Example: thresholds.evil set to 5
     * exceeds its 0.0 maximum, so -25.0 is used and a warning names the path.
     */
    private static double doubleInRange(
        FileConfiguration config,
        Logger logger,
        String path,
        double fallback,
        double minimum,
        double maximum) {
        double value = config.getDouble(path, fallback);
        // Double.isFinite is tested first because NaN compares false against both limits and would
        // otherwise pass the range test.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value
                + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Treats a missing key (null) and whitespace-only text alike, so an emptied message in the
     * file reverts to its default instead of sending blank chat.
     */
    private static String nonBlank(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value;
    }

    /**
     * Display options; historySize is limited to 1..200 by fromConfig and defaults to 25.
     */
    public record DisplaySettings(
        boolean showOnJoin,
        boolean showChatPrefix,
        boolean allowViewOther,
        int historySize) {
    }

    /**
     * Score boundaries for the named alignments. fromConfig keeps good and lawful in 0..1,000,000
     * and evil and chaotic in -1,000,000..0, so each pair sits on opposite sides of zero.
     */
    public record ThresholdSettings(double good, double evil, double lawful, double chaotic) {
    }

    /**
     * The deadband defaults to 1.0 and is never negative.
     */
    public record AxisResolutionSettings(
        boolean establishedDirectionalAxes,
        double establishedDirectionDeadband) {
    }

    /**
     * Score levels for the three confidence stages; parseConfidence guarantees they never decrease
     * from the first field to the last.
     */
    public record ConfidenceSettings(
        double developingScoreRequired,
        double establishedScoreRequired,
        double deeplyEstablishedScoreRequired) {
    }

    /**
     * Clamping limits for scores: minAxisScore is at most 0 and maxAxisScore at least 0, and
     * parseScoreBounds guarantees minTraitScore is not above maxTraitScore.
     */
    public record ScoreBounds(
        double minAxisScore,
        double maxAxisScore,
        double minTraitScore,
        double maxTraitScore) {
    }

    /**
     * intervalMillis comes from minutes in the file, at least one minute and at most one week's
     * worth of minutes; the three amounts are non-negative.
     */
    public record DecaySettings(
        boolean enabled,
        long intervalMillis,
        double axisDecayTowardNeutral,
        double traitDecayPerInterval,
        double minimumEvidenceBeforeDecay) {
    }

    /**
     * Tracking rules for combat and mob events. The two world sets hold lower-cased names, and the
     * two entity sets hold only names that resolved to EntityType constants.
     */
    public record TrackingSettings(
        long hostileMobMemoryMillis,
        double criticalHealthThreshold,
        boolean includeAbsorptionInCriticalCheck,
        double minimumFinalDamage,
        boolean ignoreCreative,
        boolean ignoreSpectator,
        boolean ignoreVanished,
        boolean includeNeutralMobs,
        Set<String> disabledWorlds,
        Set<String> pvpDisabledWorlds,
        Set<EntityType> additionalHostileMobs,
        Set<EntityType> neutralMobs) {
    }

    /**
     * Village tracking switches plus the search area, with radius and vertical limit each within
     * 1..256, and the resolved protected blocks.
     */
    public record VillageActionSettings(
        boolean enabled,
        boolean trackVillagerHealing,
        boolean trackVillagerDamage,
        boolean trackVillageBlockDamage,
        boolean trackVillageDefense,
        boolean trackRaidVictories,
        boolean trackZombieVillagerCures,
        boolean trackVillageGolemDamage,
        double radius,
        double verticalLimit,
        Set<Material> protectedBlocks) {
    }

    /**
     * Hourly gain caps are non-negative doubles, and all timing fields are milliseconds. The
     * cleanup interval must be at least one second, while the other timers may be zero.
     */
    public record AntiAbuseSettings(
        double maxPositiveScoreGainPerHour,
        double maxNegativeScoreGainPerHour,
        long repeatedActorTargetCooldownMillis,
        long sameMobCreditCooldownMillis,
        long cleanupIntervalMillis,
        long retaliationWindowMillis,
        long betrayalWindowMillis) {
    }

    /**
     * Cooperation settings. The scan interval stays in ticks (20..1200), while the other timing
     * fields are milliseconds. score is read from "cooperation.score" and falls back to the
     * COOPERATION action's default delta.
     */
    public record CooperationSettings(
        boolean enabled,
        double radius,
        double verticalLimit,
        long scanIntervalTicks,
        long requiredNearbyMillis,
        long scoreIntervalMillis,
        long activityWindowMillis,
        double maxScorePerPairPerHour,
        ScoreDelta score) {

        /**
         * Example: the default radius 8.0 gives 64.0, which can be compared with a squared
         * distance without taking a square root.
         */
        public double radiusSquared() {
            return radius * radius;
        }
    }

    /**
     * Groups the per-integration settings; each flag defaults to true in fromConfig.
     */
    public record IntegrationSettings(
        LifesaverIntegrationSettings lifesaver,
        TeamworkIntegrationSettings teamwork) {
    }

    public record LifesaverIntegrationSettings(
        boolean enabled,
        boolean preferLifesaverEvents) {
    }

    /**
     * The teamwork score is read from its own path and has the same defaults as cooperation's, so
     * the two can be tuned separately.
     */
    public record TeamworkIntegrationSettings(
        boolean enabled,
        boolean preferTeamworkEvents,
        ScoreDelta score) {
    }

    /**
     * The save interval is at least 30 seconds; database settings are built by
     * DatabaseStorageSettings.fromConfig from the "storage" section.
     */
    public record StorageSettings(long saveIntervalMillis, DatabaseStorageSettings database) {
    }

    /**
     * Chat texts, each guaranteed non-blank by nonBlank. Several defaults contain brace
     * placeholders such as {player}, {alignment}, {confidence}, {profiles} and {file}.
     */
    public record MessageSettings(
        String prefix,
        String noPermission,
        String playerOnly,
        String unknownPlayer,
        String reload,
        String reloadFailed,
        String alignmentSelf,
        String alignmentOther,
        String historyEmpty,
        String reset,
        String set,
        String saveSuccess,
        String saveFailed,
        String backupSuccess,
        String backupFailed) {
    }
}
