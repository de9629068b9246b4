// Stands in for Paper's scheduler: tasks run as the server advances ticks (20 a second), the first on the next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable work) {
        return runTaskTimer(plugin, work, 1L, -1L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable work, long delay) {
        return runTaskTimer(plugin, work, delay, -1L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable work, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, work, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** Advances one tick and runs every task due by then, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (!task.cancelled && task.nextRun <= currentTick) {
                task.work.run();
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    task.cancelled = true;
                }
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
