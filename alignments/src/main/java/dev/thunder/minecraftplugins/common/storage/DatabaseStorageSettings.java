/*
 * Turns a storage section of a plugin config into immutable JDBC settings and opens connections
 * from them. fromConfig checks the backend name, table prefix and SQLite file name, falling back
 * to the given defaults with a logged warning, and logs TLS warnings for the chosen remote URL.
 * The nested records split a URL's query string into decoded pairs; that one parse drives the TLS
 * checks, the stripping of credential parameters, the connection properties and the redacted
 * display text.
 */
package dev.thunder.minecraftplugins.common.storage;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * JDBC settings shared by lightweight plugin persistence repositories. SQLite
 * uses a file inside the plugin data folder; remote JDBC URLs are MySQL/MariaDB.
 */
public record DatabaseStorageSettings(
        StorageBackend type,
        String sqliteFile,
        String tablePrefix,
        String mysqlJdbcUrl,
        String mysqlUsername,
        String mysqlPassword,
        String mariadbJdbcUrl,
        String mariadbUsername,
        String mariadbPassword
) {
    private static final String DEFAULT_SQLITE_FILE = "data.db";
    /**
     * Letters, digits and underscores only, at most 48 characters; a blank configured value never
     * reaches this check because nonBlank swaps in the default first.
     */
    private static final String TABLE_PREFIX_PATTERN = "[A-Za-z0-9_]{0,48}";

    public static DatabaseStorageSettings yaml() {
        return new DatabaseStorageSettings(
                StorageBackend.YAML,
                DEFAULT_SQLITE_FILE,
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        );
    }

    public static DatabaseStorageSettings fromConfig(
            FileConfiguration config,
            Logger logger,
            String path,
            String defaultSqliteFile,
            String defaultTablePrefix,
            String defaultMysqlDatabaseName
    ) {
        // Each key sits under path; with path "storage" the backend comes from storage.type, and
        // an unknown value logs a warning and yields YAML.
        StorageBackend type = StorageBackend.parse(config.getString(path + ".type", "yaml"), StorageBackend.YAML, logger, path + ".type");
        String tablePrefix = safeTablePrefix(config.getString(path + ".table-prefix", defaultTablePrefix), defaultTablePrefix, logger, path + ".table-prefix");
        String sqliteFile = safeSqliteFileName(config.getString(path + ".sqlite-file", defaultSqliteFile), defaultSqliteFile, logger, path + ".sqlite-file");
        // A missing or blank URL becomes a localhost default named after defaultMysqlDatabaseName,
        // and both defaults request hostname-verified TLS, so they pass the sslMode checks in
        // warnIfInsecureUrl.
        String mysqlJdbcUrl = nonBlank(
                config.getString(path + ".mysql.jdbc-url"),
                "jdbc:mysql://localhost:3306/" + defaultMysqlDatabaseName + "?sslMode=VERIFY_IDENTITY&allowPublicKeyRetrieval=false"
        );
        String mariadbJdbcUrl = nonBlank(
                config.getString(path + ".mariadb.jdbc-url"),
                "jdbc:mariadb://localhost:3306/" + defaultMysqlDatabaseName + "?sslMode=verify-full"
        );
        DatabaseStorageSettings settings = new DatabaseStorageSettings(
                type,
                sqliteFile,
                tablePrefix,
                mysqlJdbcUrl,
                config.getString(path + ".mysql.username", ""),
                config.getString(path + ".mysql.password", ""),
                mariadbJdbcUrl,
                config.getString(path + ".mariadb.username", ""),
                config.getString(path + ".mariadb.password", "")
        );
        // Only the URL of the selected backend is checked, so a YAML or SQLite setup logs nothing
        // about its unused remote URLs.
        settings.warnIfInsecureRemoteUrl(logger);
        return settings;
    }

    public DatabaseStorageSettings withType(StorageBackend newType) {
        return new DatabaseStorageSettings(newType, sqliteFile, tablePrefix, mysqlJdbcUrl, mysqlUsername, mysqlPassword, mariadbJdbcUrl, mariadbUsername, mariadbPassword);
    }

    public Connection openConnection(File dataFolder) throws SQLException {
        Connection connection = switch (type) {
            case SQLITE -> DriverManager.getConnection("jdbc:sqlite:" + sqliteFile(dataFolder).getAbsolutePath());
            case MYSQL -> openRemoteConnection(mysqlJdbcUrl, mysqlUsername, mysqlPassword);
            case MARIADB -> openRemoteConnection(mariadbJdbcUrl, mariadbUsername, mariadbPassword);
            case YAML -> throw new SQLException("YAML storage does not provide a JDBC connection.");
        };
        if (type == StorageBackend.SQLITE) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
                statement.execute("PRAGMA foreign_keys=ON");
            } catch (SQLException exception) {
                connection.close();
                throw exception;
            }
        }
        return connection;
    }

    /**
     * Resolves the configured name against the canonical data folder, creating that folder and the
     * file's parent directories as needed. The candidate is canonicalized before the prefix check,
     * so a name that resolves outside the folder raises SQLException, and I/O failures are wrapped
     * as SQLException too.
     */
    public File sqliteFile(File dataFolder) throws SQLException {
        try {
            File root = dataFolder.getCanonicalFile();
            if (!root.isDirectory()) {
                Files.createDirectories(root.toPath());
            }
            File candidate = new File(root, sqliteFile).getCanonicalFile();
            if (!candidate.toPath().startsWith(root.toPath())) {
                throw new SQLException("SQLite database path escapes the plugin data folder.");
            }
            File parent = candidate.getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            return candidate;
        } catch (IOException exception) {
            throw new SQLException("Unable to resolve SQLite database path.", exception);
        }
    }

    /**
     * Replaces each character outside letters, digits and underscore with an underscore and
     * prepends the validated prefix; with prefix "al_", "player-data" becomes "al_player_data".
     * SqlKeyValueStore concatenates the result into SQL text.
     */
    public String tableName(String baseName) {
        String normalizedBase = baseName.replaceAll("[^A-Za-z0-9_]", "_");
        return this.tablePrefix + normalizedBase;
    }

    /**
     * Text for logs: SQLite shows the absolute file path, or the configured name if resolving it
     * fails, and remote backends show the URL with credential values redacted. Resolving the
     * SQLite path can create directories as a side effect.
     */
    public String description(File dataFolder) {
        return switch (type) {
            case YAML -> "YAML";
            case SQLITE -> {
                try {
                    yield "SQLite:" + sqliteFile(dataFolder).getAbsolutePath();
                } catch (SQLException exception) {
                    yield "SQLite:" + sqliteFile;
                }
            }
            case MYSQL -> redactJdbcUrl(mysqlJdbcUrl);
            case MARIADB -> redactJdbcUrl(mariadbJdbcUrl);
        };
    }

    public String payloadColumnType() {
        return type == StorageBackend.SQLITE ? "TEXT" : "MEDIUMTEXT";
    }

    public boolean mysqlLike() {
        return type == StorageBackend.MYSQL || type == StorageBackend.MARIADB;
    }

    private void warnIfInsecureRemoteUrl(Logger logger) {
        if (type == StorageBackend.MYSQL) {
            warnIfInsecureUrl(mysqlJdbcUrl, logger, "MySQL");
        } else if (type == StorageBackend.MARIADB) {
            warnIfInsecureUrl(mariadbJdbcUrl, logger, "MariaDB");
        }
    }

    /**
     * Credential query parameters are stripped from the URL and passed instead as connection
     * properties, together with the explicit username and password.
     */
    public static Connection openRemoteConnection(String jdbcUrl, String username, String password) throws SQLException {
        return DriverManager.getConnection(sanitizeJdbcUrlForConnection(jdbcUrl), credentials(jdbcUrl, username, password));
    }

    /**
     * Values are trimmed, lowercased and hyphens turned into underscores before comparison, so
     * sslMode=Verify-Full reads as verify_full. The checks are independent and one URL can log
     * several warnings; sslMode=disabled logs both the TLS-disabled and the missing host
     * verification warning.
     */
    public static void warnIfInsecureUrl(String jdbcUrl, Logger logger, String label) {
        JdbcParameters parameters = JdbcParameters.parse(jdbcUrl);
        String sslMode = normalizedParameter(parameters.first("sslMode"));
        String useSsl = normalizedParameter(parameters.first("useSSL"));
        if ("false".equals(useSsl)
                || "disabled".equals(sslMode)
                || "disable".equals(sslMode)
                || "off".equals(sslMode)) {
            logger.warning("Insecure " + label + " JDBC URL: TLS is disabled. Use certificate verification for production storage.");
        }
        if (sslMode.isBlank()) {
            logger.warning(label + " JDBC URL does not set sslMode. Use VERIFY_IDENTITY/verify-full for production storage.");
        } else if (!usesHostnameVerifiedTls(sslMode)) {
            logger.warning(label + " JDBC URL does not verify certificate host identity. Use VERIFY_IDENTITY/verify-full for production storage.");
        }
        if ("true".equals(normalizedParameter(parameters.first("allowPublicKeyRetrieval")))) {
            logger.warning("Insecure " + label + " JDBC URL: allowPublicKeyRetrieval=true can expose credentials to impersonated servers.");
        }
        if ("true".equals(normalizedParameter(parameters.first("trustServerCertificate")))) {
            logger.warning("Insecure " + label + " JDBC URL: trustServerCertificate=true disables meaningful certificate validation.");
        }
        if ("false".equals(normalizedParameter(parameters.first("verifyServerCertificate")))) {
            logger.warning("Insecure " + label + " JDBC URL: verifyServerCertificate=false disables certificate validation.");
        }
        if (parameters.containsCredentialParameter()) {
            logger.warning(label + " JDBC URL contains credential-like query parameters. Use username/password config fields instead.");
        }
    }

    /**
     * Rebuilds the URL from its base and the raw text of each parameter that is not
     * credential-like, so the kept parameters retain their original encoding.
     */
    public static String sanitizeJdbcUrlForConnection(String jdbcUrl) {
        return JdbcParameters.parse(jdbcUrl).withoutCredentialParameters();
    }

    /**
     * Null or blank input gives an empty string; otherwise credential-like values are replaced by
     * a marker while keys and all other parameters stay as written.
     */
    public static String redactJdbcUrl(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isBlank()) {
            return "";
        }
        return JdbcParameters.parse(jdbcUrl).redacted();
    }

    /**
     * The key is lowercased and hyphens become underscores, so Api-Key becomes api_key; substring
     * checks catch names such as db_password or access_token, while pwd, pass and passwd must
     * match exactly.
     */
    private static boolean sensitiveKey(String key) {
        String normalized = key.toLowerCase(Locale.ROOT).replace('-', '_');
        return normalized.contains("password")
                || normalized.equals("pwd")
                || normalized.equals("pass")
                || normalized.equals("passwd")
                || normalized.contains("secret")
                || normalized.contains("token")
                || normalized.contains("api_key")
                || normalized.contains("apikey")
                || normalized.contains("private_key");
    }

    /**
     * Adds the exact keys user, username and uid to the sensitive keys; these are the parameters
     * removed from connection URLs and redacted in descriptions.
     */
    private static boolean credentialKey(String key) {
        String normalized = key.toLowerCase(Locale.ROOT).replace('-', '_');
        return normalized.equals("user")
                || normalized.equals("username")
                || normalized.equals("uid")
                || sensitiveKey(normalized);
    }

    private static boolean usesHostnameVerifiedTls(String normalizedSslMode) {
        return "verify_identity".equals(normalizedSslMode)
                || "verifyidentity".equals(normalizedSslMode)
                || "verify-full".equals(normalizedSslMode)
                || "verify_full".equals(normalizedSslMode);
    }

    private static String normalizedParameter(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * URL credential parameters with a value are copied first under their decoded keys, then a
     * non-blank username or password overrides them. For example ?user=a&password=b with config
     * username "c" and a blank password gives user=c and password=b.
     */
    private static Properties credentials(String jdbcUrl, String username, String password) {
        Properties properties = new Properties();
        for (JdbcParameter parameter : JdbcParameters.parse(jdbcUrl).parameters()) {
            if (credentialKey(parameter.key()) && parameter.hasValue()) {
                properties.setProperty(parameter.key(), parameter.value());
            }
        }
        if (username != null && !username.isBlank()) {
            properties.setProperty("user", username);
        }
        if (password != null && !password.isBlank()) {
            properties.setProperty("password", password);
        }
        return properties;
    }

    /**
     * A blank value falls back first; then an absolute path or any value containing two dots, even
     * data..db, falls back with a warning. Backslashes become forward slashes.
     */
    private static String safeSqliteFileName(String configured, String fallback, Logger logger, String path) {
        String value = nonBlank(configured, fallback);
        if (new File(value).isAbsolute() || value.contains("..")) {
            logger.warning("Invalid " + path + " path. Using " + fallback + ".");
            return fallback;
        }
        return value.replace('\\', '/');
    }

    private static String safeTablePrefix(String configured, String fallback, Logger logger, String path) {
        String value = nonBlank(configured, fallback);
        if (!value.matches(TABLE_PREFIX_PATTERN)) {
            logger.warning("Invalid " + path + " value. Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * One query parameter: raw keeps the exact text for rebuilding URLs, key and value are
     * URL-decoded for comparison, and hasValue records whether '=' was present.
     */
    private record JdbcParameter(String raw, String key, String value, boolean hasValue) {
        private static JdbcParameter parse(String rawParameter) {
            // Splits at the first '=', so a=b=c gives key a and value b=c; with no '=' the whole
            // text is the key and the value is empty.
            int separator = rawParameter.indexOf('=');
            String rawKey = separator < 0 ? rawParameter : rawParameter.substring(0, separator);
            String rawValue = separator < 0 ? "" : rawParameter.substring(separator + 1);
            return new JdbcParameter(rawParameter, decode(rawKey), decode(rawValue), separator >= 0);
        }

        /**
         * A malformed percent escape makes URLDecoder throw IllegalArgumentException, and the text
         * is then kept undecoded; URLDecoder also turns '+' into a space.
         */
        private static String decode(String value) {
            try {
                return URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException exception) {
                return value;
            }
        }

        private boolean credential() {
            return credentialKey(key);
        }

        /**
         * Keeps the raw key and '=' and replaces only the value, so password=x becomes
         * password=<redacted>; other parameters and keys without '=' come back unchanged.
         */
        private String redacted() {
            if (!credential() || !hasValue) {
                return raw;
            }
            int separator = raw.indexOf('=');
            return raw.substring(0, separator + 1) + "<redacted>";
        }
    }

    /**
     * Splits a URL at the first '?' into base and parameters; a null or blank URL gives an empty
     * base and no parameters, and a URL without '?' is all base. Empty segments from repeated or
     * trailing '&' are skipped.
     */
    private record JdbcParameters(String baseUrl, List<JdbcParameter> parameters) {
        private static JdbcParameters parse(String jdbcUrl) {
            if (jdbcUrl == null || jdbcUrl.isBlank()) {
                return new JdbcParameters("", List.of());
            }
            int queryIndex = jdbcUrl.indexOf('?');
            if (queryIndex < 0) {
                return new JdbcParameters(jdbcUrl, List.of());
            }
            List<JdbcParameter> parsed = new ArrayList<>();
            for (String rawParameter : jdbcUrl.substring(queryIndex + 1).split("&", -1)) {
                if (rawParameter.isEmpty()) {
                    continue;
                }
                parsed.add(JdbcParameter.parse(rawParameter));
            }
            return new JdbcParameters(jdbcUrl.substring(0, queryIndex), List.copyOf(parsed));
        }

        /**
         * Returns the decoded value of the first parameter whose key matches ignoring case, or the
         * empty string when none does; later duplicates are ignored.
         */
        private String first(String key) {
            for (JdbcParameter parameter : parameters) {
                if (parameter.key().equalsIgnoreCase(key)) {
                    return parameter.value();
                }
            }
            return "";
        }

        private boolean containsCredentialParameter() {
            return parameters.stream().anyMatch(JdbcParameter::credential);
        }

        private String redacted() {
            return withParameters(parameters.stream().map(JdbcParameter::redacted).toList());
        }

        private String withoutCredentialParameters() {
            return withParameters(parameters.stream().filter(parameter -> !parameter.credential()).map(JdbcParameter::raw).toList());
        }

        /**
         * With no parameters left the '?' is omitted, so a URL whose only parameters were
         * credentials becomes its bare base.
         */
        private String withParameters(List<String> values) {
            if (values.isEmpty()) {
                return baseUrl;
            }
            return baseUrl + "?" + String.join("&", values);
        }
    }
}
