// Stand-in for the Bukkit 1.12.2 API: a task given to the scheduler, by which it can be cancelled.
package org.bukkit.scheduler;

public class BukkitTask {
    private final int taskId;
    final Runnable task;
    final long period;
    volatile long nextRun;
    private volatile boolean cancelled;

    BukkitTask(int taskId, Runnable task, long nextRun, long period) {
        this.taskId = taskId;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
