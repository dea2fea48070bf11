/*
 * Covers the plugin lifecycle: the first start writes config.yml, logs enablement, registers
 * AlignmentsApi with the services manager and binds the alignment command, and closing a
 * TestServer writes data.yml so a second server on the same folder loads the profile back. The
 * second test starts from a partial config, expects the missing defaults merged in while the given
 * value is kept, then checks that a second start finds nothing to merge and leaves the file
 * unchanged.
 */
package com.pelmezo.alignments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlignmentsPluginTest {
    @TempDir
    Path folder;

    @Test
    void enableWritesConfigRegistersTheApiAndStopSavesForTheNextStart() throws Exception {
        Player alex;
        // No save command is issued here; data.yml exists afterwards only because closing the
        // server stops the plugin.
        try (TestServer test = new TestServer(folder, null)) {
            assertTrue(new File(test.folder, "plugins/Alignments/config.yml").isFile());
            assertTrue(test.log.contains("INFO Alignments enabled."), test.log::toString);
            assertNotNull(test.server.getServicesManager().getRegistration(AlignmentsApi.class));
            assertNotNull(test.server.getPluginCommand("alignment").getExecutor());
            alex = test.join("Alex");
            test.command(test.server.getConsoleSender(), "alignment set Alex ruthless lawful evil");
        }
        File data = folder.resolve("plugins/Alignments/data.yml").toFile();
        assertTrue(data.isFile());

        try (TestServer test = new TestServer(folder, null)) {
            // The new server has no online players, so the profile comes from storage alone, with
            // the admin set as its one entry.
            assertNull(test.server.getPlayer(alex.getUniqueId()));
            AlignmentProfile profile = test.service().profile(alex.getUniqueId()).orElseThrow();
            assertEquals("Ruthless Lawful Evil", test.service().alignment(profile).displayName());
            assertEquals(1, profile.recentHistory().size());
            // Closing inside the block lets the test check the state after disable while the
            // server object is still in scope.
            test.close();
            assertNull(test.server.getServicesManager().getRegistration(AlignmentsApi.class));
            assertTrue(test.log.contains("INFO Alignments disabled."), test.log::toString);
        }
    }

    @Test
    void missingConfigKeysAreMergedBackAndSaved() throws Exception {
        // Only show-on-join is given; the merge must keep its true value while adding history-size
        // and storage.type.
        try (TestServer test = new TestServer(folder, "display:\n  show-on-join: true\n")) {
            assertTrue(test.log.contains("INFO Merged missing Alignments config defaults."), test.log::toString);
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(test.folder, "plugins/Alignments/config.yml"));
            assertTrue(saved.getBoolean("display.show-on-join", false));
            assertEquals(25, saved.getInt("display.history-size", 0));
            assertEquals("yaml", saved.getString("storage.type"));
            assertTrue(test.service().config().display().showOnJoin());
        }
        // Snapshot after merging; a second start with no new config must neither merge again nor
        // rewrite the file.
        String merged = Files.readString(folder.resolve("plugins/Alignments/config.yml"));
        try (TestServer test = new TestServer(folder, null)) {
            assertFalse(test.log.contains("INFO Merged missing Alignments config defaults."), test.log::toString);
        }
        assertEquals(merged, Files.readString(folder.resolve("plugins/Alignments/config.yml")));
    }
}
