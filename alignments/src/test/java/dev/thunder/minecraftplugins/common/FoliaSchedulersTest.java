/*
 * Checks that PluginSchedulers, on a server that reports a regionized runtime, routes plain,
 * delayed, repeating, location, entity and async tasks away from the Bukkit scheduler, which
 * refuses work there. Everything is scheduled up front, six ticks run with the repeating task
 * cancelled after the fourth, and the order of recorded labels is compared. It also checks that
 * cancelled tasks and tasks for a removed entity never run, and that async work runs off the test
 * thread.
 */
package dev.thunder.minecraftplugins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Villager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in its own JVM, whose stand-in server says it is Folia (see the folia execution in alignments/pom.xml). */
class FoliaSchedulersTest {
    @TempDir
    Path folder;

    @Test
    void regionizedServersRunTasksThroughTheGlobalRegionEntityAndAsyncSchedulers() throws Exception {
        Server server = new Server(folder.toFile());
        // An empty anonymous subclass is enough; init gives it the server, a name and a data
        // folder.
        JavaPlugin plugin = new JavaPlugin() {
        };
        plugin.init(server, "Villages", folder.toFile());
        Location origin = new Location(server.getWorld("world"), 0, 64, 0);
        assertTrue(PluginSchedulers.regionizedRuntime());
        // Direct use of the Bukkit scheduler must fail, so any label recorded below came through
        // another scheduler.
        assertThrows(UnsupportedOperationException.class, () -> server.getScheduler().runTask(plugin, () -> { }));

        // Thread-safe, because async tasks add to it from other threads.
        List<String> ran = new CopyOnWriteArrayList<>();
        PluginSchedulers.run(plugin, () -> ran.add("global"));
        PluginSchedulers.runLater(plugin, () -> ran.add("later"), 3L);
        BukkitTask timer = PluginSchedulers.runTimer(plugin, () -> ran.add("timer"), 0L, 2L);
        PluginSchedulers.runAtLocation(plugin, origin, () -> ran.add("region"));
        // A live villager runs the entity task. A removed one is expected to yield a task that is
        // already cancelled and that records neither label.
        PluginSchedulers.runAtEntity(plugin, new Villager(origin), () -> ran.add("entity"), () -> ran.add("retired"));
        Villager gone = new Villager(origin);
        gone.remove();
        BukkitTask retired = PluginSchedulers.runAtEntity(plugin, gone, () -> ran.add("gone"), () -> ran.add("retired"));
        BukkitTask cancelled = PluginSchedulers.runLater(plugin, () -> ran.add("cancelled"), 1L);
        cancelled.cancel();
        // Two counts: one from the single async task and at least one from the async timer.
        CountDownLatch async = new CountDownLatch(2);
        List<String> asyncThreads = new CopyOnWriteArrayList<>();
        PluginSchedulers.runAsync(plugin, () -> {
            asyncThreads.add(Thread.currentThread().getName());
            async.countDown();
        });
        BukkitTask asyncTimer = PluginSchedulers.runAsyncTimer(plugin, async::countDown, 1L, 1L);

        for (int tick = 0; tick < 4; tick++) {
            server.tick();
        }
        // The two ticks after cancelling show that the repeating task does not fire a third time.
        timer.cancel();
        server.tick();
        server.tick();
        assertTrue(async.await(5, TimeUnit.SECONDS));
        asyncTimer.cancel();

        assertEquals(List.of("global", "timer", "region", "entity", "later", "timer"), ran);
        assertTrue(retired.isCancelled());
        assertTrue(cancelled.isCancelled() && timer.isCancelled());
        // The async task ran on a thread other than the test's own.
        assertNotEquals(Thread.currentThread().getName(), asyncThreads.getFirst());
    }
}
