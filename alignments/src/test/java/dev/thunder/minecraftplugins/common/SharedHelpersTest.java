/*
 * Calls the shared helper classes directly against a fresh server in each test. It covers chunk
 * tickets reconciled against per-owner wish lists, scaffold route geometry, the scheduler wrapper
 * on a non-regionized server, villager focus locks and villager stall detection. It also checks
 * optional-integration status and the NPC block bridge. The BeforeEach method builds the server,
 * an anonymous plugin and the default world that every test uses. Some tests advance the server
 * tick by tick or sleep in real time to reach delayed results, and TemporaryBlocks serves as an
 * NpcsApi provider so the bridge can be checked once a provider exists.
 */
package dev.thunder.minecraftplugins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.common.chunk.ChunkKey;
import dev.thunder.minecraftplugins.common.chunk.PluginChunkTicketManager;
import dev.thunder.minecraftplugins.common.integration.NpcTemporaryBlockBridge;
import dev.thunder.minecraftplugins.common.integration.OptionalIntegration;
import dev.thunder.minecraftplugins.common.scaffold.ScaffoldRoutePlanner;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.common.villager.VillagerFocusLocks;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker;
import dev.thunder.minecraftplugins.common.villager.VillagerMovementProgressTracker.MovementProgress;
import dev.thunder.minecraftplugins.npcs.NpcsApi;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Villager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The maker's shared helpers, called as the maker's other plugins call them, on the stand-in server. */
public class SharedHelpersTest {
    @TempDir
    Path folder;
    private Server server;
    private JavaPlugin plugin;
    private World world;

    /**
     * Runs before every test, so no test shares scheduled tasks, tickets or services with another.
     */
    @BeforeEach
    void start() {
        server = new Server(folder.toFile());
        plugin = new JavaPlugin() {
        };
        plugin.init(server, "Villages", folder.resolve("plugins/Villages").toFile());
        world = server.getWorld("world");
    }

    /**
     * A chunk key in the default world.
     */
    private static ChunkKey chunk(int x, int z) {
        return new ChunkKey("world", x, z);
    }

    @Test
    void chunkTicketsFollowCapsClaimsReleaseDelayAndSettings() throws Exception {
        PluginChunkTicketManager manager = new PluginChunkTicketManager(plugin);
        PluginChunkTicketManager.Settings settings = new PluginChunkTicketManager.Settings(true, 2, 4, 300L);
        // The LinkedHashMap fixes the order in which owners are offered. "lost" names a world that
        // does not exist and gets no ticket, and "north" gets two of its three chunks. "south"
        // then gets only (5,5): (0,1) is already held by north and (6,6) stays without a ticket.
        Map<String, List<ChunkKey>> desired = new LinkedHashMap<>();
        desired.put("lost", List.of(new ChunkKey("nowhere", 0, 0)));
        desired.put("north", List.of(chunk(0, 0), chunk(0, 1), chunk(0, 2)));
        desired.put("south", List.of(chunk(0, 1), chunk(5, 5), chunk(6, 6)));

        assertEquals(new PluginChunkTicketManager.Snapshot(7, 3, 0, 2, 1), manager.reconcile(desired, settings));
        assertEquals(2, manager.ticketedCount("north"));
        assertEquals(1, manager.ticketedCount("south"));
        assertTrue(world.hasPluginChunkTicket(0, 1, plugin));
        assertTrue(world.hasPluginChunkTicket(5, 5, plugin));
        assertFalse(world.hasPluginChunkTicket(0, 2, plugin));

        // Dropping south and all but one of north's chunks releases nothing at once. (5,5) still
        // holds its ticket, and north has one chunk waiting for release.
        Map<String, List<ChunkKey>> fewer = Map.of("north", List.of(chunk(0, 0)));
        assertEquals(new PluginChunkTicketManager.Snapshot(1, 3, 2, 0, 0), manager.reconcile(fewer, settings));
        assertEquals(1, manager.pendingReleaseCount("north"));
        assertTrue(world.hasPluginChunkTicket(5, 5, plugin));
        // Sleeping 350 ms outlasts the 300 in the settings, so the next reconcile releases the
        // waiting chunks.
        Thread.sleep(350L);
        assertEquals(new PluginChunkTicketManager.Snapshot(1, 1, 0, 0, 0), manager.reconcile(fewer, settings));
        assertFalse(world.hasPluginChunkTicket(5, 5, plugin));
        assertFalse(manager.ticketed(chunk(0, 1)));

        // With the first setting false, reconciling drops every ticket, including chunks that are
        // still wanted.
        manager.reconcile(fewer, new PluginChunkTicketManager.Settings(false, 2, 4, 300L));
        assertEquals(0, manager.ticketedCount());
        assertFalse(world.hasPluginChunkTicket(0, 0, plugin));
    }

    @Test
    void scaffoldRoutesFaceTheTargetFirstThenNearest() {
        // bounds orders each pair of corner coordinates, so swapped corners give the same box.
        assertEquals(new ScaffoldRoutePlanner.Bounds("w", 1, 2, 3, 5, 9, 7), ScaffoldRoutePlanner.bounds("w", 5, 9, 7, 1, 2, 3));
        // footprint grows an origin by a size: x from 4 across 3 blocks ends at 6, and z from 0
        // across 2 ends at 1.
        assertEquals(new ScaffoldRoutePlanner.Bounds("w", 4, 0, 0, 6, 0, 1), ScaffoldRoutePlanner.footprint("w", 4, 0, 0, 3, 0, 2));

        ScaffoldRoutePlanner.Bounds house = ScaffoldRoutePlanner.bounds("w", 0, 0, 0, 2, 5, 2);
        // The house covers x and z from 0 to 2. The ring one block outside it has three columns on
        // each of four sides, twelve in all, with corners left out. The third value of each
        // expected candidate matches the squared horizontal distance to x 10, z 1. Column (3,1)
        // gives 7 squared, 49; (3,0) and (3,2) give 49 plus 1, 50; (2,-1) gives 64 plus 4, 68.
        List<ScaffoldRoutePlanner.ColumnCandidate> columns = ScaffoldRoutePlanner.exteriorColumns(house, 10, 1);
        assertEquals(12, columns.size());
        assertEquals(List.of(new ScaffoldRoutePlanner.ColumnCandidate(3, 1, 49L), new ScaffoldRoutePlanner.ColumnCandidate(3, 0, 50L),
                new ScaffoldRoutePlanner.ColumnCandidate(3, 2, 50L), new ScaffoldRoutePlanner.ColumnCandidate(2, -1, 68L)), columns.subList(0, 4));

        ScaffoldRoutePlanner.Bounds square = ScaffoldRoutePlanner.bounds("w", 0, 0, 0, 4, 5, 4);
        assertTrue(ScaffoldRoutePlanner.onPreferredSide(square, -1, 2, 1, 2), "leans west");
        assertTrue(ScaffoldRoutePlanner.onPreferredSide(square, 2, 5, 2, 3), "leans south");
        assertTrue(ScaffoldRoutePlanner.onPreferredSide(square, 2, 5, 2, 2), "exact centre of a square: south");
        assertTrue(ScaffoldRoutePlanner.onPreferredSide(ScaffoldRoutePlanner.bounds("w", 0, 0, 0, 2, 5, 4), 3, 2, 1, 2), "exact centre, nearer east and west: east");
        assertTrue(ScaffoldRoutePlanner.onPreferredSide(square, 2, -1, 2, -7), "target north of it");
        assertFalse(ScaffoldRoutePlanner.onPreferredSide(square, 5, 2, 1, 2));

        // The max corner counts as inside, so x 4 of a 0 to 4 box is in and x 5 is out.
        assertTrue(ScaffoldRoutePlanner.insideHorizontal(square, 4, 0));
        assertFalse(ScaffoldRoutePlanner.insideHorizontal(square, 5, 0));
        // Equal arguments pass, a first argument one higher fails, and a negative first argument
        // passes.
        assertTrue(ScaffoldRoutePlanner.safeDrop(3, 3));
        assertFalse(ScaffoldRoutePlanner.safeDrop(4, 3));
        assertTrue(ScaffoldRoutePlanner.safeDrop(0, -2));
    }

    @Test
    void schedulersRunThroughTheBukkitSchedulerOnPaper() throws Exception {
        // This server is not regionized, so every helper goes through the Bukkit scheduler. Its
        // sync tasks run on the ticking thread, which lets a plain ArrayList collect the labels.
        assertFalse(PluginSchedulers.regionizedRuntime());
        List<String> ran = new ArrayList<>();
        PluginSchedulers.run(plugin, () -> ran.add("run"));
        PluginSchedulers.runLater(plugin, () -> ran.add("later"), 3L);
        BukkitTask timer = PluginSchedulers.runTimer(plugin, () -> ran.add("timer"), 1L, 2L);
        PluginSchedulers.runAtLocation(plugin, new Location(world, 0, 0, 0), () -> ran.add("location"));
        PluginSchedulers.runAtEntity(plugin, new Villager(new Location(world, 0, 0, 0)), () -> ran.add("entity"), () -> ran.add("retired"));
        CountDownLatch async = new CountDownLatch(1);
        // Only the async task uses the latch; the others record their labels in order.
        PluginSchedulers.runAsync(plugin, async::countDown);
        BukkitTask cancelled = PluginSchedulers.runLater(plugin, () -> ran.add("cancelled"), 2L);
        cancelled.cancel();

        for (int tick = 0; tick < 4; tick++) {
            server.tick();
        }
        // The two ticks after cancelling show that the timer fires only twice.
        timer.cancel();
        server.tick();
        server.tick();
        assertEquals(List.of("run", "timer", "location", "entity", "later", "timer"), ran);
        assertTrue(async.await(5, TimeUnit.SECONDS));
        assertTrue(timer.isCancelled() && timer.isSync());
    }

    @Test
    void villagerFocusLocksAndMovementProgress() {
        VillagerFocusLocks locks = new VillagerFocusLocks();
        Villager first = new Villager(new Location(world, 0, 64, 0));
        Villager second = new Villager(new Location(world, 1, 64, 0));
        // Locks are per villager: releasing one leaves the other focused, and clear removes them
        // all.
        locks.focus(first);
        locks.focus(second);
        locks.release(first);
        assertFalse(locks.focused(first.getUniqueId()));
        assertTrue(locks.focused(second.getUniqueId()));
        locks.clear();
        assertFalse(locks.focused(second.getUniqueId()));
        assertEquals(List.of(), VillagerFocusLocks.distractionMemories());

        // Each observe takes the villager id, its position, the target, the time in ms and the
        // stall threshold. As the expected values show, it answers whether the villager is
        // stalled, when it stopped making progress (0 while moving) and its recovery count.
        VillagerMovementProgressTracker tracker = new VillagerMovementProgressTracker();
        UUID id = UUID.randomUUID();
        Location target = new Location(world, 20.5, 64, 0.5);
        MovementProgress clear = new MovementProgress(false, 0L, 0);
        assertEquals(clear, tracker.observe(id, new Location(world, 0.5, 64, 0.5), target, 0L, 1000L));
        assertEquals(clear, tracker.observe(id, new Location(world, 5.5, 64, 0.5), target, 100L, 1000L));
        // 5.3 is in the same block as 5.5, so no progress is recorded from 200 ms. At 1200 exactly
        // 1000 ms have passed, and reaching the threshold of 1000 already counts as stalled.
        assertEquals(new MovementProgress(false, 200L, 0), tracker.observe(id, new Location(world, 5.3, 64, 0.5), target, 200L, 1000L));
        assertEquals(new MovementProgress(true, 200L, 0), tracker.observe(id, new Location(world, 5.4, 64, 0.5), target, 1200L, 1000L));
        // Recoveries count up per villager, and the checks below show the count survives later
        // movement.
        assertEquals(1, tracker.recordRecovery(id));
        assertEquals(2, tracker.recordRecovery(id));

        // Moving into a new block clears the stall time but keeps the count of 2. Going back to
        // the block it left starts a new stall at 1400, and a height change alone is no progress,
        // so by 2400 it is stalled again.
        assertEquals(new MovementProgress(false, 0L, 2), tracker.observe(id, new Location(world, 4.5, 64, 3.5), target, 1300L, 1000L), "a new block is no stall");
        assertEquals(new MovementProgress(false, 1400L, 2), tracker.observe(id, new Location(world, 5.5, 64, 0.5), target, 1400L, 1000L), "two-block oscillation");
        assertEquals(new MovementProgress(true, 1400L, 2), tracker.observe(id, new Location(world, 5.5, 66, 0.5), target, 2400L, 1000L), "vertical loop");

        // A new target or a new world starts over, and the final size of zero means no entry
        // remains for the villager afterwards.
        assertEquals(clear, tracker.observe(id, new Location(world, 5.5, 64, 0.5), new Location(world, -9, 64, 0), 2500L, 1000L), "target change");
        assertEquals(clear, tracker.observe(id, new Location(server.createWorld("nether"), 5.5, 64, 0.5), target, 2600L, 1000L), "world change");
        assertEquals(0, tracker.size());
    }

    @Test
    void optionalIntegrationStatusLabelsAndTheNpcBlockBridge() throws Exception {
        // Teamwork is loaded but not enabled, so each status label can be reached in turn. The
        // labels are disabled when the integration is switched off, unavailable when the named
        // plugin is absent, and installed-disabled before enabling. After that come degraded once
        // it is enabled without an NpcsApi service, and attached after one is registered.
        server.loadPlugins("dev/thunder/minecraftplugins/teamwork/plugin.yml");
        assertEquals("disabled", OptionalIntegration.serviceStatus("Teamwork", false, NpcsApi.class).stateLabel());
        assertEquals("unavailable", OptionalIntegration.serviceStatus("Npcs", true, NpcsApi.class).stateLabel());
        assertEquals("installed-disabled", OptionalIntegration.serviceStatus("Teamwork", true, NpcsApi.class).stateLabel());
        server.enablePlugins();
        assertEquals("degraded", OptionalIntegration.serviceStatus("Teamwork", true, NpcsApi.class).stateLabel());
        Location block = new Location(world, 1, 64, 1);
        // With no NpcsApi provider registered, the bridge answers false.
        assertFalse(NpcTemporaryBlockBridge.isTemporaryNpcBlock(block, plugin.getLogger()));

        // Registering the provider under the enabled Teamwork plugin is enough for both the status
        // check and the service lookup to find it.
        server.getServicesManager().register(NpcsApi.class, new TemporaryBlocks(block), server.getPluginManager().getPlugin("Teamwork"), ServicePriority.Normal);
        assertEquals("attached", OptionalIntegration.serviceStatus("Teamwork", true, NpcsApi.class).stateLabel());
        assertTrue(OptionalIntegration.service(NpcsApi.class).isPresent());
        assertTrue(NpcTemporaryBlockBridge.isTemporaryNpcBlock(block, plugin.getLogger()));
        assertFalse(NpcTemporaryBlockBridge.isTemporaryNpcBlock(new Location(world, 2, 64, 1), plugin.getLogger()));
        // A location without a world is expected to give false rather than an error.
        assertFalse(NpcTemporaryBlockBridge.isTemporaryNpcBlock(new Location(null, 1, 64, 1), plugin.getLogger()));
        server.stop();
    }

    /** An NPC plugin's provider: the blocks it placed for a while. */
    public static final class TemporaryBlocks implements NpcsApi {
        /**
         * The one block this provider reports as temporary.
         */
        private final Location block;

        TemporaryBlocks(Location block) {
            this.block = block;
        }

        @Override
        public boolean isTemporaryNpcBlock(Location location) {
            // Compares worlds by identity first. The short-circuit keeps distanceSquared, which
            // Bukkit rejects across different or null worlds, from being called in those cases,
            // and only an exact position match counts.
            return location.getWorld() == block.getWorld() && location.distanceSquared(block) == 0.0;
        }
    }
}
