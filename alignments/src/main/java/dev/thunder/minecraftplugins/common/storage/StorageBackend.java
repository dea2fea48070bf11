/*
 * Names the four storage backends, marks which of them are JDBC databases, and maps config text to
 * a backend.
 */
package dev.thunder.minecraftplugins.common.storage;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * Shared persistence backend vocabulary. YAML is file-based; SQLite, MySQL
 * and MariaDB are JDBC databases.
 */
public enum StorageBackend {
    YAML(false),
    SQLITE(true),
    MYSQL(true),
    MARIADB(true);

    private final boolean database;

    StorageBackend(boolean database) {
        this.database = database;
    }

    public boolean database() {
        return database;
    }

    public static StorageBackend parse(String rawValue, StorageBackend fallback, Logger logger, String path) {
        // Input is trimmed, uppercased and hyphens become underscores, so " maria-db " reads as
        // MARIA_DB and selects MARIADB. Null, blank or unknown text logs a warning with the raw
        // value and returns the fallback.
        String normalized = rawValue == null ? "" : rawValue.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        StorageBackend parsed = switch (normalized) {
            case "YML", "YAML" -> YAML;
            case "SQLITE", "SQLITE_DATABASE" -> SQLITE;
            case "MYSQL" -> MYSQL;
            case "MARIA", "MARIA_DB", "MARIADB" -> MARIADB;
            default -> null;
        };
        if (parsed != null) {
            return parsed;
        }
        logger.warning("Invalid " + path + " value '" + rawValue + "'. Using " + fallback + ".");
        return fallback;
    }
}
