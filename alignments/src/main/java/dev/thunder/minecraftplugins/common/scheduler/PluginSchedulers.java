/*
 * Routes Bukkit-style scheduling calls either to the classic Bukkit scheduler or, on a server
 * whose name or version matches one of two markers, to Paper's global-region, async, region or
 * entity schedulers. The runtime check runs once when the class is initialized, and every public
 * method branches on that cached flag. On the regionized path each ScheduledTask is wrapped in a
 * BukkitTask adapter, so callers get one return type either way. Those adapters take negative ids
 * from a shared counter, and their task bodies go through runSafely, which logs a RuntimeException
 * before rethrowing it.
 */
package dev.thunder.minecraftplugins.common.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class PluginSchedulers {

    /**
     * Counts down from -1 with getAndDecrement, so adapters get ids -1, -2, -3 and so on; both
     * adapter classes draw from this one counter.
     */
    private static final AtomicInteger TASK_IDS = new AtomicInteger(-1);
    private static final boolean REGIONIZED_RUNTIME = detectRegionizedRuntime();

    private PluginSchedulers() {
    }

    public static BukkitTask run(Plugin plugin, Runnable task) {
        if (!REGIONIZED_RUNTIME) {
            return Bukkit.getScheduler().runTask(plugin, task);
        }
        // Runs on the global region scheduler and is reported as sync, matching runTask on the
        // classic path.
        ScheduledTask scheduledTask = Bukkit.getGlobalRegionScheduler()
            .run(plugin, ignored -> runSafely(plugin, task));
        return wrap(plugin, true, scheduledTask);
    }

    public static BukkitTask runLater(Plugin plugin, Runnable task, long delayTicks) {
        if (!REGIONIZED_RUNTIME) {
            return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
        ScheduledTask scheduledTask = Bukkit.getGlobalRegionScheduler()
            .runDelayed(plugin, ignored -> runSafely(plugin, task), delayTicks);
        return wrap(plugin, true, scheduledTask);
    }

    public static BukkitTask runTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (!REGIONIZED_RUNTIME) {
            return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        }
        // Delay and period are clamped to at least 1 tick here, while the classic path passes them
        // through unchanged; a delay of 0 therefore starts one tick later on this path.
        ScheduledTask scheduledTask = Bukkit.getGlobalRegionScheduler()
            .runAtFixedRate(
                plugin,
                ignored -> runSafely(plugin, task),
                Math.max(1L, delayTicks),
                Math.max(1L, periodTicks)
            );
        return wrap(plugin, true, scheduledTask);
    }

    public static BukkitTask runAsync(Plugin plugin, Runnable task) {
        if (!REGIONIZED_RUNTIME) {
            return Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
        ScheduledTask scheduledTask = Bukkit.getAsyncScheduler()
            .runNow(plugin, ignored -> runSafely(plugin, task));
        return wrap(plugin, false, scheduledTask);
    }

    public static BukkitTask runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (!REGIONIZED_RUNTIME) {
            return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        }
        // The async scheduler takes wall-clock time rather than ticks, so both values are
        // converted to milliseconds; a delay of 0 and a period of 20 become 50 ms and 1000 ms.
        ScheduledTask scheduledTask = Bukkit.getAsyncScheduler()
            .runAtFixedRate(
                plugin,
                ignored -> runSafely(plugin, task),
                ticksToMillis(delayTicks),
                ticksToMillis(periodTicks),
                TimeUnit.MILLISECONDS
            );
        return wrap(plugin, false, scheduledTask);
    }

    public static BukkitTask runAtLocation(Plugin plugin, Location location, Runnable task) {
        // Without regions the location is ignored and the task simply runs through run on the main
        // scheduler.
        if (!REGIONIZED_RUNTIME) {
            return run(plugin, task);
        }
        ScheduledTask scheduledTask = Bukkit.getRegionScheduler()
            .run(plugin, location, ignored -> runSafely(plugin, task));
        return wrap(plugin, true, scheduledTask);
    }

    public static BukkitTask runAtEntity(Plugin plugin, Entity entity, Runnable task, Runnable retired) {
        // On the classic path the retired callback is never used; only the regionized entity
        // scheduler receives it.
        if (!REGIONIZED_RUNTIME) {
            return run(plugin, task);
        }
        ScheduledTask scheduledTask = entity.getScheduler()
            .run(plugin, ignored -> runSafely(plugin, task), retired);
        // A null result means the entity scheduler did not accept the task; a placeholder handle
        // that reports cancelled is returned so callers still get a non-null BukkitTask.
        if (scheduledTask == null) {
            return new CancelledBukkitTask(TASK_IDS.getAndDecrement(), plugin, true);
        }
        return wrap(plugin, true, scheduledTask);
    }

    public static boolean regionizedRuntime() {
        return REGIONIZED_RUNTIME;
    }

    /**
     * The sync flag only feeds isSync: it is true for global, region and entity tasks and false
     * for async ones.
     */
    private static BukkitTask wrap(Plugin plugin, boolean sync, ScheduledTask task) {
        return new RegionizedBukkitTask(TASK_IDS.getAndDecrement(), plugin, sync, task);
    }

    /**
     * Uses 50 ms per tick, with a floor of one tick: 0 gives 50 ms, 3 gives 150 ms.
     */
    private static long ticksToMillis(long ticks) {
        return Math.max(1L, ticks) * 50L;
    }

    /**
     * Only regionized tasks pass through here. The exception is rethrown after logging, so the
     * scheduler still sees the failure.
     */
    private static void runSafely(Plugin plugin, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Scheduled task failed.", exception);
            throw exception;
        }
    }

    /**
     * Both strings are lowercased with Locale.ROOT, which makes the match case-insensitive
     * regardless of the server's default locale.
     */
    private static boolean detectRegionizedRuntime() {
        String name = Bukkit.getName().toLowerCase(Locale.ROOT);
        String version = Bukkit.getVersion().toLowerCase(Locale.ROOT);
        return name.contains("folia")
            || name.contains("stormserver")
            || version.contains("folia")
            || version.contains("stormserver");
    }

    /**
     * Adapts a Paper ScheduledTask to the BukkitTask interface. cancel sets a local flag and then
     * forwards to the wrapped task.
     */
    private static final class RegionizedBukkitTask implements BukkitTask {

        private final int taskId;
        private final Plugin owner;
        private final boolean sync;
        private final ScheduledTask task;
        /**
         * Volatile so that a cancel made on one thread is seen by isCancelled on another.
         */
        private volatile boolean cancelled;

        private RegionizedBukkitTask(int taskId, Plugin owner, boolean sync, ScheduledTask task) {
            this.taskId = taskId;
            this.owner = owner;
            this.sync = sync;
            this.task = task;
        }

        @Override
        public int getTaskId() {
            return this.taskId;
        }

        @Override
        public Plugin getOwner() {
            return this.owner;
        }

        @Override
        public boolean isSync() {
            return this.sync;
        }

        @Override
        public boolean isCancelled() {
            // Also reports cancelled when the ScheduledTask was cancelled directly, without going
            // through this wrapper.
            return this.cancelled || this.task.isCancelled();
        }

        @Override
        public void cancel() {
            this.cancelled = true;
            this.task.cancel();
        }
    }

    /**
     * Handle for a task that was never scheduled. isCancelled is always true, and cancel does
     * nothing.
     */
    private static final class CancelledBukkitTask implements BukkitTask {

        private final int taskId;
        private final Plugin owner;
        private final boolean sync;

        private CancelledBukkitTask(int taskId, Plugin owner, boolean sync) {
            this.taskId = taskId;
            this.owner = owner;
            this.sync = sync;
        }

        @Override
        public int getTaskId() {
            return this.taskId;
        }

        @Override
        public Plugin getOwner() {
            return this.owner;
        }

        @Override
        public boolean isSync() {
            return this.sync;
        }

        @Override
        public boolean isCancelled() {
            return true;
        }

        @Override
        public void cancel() {
        }
    }
}
