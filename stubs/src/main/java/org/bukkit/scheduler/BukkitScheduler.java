// Stand-in for the Paper API: only what Alignments calls.
package org.bukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks as the server ticks; async ones on another thread. On a regionized (Folia) server the Bukkit
 * methods refuse, as there, and the global, region and async scheduler methods serve instead.
 */
public class BukkitScheduler implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger taskIds = new AtomicInteger();
    /**
     * One daemon thread runs the async tasks in turn, whereas Bukkit uses a pool of threads.
     */
    private final ExecutorService asyncThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final boolean regionized;
    private long currentTick;

    public BukkitScheduler(boolean regionized) {
        this.regionized = regionized;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkitTask(plugin, task, 0L, 0L, true);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkitTask(plugin, task, delay, 0L, true);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return bukkitTask(plugin, task, delay, period, true);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return bukkitTask(plugin, task, 0L, 0L, false);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return bukkitTask(plugin, task, delay, period, false);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 0L, 0L, true);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0L, true);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, periodTicks, true);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        // The location is ignored, so the task runs with the global ones on the next tick rather
        // than on the thread of the region that owns the location, as on Folia.
        return run(plugin, task);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        // Paper starts this task at once, but here it waits for the next tick.
        return schedule(plugin, task, 0L, 0L, false);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        // Wall-clock times become ticks of 50 ms, rounded down, so the task fires on ticks rather
        // than at exact times as in Paper. For example, 120 ms gives 2 ticks.
        return schedule(plugin, task, unit.toMillis(initialDelay) / 50L, Math.max(1L, unit.toMillis(period) / 50L), false);
    }

    /** Host side: one server tick runs every task that is due. */
    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.cancelled || task.nextTick > currentTick) {
                continue;
            }
            if (task.period > 0L) {
                task.nextTick += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.sync) {
                task.runBody();
            } else {
                asyncThread.execute(task::runBody);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    /** Host side: cancels a disabled plugin's tasks. */
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
    }

    private Task bukkitTask(Plugin plugin, Runnable task, long delay, long period, boolean sync) {
        if (regionized) {
            throw new UnsupportedOperationException("The Bukkit scheduler is not supported on a regionized server.");
        }
        return schedule(plugin, ignored -> task.run(), delay, period, sync);
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, boolean sync) {
        Task task = new Task(taskIds.incrementAndGet(), plugin, body, currentTick + Math.max(1L, delay), period, sync);
        tasks.add(task);
        return task;
    }

    private static final class Task implements BukkitTask, ScheduledTask {
        private final int id;
        private final Plugin owner;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private final boolean sync;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(int id, Plugin owner, Consumer<ScheduledTask> body, long nextTick, long period, boolean sync) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
            this.sync = sync;
        }

        private void runBody() {
            try {
                body.accept(this);
            } catch (RuntimeException exception) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " of " + owner.getName() + " threw an exception", exception);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
