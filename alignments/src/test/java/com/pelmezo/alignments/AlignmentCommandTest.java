/*
 * Drives the /alignment command through a TestServer with Alex and Bob joined, and checks the
 * exact lines sent back for the own view, another player's view, history, leaderboard, admin forms
 * and tab completion. Each test gets a new server in its own temporary folder from start, and stop
 * closes it afterwards. History is seeded by addHistory, which records actions on the service
 * directly rather than through gameplay events. Console and player senders are compared to show
 * which forms need a player and which need admin rights.
 */
package com.pelmezo.alignments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlignmentCommandTest {
    /**
     * Errors come back as a single line, which is why the assertions compare whole lists against
     * this text.
     */
    private static final String NO_PERMISSION = "[Alignments] You do not have permission.";
    private static final String UNKNOWN = "[Alignments] Unknown player.";

    /**
     * JUnit supplies a new empty directory per test, and the plugin's files appear under
     * plugins/Alignments inside it.
     */
    @TempDir
    Path folder;
    private TestServer test;
    private CommandSender console;
    private Player alex;
    private Player bob;

    @BeforeEach
    void start() throws Exception {
        // Passing null supplies no config text, so the default config.yml is written; the reload
        // test edits that written file.
        test = new TestServer(folder, null);
        console = test.server.getConsoleSender();
        alex = test.join("Alex");
        bob = test.join("Bob");
    }

    @AfterEach
    void stop() {
        test.close();
    }

    /**
     * Each entry gets a fresh random target so the same-target cooldown never refuses one; targets
     * are named Target0, Target1 and so on, so the newest is Target(entries-1).
     */
    private void addHistory(Player player, int entries) {
        for (int i = 0; i < entries; i++) {
            test.service().recordAction(player.getUniqueId(), player.getName(), AlignmentAction.HEALED_PLAYER,
                    java.util.UUID.randomUUID(), "Target" + i, "world", "Healed Target" + i, true);
        }
    }

    @Test
    void ownViewShowsAlignmentVerboseLinesAndTheLastThreeEntries() {
        List<String> fresh = test.command(alex, "alignment");
        assertEquals("[Alignments] Your alignment: Selective True Neutral (Unproven)", fresh.getFirst());
        assertTrue(fresh.get(1).startsWith("Axes: Good/Evil Neutral 0.0"), fresh::toString);
        assertEquals("[Alignments] No recent alignment history.", fresh.getLast());

        addHistory(alex, 5);
        List<String> lines = test.command(alex, "alignment");
        assertEquals("Recent actions:", lines.get(5));
        assertEquals(9, lines.size());
        assertTrue(lines.getLast().endsWith("Healed Target2"), lines::toString);

        // Both forms that default to the sender need a player, so console gets the player-only
        // message.
        assertEquals(List.of("[Alignments] Only players can use this command."), test.command(console, "alignment"));
        assertEquals(List.of("[Alignments] Only players can use this command."), test.command(console, "alignment history"));
    }

    @Test
    void otherViewHistoryAndTop() {
        // Twelve heals move Alex from Selective to Compassionate and from Unproven to Developing;
        // the lowercase name still resolves.
        addHistory(alex, 12);
        assertEquals("[Alignments] Alex's alignment: Compassionate True Neutral (Developing)", test.command(bob, "alignment alex").getFirst());
        assertEquals(List.of(UNKNOWN), test.command(bob, "alignment Nobody"));

        // One header line then entries newest first: 11 lines for 12 entries means ten entries are
        // shown, starting at Target11.
        List<String> history = test.command(bob, "alignment history Alex");
        assertEquals(11, history.size());
        assertTrue(history.get(1).endsWith("Healed Target11"), history::toString);
        // Without a name the history form targets the sender, and Bob has no entries.
        assertEquals(List.of("[Alignments] No recent alignment history."), test.command(bob, "alignment history"));
        assertEquals(List.of(UNKNOWN), test.command(console, "alignment history Nobody"));

        // The leaderboard counts profiles per alignment name, and Alex and Bob hold one each.
        assertEquals(List.of("Alignment leaderboard:", "Compassionate True Neutral: 1", "Selective True Neutral: 1"),
                test.command(console, "alignment top"));
        // A profile registered only in the service, with no online player, is found by its name,
        // and al resolves to it rather than to Alex.
        test.service().profileFor(java.util.UUID.randomUUID(), "al", 0L);
        assertEquals("[Alignments] al's alignment: Selective True Neutral (Unproven)", test.command(bob, "alignment al").getFirst());
    }

    @Test
    void adminFormsSetResetSaveBackupStatusAndReload() throws Exception {
        // The set form writes -50 for evil on the good/evil axis.
        assertEquals(List.of("[Alignments] Set alignment profile for Alex to Cunning Chaotic Evil."),
                test.command(console, "alignment set Alex cunning chaotic evil"));
        assertEquals(-50.0, test.profile(alex).goodEvilScore());

        // Index 1 of the status output is the storage location, index 2 the profile count flagged
        // as unsaved, index 4 the integrations.
        List<String> status = test.command(console, "alignment status");
        assertEquals("Storage: YAML:" + new File(test.folder, "plugins/Alignments/data.yml").getAbsolutePath(), status.get(1));
        assertEquals("Profiles: 2 (unsaved changes)", status.get(2));
        assertEquals("Integrations: Lifesaver native, Teamwork native", status.get(4));

        // Backup reports a path starting at backups/, relative to the plugin folder, which the
        // test resolves to check the file exists.
        assertEquals(List.of("[Alignments] Saved 2 alignment profiles."), test.command(console, "alignment save"));
        assertTrue(new File(test.folder, "plugins/Alignments/data.yml").isFile());
        String backup = test.command(console, "alignment backup").getFirst();
        assertTrue(backup.startsWith("[Alignments] Created alignment backup: backups/profiles-"), backup);
        assertTrue(new File(test.folder, "plugins/Alignments/" + backup.substring(backup.indexOf("backups/"))).isFile());

        // Reset zeroes the scores and empties the history.
        assertEquals(List.of("[Alignments] Reset alignment profile for Alex."), test.command(console, "alignment reset alex"));
        assertEquals(0.0, test.profile(alex).goodEvilScore());
        assertEquals(List.of(), test.profile(alex).recentHistory());

        // The config is edited on disk and reloaded without a restart; afterwards viewing another
        // player is refused to console as well as to Bob.
        Path config = folder.resolve("plugins/Alignments/config.yml");
        Files.writeString(config, Files.readString(config).replace("allow-view-other: true", "allow-view-other: false"));
        assertEquals(List.of("[Alignments] Alignments config reloaded."), test.command(console, "alignment reload"));
        assertEquals(List.of(NO_PERMISSION), test.command(bob, "alignment Alex"));
        assertEquals(List.of(NO_PERMISSION), test.command(console, "alignment Alex"));
    }

    @Test
    void errorPathsAndPermissions() {
        // An unknown player is reported before anything else; too few arguments give the usage
        // line instead.
        assertEquals(List.of(UNKNOWN), test.command(console, "alignment reset Nobody"));
        assertEquals(List.of(UNKNOWN), test.command(console, "alignment set Nobody cunning chaotic evil"));
        assertEquals(List.of("Usage: /alignment reset <player>"), test.command(console, "alignment reset"));
        assertEquals(List.of("Usage: /alignment set <player> <trait> <lawful|neutral|chaotic> <good|neutral|evil>"),
                test.command(console, "alignment set Alex cunning"));
        // Brave is not an accepted trait and good is not a law-axis value, so both give the same
        // message.
        assertEquals(List.of("Invalid alignment value."), test.command(console, "alignment set Alex brave chaotic evil"));
        assertEquals(List.of("Invalid alignment value."), test.command(console, "alignment set Alex cunning good evil"));

        // Every admin form is refused to a plain player; once Bob is op the same form succeeds.
        for (String form : List.of("reset Alex", "set Alex cunning chaotic evil", "status", "save", "backup", "reload")) {
            assertEquals(List.of(NO_PERMISSION), test.command(bob, "alignment " + form), form);
        }
        bob.setOp(true);
        assertEquals(List.of("[Alignments] Reset alignment profile for Alex."), test.command(bob, "alignment reset Alex"));
    }

    @Test
    void tabCompletionFollowsPermissions() {
        // Suggestions mix player names and subcommands, sorted case-insensitively (Alex, backup,
        // Bob); Bob sees only non-admin subcommands and nothing after reset.
        assertEquals(List.of("Alex", "Bob", "history", "top"), test.server.tabComplete(bob, "alignment "));
        assertEquals(List.of(), test.server.tabComplete(bob, "alignment reset "));
        assertEquals(List.of("Alex", "backup", "Bob", "history", "reload", "reset", "save", "set", "status", "top"),
                test.server.tabComplete(console, "alignment "));
        assertEquals(List.of("reload", "reset"), test.server.tabComplete(console, "alignment re"));
        // Later arguments complete by position: player, trait shown capitalised, law axis, then
        // good/evil axis, each filtered by the typed prefix ignoring case.
        assertEquals(List.of("Alex"), test.server.tabComplete(console, "alignment set a"));
        assertEquals(List.of("Cunning"), test.server.tabComplete(console, "alignment set Alex cu"));
        assertEquals(List.of("chaotic", "lawful", "neutral"), test.server.tabComplete(console, "alignment set Alex Cunning "));
        assertEquals(List.of("evil", "good", "neutral"), test.server.tabComplete(console, "alignment set Alex Cunning lawful "));
        assertEquals(List.of("Bob"), test.server.tabComplete(bob, "alignment history b"));
    }
}
