/*
 * Stores string payloads by string key in one SQL table, taking a fresh connection from
 * DatabaseStorageSettings for every call and closing it before returning. Each public operation
 * first runs CREATE TABLE IF NOT EXISTS, so no setup call or call order is needed. saveAll
 * replaces the whole table in one transaction, while save inserts or updates a single row with the
 * backend's own upsert syntax.
 */
package dev.thunder.minecraftplugins.common.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Small key/value SQL repository. Callers own key generation and validation;
 * this class only moves opaque payloads through a stable key/value boundary.
 */
public final class SqlKeyValueStore {
    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final String tableName;

    public SqlKeyValueStore(DatabaseStorageSettings settings, File dataFolder, Logger logger, String baseTableName) {
        // YAML settings are rejected here because openConnection would throw for them on every
        // later call.
        if (!settings.type().database()) {
            throw new IllegalArgumentException("SqlKeyValueStore requires a database storage backend.");
        }
        this.settings = settings;
        this.dataFolder = dataFolder;
        // The table name is fixed at construction and concatenated into SQL, so its character
        // rules come from tableName and the prefix check.
        this.tableName = settings.tableName(baseTableName);
    }

    public Map<String, String> loadAll() throws SQLException {
        Map<String, String> values = new LinkedHashMap<>();
        try (Connection connection = settings.openConnection(dataFolder)) {
            createTable(connection);
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT data_key, payload FROM " + tableName + " ORDER BY data_key")) {
                while (resultSet.next()) {
                    values.put(resultSet.getString("data_key"), resultSet.getString("payload"));
                }
            }
        }
        return values;
    }

    public Optional<String> load(String key) throws SQLException {
        try (Connection connection = settings.openConnection(dataFolder)) {
            createTable(connection);
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT payload FROM " + tableName + " WHERE data_key = ?"
            )) {
                statement.setString(1, key);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // No row gives an empty Optional; the payload column is NOT NULL, so a found
                    // row carries a value.
                    return resultSet.next() ? Optional.ofNullable(resultSet.getString("payload")) : Optional.empty();
                }
            }
        }
    }

    public void saveAll(Map<String, String> values) throws SQLException {
        try (Connection connection = settings.openConnection(dataFolder)) {
            createTable(connection);
            // Auto-commit is turned off so the delete and inserts commit together; on SQLException
            // the transaction is rolled back so the old rows survive, and the finally block
            // restores the previous mode before the connection closes.
            boolean oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try (
                    Statement delete = connection.createStatement();
                    PreparedStatement insert = connection.prepareStatement(insertSql())
            ) {
                delete.executeUpdate("DELETE FROM " + tableName);
                // Every row of one call gets the same timestamp. An empty map leaves the table
                // empty, and a null value breaks the NOT NULL payload constraint, which fails the
                // batch and rolls everything back.
                long nowMillis = System.currentTimeMillis();
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    insert.setString(1, entry.getKey());
                    insert.setString(2, entry.getValue());
                    insert.setLong(3, nowMillis);
                    insert.addBatch();
                }
                insert.executeBatch();
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(oldAutoCommit);
            }
        }
    }

    /**
     * An existing key keeps its row and gets the new payload and timestamp; a new key inserts a
     * row.
     */
    public void save(String key, String payload) throws SQLException {
        try (Connection connection = settings.openConnection(dataFolder)) {
            createTable(connection);
            try (PreparedStatement statement = connection.prepareStatement(upsertSql())) {
                statement.setString(1, key);
                statement.setString(2, payload);
                statement.setLong(3, System.currentTimeMillis());
                statement.executeUpdate();
            }
        }
    }

    private void createTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS %s (
                      data_key VARCHAR(191) PRIMARY KEY,
                      payload %s NOT NULL,
                      updated_millis BIGINT NOT NULL
                    )
                    """.formatted(tableName, settings.payloadColumnType()));
        }
    }

    private String insertSql() {
        return "INSERT INTO " + tableName + " (data_key, payload, updated_millis) VALUES (?, ?, ?)";
    }

    private String upsertSql() {
        // MySQL and MariaDB use ON DUPLICATE KEY UPDATE with VALUES(); SQLite uses ON CONFLICT on
        // the primary key with the excluded row.
        if (settings.mysqlLike()) {
            return "INSERT INTO " + tableName + " (data_key, payload, updated_millis) VALUES (?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE payload = VALUES(payload), updated_millis = VALUES(updated_millis)";
        }
        return "INSERT INTO " + tableName + " (data_key, payload, updated_millis) VALUES (?, ?, ?) "
                + "ON CONFLICT(data_key) DO UPDATE SET payload = excluded.payload, updated_millis = excluded.updated_millis";
    }
}
