/*
 * Persists per-player alignment profiles in one of two places: a single data.yml file, or SQL rows
 * when the storage settings name a database type. Each SQL row is keyed by player UUID and holds
 * one profile serialized as a small YAML document. The public load, save and description calls
 * pick a path from the settings type. Both paths share loadProfile and saveProfile, so the field
 * layout is the same in every place it is written. Failures are tracked in two shared fields:
 * storageUnavailable, which is set only when a database load fails and blocks database saves, and
 * lastFailureMessage, which healthy() reports and the main success paths clear.
 */
package com.pelmezo.alignments;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class AlignmentStorage {
    /**
     * Written as the top-level data-version key of every document built by profilesYaml, that is
     * data.yml and backups, but not database rows.
     */
    private static final int DATA_VERSION = 1;

    private final File dataFolder;
    private final File dataFile;
    private final Logger logger;
    private final DatabaseStorageSettings storageSettings;
    /**
     * Set only when loading from the database throws SQLException. While it is true,
     * saveDatabaseProfiles refuses to write, so a profile map from a failed load is not written
     * back. It is reset by clearStorageFailure.
     */
    private boolean storageUnavailable;
    /**
     * Message of the most recent failure, or null. healthy() is false while it is set even if
     * storage itself stayed available, for example after a failed backup write.
     */
    private String lastFailureMessage;

    public AlignmentStorage(File dataFolder, Logger logger) {
        this(dataFolder, logger, DatabaseStorageSettings.yaml());
    }

    public AlignmentStorage(File dataFolder, Logger logger, DatabaseStorageSettings storageSettings) {
        this.dataFolder = dataFolder;
        this.dataFile = new File(dataFolder, "data.yml");
        this.logger = logger;
        this.storageSettings = storageSettings;
    }

    /**
     * historySize is passed through to each profile's replaceHistory call. A YAML read or parse
     * failure and a database SQLException both return an empty map instead of throwing.
     */
    public Map<UUID, AlignmentProfile> load(int historySize) {
        if (storageSettings.type().database()) {
            return loadDatabaseProfiles(historySize);
        }
        return loadYamlProfiles(historySize);
    }

    /**
     * Returns true only when the write completed. The YAML path writes every profile into one
     * file; the database path writes one row per profile.
     */
    public boolean save(Map<UUID, AlignmentProfile> profiles) {
        if (storageSettings.type().database()) {
            return saveDatabaseProfiles(profiles);
        }
        return saveYamlProfiles(profiles);
    }

    /**
     * Always writes YAML, whatever the storage type, to backups/profiles-<millis>.yml. Two backups
     * in the same millisecond share a name, and the later replaces the earlier.
     */
    public Optional<File> backup(Map<UUID, AlignmentProfile> profiles) {
        File backupFolder = new File(dataFolder, "backups");
        if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
            logger.warning("Could not create Alignments backup folder: " + backupFolder);
            return Optional.empty();
        }

        File backupFile = new File(backupFolder, "profiles-" + System.currentTimeMillis() + ".yml");
        YamlConfiguration yaml = profilesYaml(profiles);
        if (saveYamlFile(yaml, backupFile, "backup")) {
            return Optional.of(backupFile);
        }
        return Optional.empty();
    }

    /**
     * For a database, the text is the settings' own description plus the profiles table name; for
     * YAML it is the absolute data.yml path.
     */
    public String description() {
        if (storageSettings.type().database()) {
            return storageSettings.description(dataFolder) + " (table " + storageSettings.tableName("profiles") + ")";
        }
        return "YAML:" + dataFile.getAbsolutePath();
    }

    public boolean healthy() {
        return !storageUnavailable && lastFailureMessage == null;
    }

    public Optional<String> lastFailureMessage() {
        return Optional.ofNullable(lastFailureMessage);
    }

    /**
     * A missing data.yml is treated as a first start: it clears failures and yields no profiles. A
     * file that cannot be parsed is copied aside before an empty map is returned, so the next
     * save, which rewrites data.yml, does not destroy the only copy.
     */
    private Map<UUID, AlignmentProfile> loadYamlProfiles(int historySize) {
        Map<UUID, AlignmentProfile> profiles = new HashMap<>();
        if (!dataFile.isFile()) {
            clearStorageFailure();
            return profiles;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(dataFile);
        } catch (IOException | InvalidConfigurationException exception) {
            backupCorruptedData();
            recordStorageFailure("YAML data could not be loaded; corrupt data was backed up.");
            logger.log(Level.WARNING, "Could not load Alignments data.yml. A backup was created and fresh data will be used.", exception);
            return profiles;
        }

        // A parseable file without a profiles section returns an empty map and leaves the failure
        // state as it was.
        var profileSection = yaml.getConfigurationSection("profiles");
        if (profileSection == null) {
            return profiles;
        }

        // Each key under profiles must be a UUID. A bad key is logged and skipped, and a key whose
        // value is not a section is dropped silently, so one broken entry does not lose the rest.
        for (String uuidText : profileSection.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidText);
                var section = profileSection.getConfigurationSection(uuidText);
                if (section != null) {
                    profiles.put(uuid, loadProfile(uuid, section, historySize));
                }
            } catch (IllegalArgumentException exception) {
                logger.warning("Ignoring invalid Alignments profile UUID in data.yml: " + uuidText);
            }
        }
        clearStorageFailure();
        return profiles;
    }

    private boolean saveYamlProfiles(Map<UUID, AlignmentProfile> profiles) {
        File parent = dataFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            logger.warning("Could not create Alignments data folder: " + parent);
            recordStorageFailure("YAML data folder could not be created.");
            return false;
        }
        return saveYamlFile(profilesYaml(profiles), dataFile, "data.yml");
    }

    /**
     * Reads rows keyed by UUID text, each with a YAML payload whose profile section has the same
     * layout as one entry of data.yml. A bad key or payload skips only that row. An SQLException
     * marks storage unavailable and leaves the map empty.
     */
    private Map<UUID, AlignmentProfile> loadDatabaseProfiles(int historySize) {
        Map<UUID, AlignmentProfile> profiles = new HashMap<>();
        try {
            // A fresh SqlKeyValueStore for the profiles name is built for each load and each save.
            for (Map.Entry<String, String> row : sqlStore().loadAll().entrySet()) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(row.getKey());
                } catch (IllegalArgumentException exception) {
                    logger.warning("Ignoring invalid Alignments database profile UUID: " + row.getKey());
                    continue;
                }

                YamlConfiguration yaml = new YamlConfiguration();
                try {
                    yaml.loadFromString(row.getValue());
                } catch (InvalidConfigurationException exception) {
                    logger.log(Level.WARNING, "Ignoring invalid Alignments database profile payload for " + uuid + ".", exception);
                    continue;
                }
                var section = yaml.getConfigurationSection("profile");
                if (section != null) {
                    profiles.put(uuid, loadProfile(uuid, section, historySize));
                }
            }
            clearStorageFailure();
        } catch (SQLException exception) {
            storageUnavailable = true;
            recordStorageFailure("Database load failed; saves are disabled until reload.");
            logger.log(Level.SEVERE, "Could not load Alignments database storage. Saves are disabled until reload.", exception);
        }
        return profiles;
    }

    private boolean saveDatabaseProfiles(Map<UUID, AlignmentProfile> profiles) {
        // Returns false without recording a new message, so the load failure message stays
        // visible.
        if (storageUnavailable) {
            logger.warning("Skipping Alignments database save because storage failed during load.");
            return false;
        }

        // Row keys come from each profile's own playerUuid, not from the map key, which matches
        // how loadDatabaseProfiles reads them back. LinkedHashMap keeps the rows in the order of
        // the source map's iteration.
        Map<String, String> rows = new LinkedHashMap<>();
        for (AlignmentProfile profile : profiles.values()) {
            YamlConfiguration yaml = new YamlConfiguration();
            saveProfile(yaml, "profile", profile);
            rows.put(profile.playerUuid().toString(), yaml.saveToString());
        }

        try {
            sqlStore().saveAll(rows);
            clearStorageFailure();
            return true;
        } catch (SQLException exception) {
            // A save failure, unlike a load failure, leaves storageUnavailable alone, so the next
            // save tries again.
            recordStorageFailure("Database save failed; changes will be retried.");
            logger.log(Level.SEVERE, "Could not save Alignments database storage.", exception);
            return false;
        }
    }

    /**
     * Missing fields fall back to defaults: the name becomes the UUID text, both timestamps become
     * the current time and every score becomes 0.0. A sparse entry therefore still loads.
     */
    private AlignmentProfile loadProfile(UUID uuid, ConfigurationSection section, int historySize) {
        long now = System.currentTimeMillis();
        AlignmentProfile profile = new AlignmentProfile(
                uuid,
                section.getString("last-known-name", uuid.toString()),
                section.getLong("first-seen-millis", now),
                section.getLong("last-updated-millis", now)
        );

        profile.setGoodEvilScore(section.getDouble("good-evil-score", 0.0));
        profile.setLawfulChaoticScore(section.getDouble("lawful-chaotic-score", 0.0));
        profile.setCompassionateScore(section.getDouble("compassionate-score", 0.0));
        profile.setSteadfastScore(section.getDouble("steadfast-score", 0.0));
        profile.setSelectiveScore(section.getDouble("selective-score", 0.0));
        profile.setCunningScore(section.getDouble("cunning-score", 0.0));
        profile.setRuthlessScore(section.getDouble("ruthless-score", 0.0));
        profile.setEvidenceScore(section.getDouble("evidence-score", 0.0));
        profile.replaceHistory(loadHistory(section.getConfigurationSection("history")), historySize);
        return profile;
    }

    /**
     * Keys are parsed as integers and sorted by number, not as strings. Keys 0, 2 and 10 come back
     * in that order, while string order would put 10 before 2. Non-numeric keys are skipped, and a
     * missing section gives an empty list.
     */
    private List<AlignmentHistoryEntry> loadHistory(ConfigurationSection historySection) {
        Map<Integer, AlignmentHistoryEntry> history = new HashMap<>();
        if (historySection == null) {
            return List.of();
        }

        for (String key : historySection.getKeys(false)) {
            try {
                int index = Integer.parseInt(key);
                var entrySection = historySection.getConfigurationSection(key);
                if (entrySection != null) {
                    history.put(index, loadHistoryEntry(entrySection));
                }
            } catch (NumberFormatException exception) {
                logger.warning("Ignoring invalid Alignments history index: " + key);
            }
        }

        return history.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .toList();
    }

    /**
     * A blank, absent or malformed target-uuid gives a null target instead of failing the whole
     * entry. Other missing fields take fixed defaults, such as timestamp 0 and action-key unknown.
     */
    private AlignmentHistoryEntry loadHistoryEntry(ConfigurationSection section) {
        String targetUuidText = section.getString("target-uuid");
        UUID targetUuid = null;
        if (targetUuidText != null && !targetUuidText.isBlank()) {
            try {
                targetUuid = UUID.fromString(targetUuidText);
            } catch (IllegalArgumentException exception) {
                logger.warning("Ignoring invalid Alignments target UUID in history: " + targetUuidText);
            }
        }

        return new AlignmentHistoryEntry(
                section.getLong("timestamp-millis", 0L),
                section.getString("action-key", "unknown"),
                section.getString("description", "Unknown action"),
                new ScoreDelta(
                        section.getDouble("delta.good", 0.0),
                        section.getDouble("delta.lawful", 0.0),
                        section.getDouble("delta.compassionate", 0.0),
                        section.getDouble("delta.steadfast", 0.0),
                        section.getDouble("delta.selective", 0.0),
                        section.getDouble("delta.cunning", 0.0),
                        section.getDouble("delta.ruthless", 0.0)
                ),
                targetUuid,
                section.getString("target-name"),
                section.getString("world-name"),
                section.getDouble("weight", 0.0)
        );
    }

    /**
     * Writes exactly the keys that loadProfile reads, under the given prefix. History entries go
     * under history.0, history.1 and so on in recentHistory order, and loadHistory restores that
     * order by numeric sort.
     */
    private void saveProfile(YamlConfiguration yaml, String path, AlignmentProfile profile) {
        yaml.set(path + ".last-known-name", profile.lastKnownName());
        yaml.set(path + ".first-seen-millis", profile.firstSeenMillis());
        yaml.set(path + ".last-updated-millis", profile.lastUpdatedMillis());
        yaml.set(path + ".good-evil-score", profile.goodEvilScore());
        yaml.set(path + ".lawful-chaotic-score", profile.lawfulChaoticScore());
        yaml.set(path + ".compassionate-score", profile.compassionateScore());
        yaml.set(path + ".steadfast-score", profile.steadfastScore());
        yaml.set(path + ".selective-score", profile.selectiveScore());
        yaml.set(path + ".cunning-score", profile.cunningScore());
        yaml.set(path + ".ruthless-score", profile.ruthlessScore());
        yaml.set(path + ".evidence-score", profile.evidenceScore());

        int index = 0;
        for (AlignmentHistoryEntry entry : profile.recentHistory()) {
            saveHistoryEntry(yaml, path + ".history." + index, entry);
            index++;
        }
    }

    private void saveHistoryEntry(YamlConfiguration yaml, String path, AlignmentHistoryEntry entry) {
        yaml.set(path + ".timestamp-millis", entry.timestampMillis());
        yaml.set(path + ".action-key", entry.actionKey());
        yaml.set(path + ".description", entry.humanReadableDescription());
        yaml.set(path + ".delta.good", entry.delta().good());
        yaml.set(path + ".delta.lawful", entry.delta().lawful());
        yaml.set(path + ".delta.compassionate", entry.delta().compassionate());
        yaml.set(path + ".delta.steadfast", entry.delta().steadfast());
        yaml.set(path + ".delta.selective", entry.delta().selective());
        yaml.set(path + ".delta.cunning", entry.delta().cunning());
        yaml.set(path + ".delta.ruthless", entry.delta().ruthless());
        // A null target is set as null, which removes the key in Bukkit configuration, and
        // loadHistoryEntry turns the absent key back into a null target.
        yaml.set(path + ".target-uuid", entry.targetUuid() == null ? null : entry.targetUuid().toString());
        yaml.set(path + ".target-name", entry.targetName());
        yaml.set(path + ".world-name", entry.worldName());
        yaml.set(path + ".weight", entry.weight());
    }

    /**
     * Builds the full data.yml layout: data-version plus one profiles.<uuid> section per profile.
     */
    private YamlConfiguration profilesYaml(Map<UUID, AlignmentProfile> profiles) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", DATA_VERSION);
        for (AlignmentProfile profile : profiles.values()) {
            saveProfile(yaml, "profiles." + profile.playerUuid(), profile);
        }
        return yaml;
    }

    /**
     * Returns true only after the temporary file has been moved over targetFile.
     */
    private boolean saveYamlFile(YamlConfiguration yaml, File targetFile, String label) {
        File parent = targetFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            logger.warning("Could not create Alignments " + label + " folder: " + parent);
            recordStorageFailure("YAML " + label + " folder could not be created.");
            return false;
        }

        // Write to a temporary file first, then move it over the target so a failed write never truncates it.
        File tempFile = new File(parent, targetFile.getName() + ".tmp");
        try {
            yaml.save(tempFile);
            try {
                // An atomic replace is tried first. File systems that cannot do it fall back to a
                // plain replacing move.
                Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Only a successful data.yml write clears the failure state, so a successful backup
            // does not hide an earlier data save failure.
            if (targetFile.equals(dataFile)) {
                clearStorageFailure();
            }
            return true;
        } catch (IOException exception) {
            recordStorageFailure("YAML " + label + " could not be saved.");
            logger.log(Level.WARNING, "Could not save Alignments " + label + ".", exception);
            return false;
        } finally {
            // After a successful move the temp file no longer exists. This removes a leftover one
            // after a failed save or move, and a failed delete is logged only at FINE.
            if (tempFile.isFile()) {
                try {
                    Files.delete(tempFile.toPath());
                } catch (IOException exception) {
                    logger.log(Level.FINE, "Could not delete temporary Alignments data file.", exception);
                }
            }
        }
    }

    private void backupCorruptedData() {
        if (!dataFile.isFile()) {
            return;
        }

        // The copy is placed beside data.yml and named with the current millis. The broken
        // original stays in place until the next save overwrites it.
        File backupFile = new File(dataFile.getParentFile(), "data-corrupt-" + System.currentTimeMillis() + ".yml");
        try {
            Files.copy(dataFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not back up corrupted Alignments data.yml.", exception);
        }
    }

    private void clearStorageFailure() {
        storageUnavailable = false;
        lastFailureMessage = null;
    }

    /**
     * Only the message is set here; storageUnavailable is raised directly by the database load
     * path.
     */
    private void recordStorageFailure(String message) {
        lastFailureMessage = message;
    }

    private SqlKeyValueStore sqlStore() {
        return new SqlKeyValueStore(storageSettings, dataFolder, logger, "profiles");
    }
}
