/*
 * Runs each storage backend end to end through the plugin: YAML, SQLite, MySQL and MariaDB, then
 * failure cases for corrupt YAML, an unreachable database, a SQLite path outside the data folder
 * and JDBC URLs that skip certificate checks or carry credentials. Database settings come from
 * environment variables with local fallbacks, and storage builds a config block with a random
 * table prefix so runs sharing one database use separate tables. Round trips close the first
 * TestServer and open a second on the same folder to show data survives a restart.
 */
package com.pelmezo.alignments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each storage backend through the plugin. The database ones use the server that .ci/mariadb.sh starts; point
 * them elsewhere with ALIGNMENTS_TEST_DB_HOST (host:port), ALIGNMENTS_TEST_DB_NAME, _USER and _PASSWORD.
 */
class AlignmentStorageTest {
    /**
     * Read once when the class loads; each value is ALIGNMENTS_TEST_DB_ plus the suffix, or its
     * fallback.
     */
    private static final String HOST = setting("HOST", "127.0.0.1:3306");
    private static final String DATABASE = setting("NAME", "alignments_test");
    private static final String USER = setting("USER", "alignments");
    private static final String PASSWORD = setting("PASSWORD", "alignments");

    @TempDir
    Path folder;

    private static String setting(String name, String fallback) {
        // requireNonNullElse falls back only when the variable is unset; a variable set to an
        // empty string is used as is.
        return Objects.requireNonNullElse(System.getenv("ALIGNMENTS_TEST_DB_" + name), fallback);
    }

    /**
     * The backend name fills both storage.type and the key of its own sub-section, since %1$s is
     * reused. The prefix is t plus the first 12 hex characters of a random UUID with dashes
     * removed, so each call gets its own tables.
     */
    private static String storage(String type, String url, String user, String password) {
        return """
                storage:
                  type: %1$s
                  table-prefix: t%2$s_
                  %1$s:
                    jdbc-url: "%3$s"
                    username: "%4$s"
                    password: "%5$s"
                """.formatted(type, UUID.randomUUID().toString().replace("-", "").substring(0, 12), url, user, password);
    }

    /**
     * Gives jdbc:<type>://HOST/DATABASE from the values above.
     */
    private static String jdbcUrl(String type) {
        return "jdbc:" + type + "://" + HOST + "/" + DATABASE;
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite", "mysql", "mariadb"})
    void profilesRoundTripThroughSaveStopStartAndReload(String type) throws Exception {
        // File backends need only the type and use their default locations; MySQL and MariaDB get
        // full connection settings.
        String config = type.equals("yaml") || type.equals("sqlite")
                ? "storage:\n  type: " + type + "\n"
                : storage(type, jdbcUrl(type), USER, PASSWORD);
        Player alex;
        // First server: set an alignment, record a heal, save, check status and backup, reload,
        // then record a second heal that is never saved explicitly; the second server still sees
        // it, so closing the server persists it.
        try (TestServer test = new TestServer(folder, config)) {
            alex = test.join("Alex");
            test.command(test.server.getConsoleSender(), "alignment set Alex compassionate lawful good");
            test.service().recordAction(alex.getUniqueId(), "Alex", AlignmentAction.HEALED_PLAYER, UUID.randomUUID(), "Bob", "world", "Healed Bob", true);
            assertEquals(List.of("[Alignments] Saved 1 alignment profiles."), test.command(test.server.getConsoleSender(), "alignment save"));

            String storage = test.command(test.server.getConsoleSender(), "alignment status").get(1);
            // YAML shows the absolute data.yml path, SQLite the canonical alignments.db path and a
            // fixed table name, databases the URL followed by a table name that varies with the
            // random prefix, so only the start is compared.
            String expected = switch (type) {
                case "yaml" -> "Storage: YAML:" + new File(test.folder, "plugins/Alignments/data.yml").getAbsolutePath();
                case "sqlite" -> "Storage: SQLite:" + new File(test.folder, "plugins/Alignments/alignments.db").getCanonicalPath() + " (table alignments_profiles)";
                default -> "Storage: " + jdbcUrl(type) + " (table ";
            };
            assertTrue(storage.startsWith(expected), storage);
            String backup = test.command(test.server.getConsoleSender(), "alignment backup").getFirst();
            assertTrue(new File(test.folder, "plugins/Alignments/" + backup.substring(backup.indexOf("backups/"))).isFile(), backup);

            // The reload keeps history in memory: the set and the first heal are still listed
            // afterwards.
            assertEquals(List.of("[Alignments] Alignments config reloaded."), test.command(test.server.getConsoleSender(), "alignment reload"));
            assertEquals(List.of("admin-set", "healed-player"), test.actions(alex));
            test.service().recordAction(alex.getUniqueId(), "Alex", AlignmentAction.HEALED_PLAYER, UUID.randomUUID(), "Carol", "world", "Healed Carol", true);
        }
        // With null the config.yml left by the first server is reused, so the same backend is
        // loaded.
        try (TestServer test = new TestServer(folder, null)) {
            AlignmentProfile profile = test.service().profile(alex.getUniqueId()).orElseThrow();
            // recentHistory runs oldest first: admin-set, the heal on Bob at index 1, then the
            // heal on Carol.
            assertEquals(List.of("admin-set", "healed-player", "healed-player"), profile.recentHistory().stream().map(AlignmentHistoryEntry::actionKey).toList());
            assertEquals("Compassionate Lawful Good", test.service().alignment(profile).displayName());
            assertEquals("Bob", profile.recentHistory().get(1).targetName());
            assertTrue(test.service().storageHealthy());
        }
    }

    @Test
    void corruptYamlIsCopiedAsideAndReportedWhileFreshDataIsUsed() throws Exception {
        // An unparseable data.yml is in place before the first start.
        Path data = folder.resolve("plugins/Alignments/data.yml");
        Files.createDirectories(data.getParent());
        Files.writeString(data, "profiles: [unclosed\n");
        try (TestServer test = new TestServer(folder, null)) {
            // Loading fails, yet the plugin starts with no profiles, reports the issue as the last
            // status line and leaves exactly one data-corrupt- copy beside data.yml.
            assertEquals(0, test.service().profileCount());
            List<String> status = test.command(test.server.getConsoleSender(), "alignment status");
            assertEquals("Storage issue: YAML data could not be loaded; corrupt data was backed up.", status.getLast());
            try (var files = Files.list(data.getParent())) {
                assertEquals(1, files.filter(file -> file.getFileName().toString().startsWith("data-corrupt-")).count());
            }
            // A save over the fresh data then succeeds and storageHealthy reports true.
            test.join("Alex");
            assertEquals(List.of("[Alignments] Saved 1 alignment profiles."), test.command(test.server.getConsoleSender(), "alignment save"));
            assertTrue(test.service().storageHealthy());
        }
    }

    @Test
    void unreachableDatabaseIsShownByStatusAndRefusesSaves() throws Exception {
        // An unreachable JDBC URL with a one-second connect timeout makes the initial load fail
        // quickly.
        try (TestServer test = new TestServer(folder, storage("mariadb", "jdbc:mariadb://127.0.0.1:1/none?connectTimeout=1000", USER, PASSWORD))) {
            assertFalse(test.service().storageHealthy());
            assertEquals("Storage issue: Database load failed; saves are disabled until reload.",
                    test.command(test.server.getConsoleSender(), "alignment status").getLast());
            // Even with a joined player to save, the save command reports failure and the log
            // names the failed load as the reason.
            test.join("Alex");
            assertEquals(List.of("[Alignments] Alignment data could not be saved. Check console."),
                    test.command(test.server.getConsoleSender(), "alignment save"));
            assertTrue(test.log.contains("WARNING Skipping Alignments database save because storage failed during load."), test.log::toString);
        }
    }

    @Test
    void sqliteFilesMustStayInTheDataFolder() throws Exception {
        // A relative path leading out of the data folder is rejected with a warning; alignments.db
        // inside the folder is used and nothing is created outside it.
        try (TestServer test = new TestServer(folder, "storage:\n  type: sqlite\n  sqlite-file: ../outside.db\n")) {
            assertTrue(test.log.contains("WARNING Invalid storage.sqlite-file path. Using alignments.db."), test.log::toString);
            test.join("Alex");
            test.command(test.server.getConsoleSender(), "alignment save");
            assertTrue(new File(test.folder, "plugins/Alignments/alignments.db").isFile());
            assertFalse(new File(test.folder, "plugins/outside.db").exists());
        }
    }

    @Test
    void jdbcUrlsWithoutVerifiedTlsOrWithCredentialsWarnAndCredentialsAreRedacted() throws Exception {
        // This URL turns TLS off, allows public key retrieval and carries credentials in its
        // query, while the username and password fields are empty; each issue gets its own
        // warning.
        String url = jdbcUrl("mariadb") + "?useSSL=false&allowPublicKeyRetrieval=true&user=" + USER + "&password=" + PASSWORD;
        try (TestServer test = new TestServer(folder, storage("mariadb", url, "", ""))) {
            for (String warning : List.of(
                    "Insecure MariaDB JDBC URL: TLS is disabled. Use certificate verification for production storage.",
                    "MariaDB JDBC URL does not set sslMode. Use VERIFY_IDENTITY/verify-full for production storage.",
                    "Insecure MariaDB JDBC URL: allowPublicKeyRetrieval=true can expose credentials to impersonated servers.",
                    "MariaDB JDBC URL contains credential-like query parameters. Use username/password config fields instead.")) {
                assertTrue(test.log.contains("WARNING " + warning), warning);
            }
            assertTrue(test.service().storageHealthy(), "credentials from the URL are sent as connection properties");
            String storage = test.command(test.server.getConsoleSender(), "alignment status").get(1);
            // Status replaces the user and password query values with <redacted> and keeps the
            // rest of the URL.
            assertTrue(storage.startsWith("Storage: " + jdbcUrl("mariadb") + "?useSSL=false&allowPublicKeyRetrieval=true&user=<redacted>&password=<redacted> (table "), storage);
        }
        // sslMode=REQUIRED encrypts without verifying the server identity, which draws a separate
        // MySQL warning.
        try (TestServer test = new TestServer(folder, storage("mysql", jdbcUrl("mysql") + "?sslMode=REQUIRED", USER, PASSWORD))) {
            assertTrue(test.log.contains("WARNING MySQL JDBC URL does not verify certificate host identity. Use VERIFY_IDENTITY/verify-full for production storage."), test.log::toString);
        }
    }
}
