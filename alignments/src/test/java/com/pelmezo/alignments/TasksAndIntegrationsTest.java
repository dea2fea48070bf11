/*
 * Runs the plugin's timed tasks and its hooks into other plugins end to end. Each test builds a
 * TestServer in its temporary folder and drives it with joins, commands, events, ticks and real
 * sleeps, then reads back action keys, scores, status text and files. The cooperation and Teamwork
 * tests share FAST_COOPERATION so that scans come about once a second. Tests that depend on
 * elapsed time sleep just over a second between steps. The Lifesaver test starts two servers in
 * turn on the same folder, writing that plugin's own config file before the second.
 */
package com.pelmezo.alignments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.common.integration.OptionalIntegration;
import dev.thunder.minecraftplugins.lifesaver.AnnouncementKind;
import dev.thunder.minecraftplugins.lifesaver.LifesaverPlugin;
import dev.thunder.minecraftplugins.lifesaver.LifesaverProtectionEvent;
import dev.thunder.minecraftplugins.lifesaver.ProtectionVictim;
import dev.thunder.minecraftplugins.teamwork.TeamworkCooperationEvent;
import dev.thunder.minecraftplugins.teamwork.TeamworkPlugin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin's scheduled tasks, the Lifesaver and Teamwork integrations and the API other plugins use. */
class TasksAndIntegrationsTest {
    /**
     * Shrinks the cooperation intervals to one second and 20 ticks so scoring can happen within a
     * few seconds. The first test expects only one cooperation entry per nearby player across
     * three scoring chances under this per-pair cap.
     */
    private static final String FAST_COOPERATION = """
            cooperation:
              scan-interval-ticks: 20
              required-nearby-seconds: 1
              score-interval-seconds: 1
              max-score-per-pair-per-hour: 0.7
            """;

    /**
     * JUnit gives each test a fresh directory; the server folder, plugin data and config files all
     * live under it.
     */
    @TempDir
    Path folder;

    /**
     * Makes the given players count as active for three scan rounds. Each round breaks a stone
     * block for every player and runs 20 ticks, one scan interval. It then sleeps 1.1 seconds of
     * real time so that more than the one-second nearby and score settings pass before the next
     * round. The block position is fixed and does not move anyone, so the players must already be
     * close to each other.
     */
    private static void nearAndActive(TestServer test, Player... players) throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            for (Player player : players) {
                test.call(new BlockBreakEvent(new Block(player.getWorld(), 0, 60, 0, Material.STONE), player));
            }
            test.ticks(20);
            Thread.sleep(1100L);
        }
    }

    @Test
    void cooperationScanScoresNearbyActivePlayersWithinThePairCapThenBetrayal() throws Exception {
        try (TestServer test = new TestServer(folder, FAST_COOPERATION)) {
            Player alex = test.join("Alex");
            Player bob = test.join("Bob");
            Player carol = test.join("Carol");
            // Moving the third player 50 blocks away keeps them out of range, so they are active
            // but are expected never to be scored.
            carol.teleport(new Location(carol.getWorld(), 50, 64, 0));
            nearAndActive(test, alex, bob, carol);

            // Three rounds give the nearby pair several chances to score, yet each of them is
            // expected to have exactly one entry.
            assertEquals(List.of("cooperation"), test.actions(alex));
            assertEquals(List.of("cooperation"), test.actions(bob));
            assertEquals(List.of(), test.actions(carol));

            // Hitting the partner they just scored with is expected to append a betrayal entry
            // after the cooperation one.
            test.call(new EntityDamageByEntityEvent(alex, bob, 4.0));
            assertEquals(List.of("cooperation", "betrayal"), test.actions(alex));
        }
    }

    @Test
    void tasksSaveDirtyDataDecayEstablishedScoresAndCleanUpTrackers() throws Exception {
        // Saves every 30 seconds, decays every minute, cleans up every second and forgets hostile
        // mobs after one second, so one short run covers all three tasks.
        String config = "storage:\n  save-interval-seconds: 30\ndecay:\n  interval-minutes: 1\n"
                + "anti-abuse:\n  cleanup-interval-seconds: 1\ntracking:\n  hostile-mob-memory-seconds: 1\n";
        try (TestServer test = new TestServer(folder, config)) {
            Player alex = test.join("Alex");
            // Sets known starting scores so the decay below has exact values to check.
            test.command(test.server.getConsoleSender(), "alignment set Alex steadfast lawful good");
            Monster zombie = new Monster(EntityType.ZOMBIE, alex.getLocation());
            // An arrow shot by the player hitting a zombie gives the kill-credit tracker an entry
            // for that zombie, which the cleanup task should later remove.
            test.call(new EntityDamageByEntityEvent(new Arrow(alex.getLocation(), alex), zombie, 3.0));
            File data = new File(test.folder, "plugins/Alignments/data.yml");
            // Nothing is on disk yet; the file should appear only once the save task runs.
            assertFalse(data.exists());
            // Waits past the one-second mob memory so the tracker entry is old enough to be
            // cleaned up.
            Thread.sleep(1100L);

            // 600 ticks is 30 seconds at 20 ticks per second, the save interval, so the file is
            // written and the dirty flag cleared. The decay minute has not passed yet, so the
            // good-evil score is still 50.
            test.ticks(600);
            assertTrue(data.isFile());
            assertFalse(test.service().dirty());
            assertTrue(test.service().killCreditTracker().consume(zombie.getUniqueId(), System.currentTimeMillis(), Long.MAX_VALUE).isEmpty());
            assertEquals(50.0, test.profile(alex).goodEvilScore());

            // Another 600 ticks completes the first minute, and the single decay pass is expected
            // to take both axes from 50 to 49 and steadfast to 99.75.
            test.ticks(600);
            assertEquals(49.0, test.profile(alex).goodEvilScore());
            assertEquals(49.0, test.profile(alex).lawfulChaoticScore());
            assertEquals(99.75, test.profile(alex).steadfastScore());
        }
    }

    @Test
    void lifesaverEventsScoreEachVictimAndArePreferredOverNativeMobProtection() throws Exception {
        // The third argument loads the Lifesaver plugin as well. No Alignments config is written,
        // so its defaults apply.
        try (TestServer test = new TestServer(folder, null, "lifesaver")) {
            Player alex = test.join("Alex");
            Player bob = test.join("Bob");
            LifesaverPlugin lifesaver = (LifesaverPlugin) test.server.getPluginManager().getPlugin("Lifesaver");
            // A save with two victims, one of whom never joined, is expected to give the saver one
            // entry per victim. The victim who never joined is named from the event.
            lifesaver.announce(new LifesaverProtectionEvent(alex.getUniqueId(), "Alex", "Zombie", AnnouncementKind.SAVE,
                    List.of(new ProtectionVictim(bob.getUniqueId(), "Bob"), new ProtectionVictim(UUID.randomUUID(), "Carol"))));
            lifesaver.announce(new LifesaverProtectionEvent(bob.getUniqueId(), "Bob", "Skeleton", AnnouncementKind.PROTECT,
                    List.of(new ProtectionVictim(alex.getUniqueId(), "Alex"))));
            // Index 1 is expected to be the second victim listed in the save event.
            assertEquals(List.of("saved-player", "saved-player"), test.actions(alex));
            assertEquals("Saved Carol from Zombie", test.profile(alex).recentHistory().get(1).humanReadableDescription());
            assertEquals(List.of("protected-player"), test.actions(bob));
            // Status should name Lifesaver as the preferred source while Teamwork, not loaded
            // here, stays native.
            assertTrue(test.command(test.server.getConsoleSender(), "alignment status").contains("Integrations: Lifesaver preferred, Teamwork native"));

            Player carol = test.join("Carol");
            // With Lifesaver preferred, a player killing a mob that had hurt another player is
            // expected to score nothing natively.
            Monster zombie = new Monster(EntityType.ZOMBIE, alex.getLocation());
            test.call(new EntityDamageByEntityEvent(zombie, bob, 3.0));
            zombie.setKiller(carol);
            test.call(new EntityDeathEvent(zombie));
            assertEquals(List.of(), test.actions(carol));
        }

        // Turning off Lifesaver's Bukkit events before the second start should bring native mob
        // protection back, so the same kill now scores the killer.
        Path lifesaverConfig = folder.resolve("plugins/Lifesaver/config.yml");
        Files.createDirectories(lifesaverConfig.getParent());
        Files.writeString(lifesaverConfig, "emit-bukkit-events: false\n");
        try (TestServer test = new TestServer(folder, null, "lifesaver")) {
            Player bob = test.join("Bob");
            Player carol = test.join("Carol");
            Monster zombie = new Monster(EntityType.ZOMBIE, bob.getLocation());
            test.call(new EntityDamageByEntityEvent(zombie, bob, 3.0));
            zombie.setKiller(carol);
            test.call(new EntityDeathEvent(zombie));
            assertEquals(List.of("protected-player"), test.actions(carol));
        }
    }

    @Test
    void teamworkEventsScoreTeammatesAndReplaceTheNativeScan() throws Exception {
        // Loads Teamwork with the fast cooperation settings, so a native scan would score if it
        // still ran.
        try (TestServer test = new TestServer(folder, FAST_COOPERATION, "teamwork")) {
            Player alex = test.join("Alex");
            Player bob = test.join("Bob");
            TeamworkPlugin teamwork = (TeamworkPlugin) test.server.getPluginManager().getPlugin("Teamwork");
            UUID offline = UUID.randomUUID();
            // The event lists the acting player, a teammate and an unknown id. Only the other two
            // are expected to score the actor, and the unknown one is recorded under its UUID
            // string.
            teamwork.cooperate(new TeamworkCooperationEvent(alex, List.of(alex.getUniqueId(), bob.getUniqueId(), offline)));
            assertEquals(List.of("cooperation", "cooperation"), test.actions(alex));
            assertEquals(offline.toString(), test.profile(alex).recentHistory().get(1).targetName());

            // Players who would qualify under the native scan get nothing, which shows that the
            // scan is off while Teamwork is present.
            nearAndActive(test, alex, bob);
            assertEquals(List.of(), test.actions(bob));
        }
    }

    @Test
    void otherPluginsReadAndRecordThroughTheApiAndSeeChangeEvents() throws Exception {
        try (TestServer test = new TestServer(folder, null)) {
            List<AlignmentChangeEvent> changes = new ArrayList<>();
            // Collects every change event the plugin fires, in order, so that their count and
            // contents can be checked.
            test.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onChange(AlignmentChangeEvent event) {
                    changes.add(event);
                }
            }, test.plugin());
            // Looks the API up through the services registry, the way another plugin would.
            AlignmentsApi api = OptionalIntegration.service(AlignmentsApi.class).orElseThrow();
            // A random id that never joined; recording actions through the API is expected to
            // create its profile.
            UUID alex = UUID.randomUUID();

            assertTrue(api.recordAction(alex, "Alex", AlignmentAction.VILLAGE_RAID_VICTORY, UUID.randomUUID(), "Raid", "world", "Won a raid", true));
            assertTrue(api.recordAction(alex, "Alex", AlignmentAction.CURED_ZOMBIE_VILLAGER, UUID.randomUUID(), "Villager", "world", "Cured", true));

            // A lowercase fragment of the name finds the profile, and looking it up by id gives an
            // equal one.
            AlignmentProfile profile = api.profileByName("al").orElseThrow();
            assertEquals(profile, api.profile(alex).orElseThrow());
            assertEquals(1, api.profiles().size());
            assertEquals("Compassionate True Neutral", api.alignment(profile).displayName());
            assertTrue(api.storageHealthy());
            assertNotNull(api.storageDescription());
            // Both recorded actions changed the displayed alignment, so two events fired. The
            // first went from Selective to Steadfast, and the second went to Compassionate for the
            // cured villager.
            assertEquals(2, changes.size());
            assertEquals("Selective True Neutral", changes.getFirst().previousAlignment().displayName());
            assertEquals("Steadfast True Neutral", changes.getFirst().newAlignment().displayName());
            assertEquals(AlignmentAction.CURED_ZOMBIE_VILLAGER, changes.get(1).action());
            assertEquals("Compassionate True Neutral", changes.get(1).newAlignment().displayName());
        }
    }
}
