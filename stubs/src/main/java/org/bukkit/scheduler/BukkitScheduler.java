// Stand-in for the Bukkit 1.12.2 API: runs tasks on the server's main thread, one tick every 50 ms
// (the server calls tick()), after a delay in ticks or repeatedly, and tasks marked async on a thread pool.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, BukkitTask> tasks = new ConcurrentSkipListMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private BukkitTask schedule(Runnable task, long delay, long period) {
        BukkitTask handle = new BukkitTask(ids.incrementAndGet(), task, currentTick + Math.max(1, delay), period);
        tasks.put(handle.getTaskId(), handle);
        return handle;
    }

    /**
     * The plugin is ignored, so tasks of a disabled or null plugin are still scheduled; Bukkit
     * throws for those.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask handle = new BukkitTask(ids.incrementAndGet(), task, 0, 0);
        tasks.put(handle.getTaskId(), handle);
        // Starts at once, without waiting for the next tick as Bukkit does.
        async.execute(() -> {
            if (tasks.remove(handle.getTaskId()) != null && !handle.isCancelled()) {
                run(handle);
            }
        });
        return handle;
    }

    public void cancelTask(int taskId) {
        BukkitTask task = tasks.remove(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    /** One tick of the main thread: runs, in the order they were given, the sync tasks that are due. */
    public void tick() {
        long now = ++currentTick;
        for (BukkitTask task : tasks.values()) {
            if (task.isCancelled()) {
                tasks.remove(task.getTaskId());
            } else if (task.nextRun > 0 && task.nextRun <= now) {
                if (task.period > 0) {
                    task.nextRun = now + task.period;
                } else {
                    tasks.remove(task.getTaskId());
                }
                run(task);
            }
        }
    }

    private static void run(BukkitTask task) {
        try {
            task.task.run();
        } catch (Throwable e) {
            System.err.println("Task #" + task.getTaskId() + " generated an exception");
            e.printStackTrace();
        }
    }
}
