/* Stand-in for the Paper server API: runs tasks on the main thread's ticks (20 a second) or on a worker. The
 * stand-in server's tick loop calls tick(). */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler worker");
        t.setDaemon(true);
        return t;
    });
    private long now;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long delay, long period) {
            this.plugin = plugin; this.run = run; this.period = period; this.due = now + Math.max(0, delay);
        }

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
        public int getTaskId() { return id; }
    }

    /**
     * Accepts a disabled plugin, and its task is dropped at the next tick; Paper throws
     * IllegalPluginAccessException when scheduling.
     */
    private synchronized BukkitTask add(Plugin plugin, Runnable run, long delay, long period) {
        Task task = new Task(plugin, run, delay, period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    /**
     * Any period below 1 becomes 1 here; Paper turns 0 into 1 but runs a negative period only
     * once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, -1);
        workers.execute(() -> { if (!t.cancelled) task.run(); });
        return t;
    }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        runTask(plugin, () -> {
            try { result.complete(call.call()); } catch (Throwable e) { result.completeExceptionally(e); }
        });
        return result;
    }

    /** Runs the tasks due at this tick; called on the main thread. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            now++;
            tasks.removeIf(t -> t.cancelled || !t.plugin.isEnabled());
            for (Task t : tasks) if (t.due <= now) due.add(t);
            for (Task t : due) { if (t.period > 0) t.due = now + t.period; else tasks.remove(t); }
        }
        for (Task t : due) {
            try { t.run.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
    }
}
