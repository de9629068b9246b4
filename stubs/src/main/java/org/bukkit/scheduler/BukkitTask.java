// Stands in for Paper's BukkitTask.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A class here, where Paper's BukkitTask is an interface.
 */
public class BukkitTask {
    final JavaPlugin owner;
    final Runnable work;
    final long period;
    long nextRun;
    boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable work, long nextRun, long period) {
        this.owner = owner;
        this.work = work;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
