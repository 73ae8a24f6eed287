/*
 * Stand-in for Bukkit's scheduler. Each tick runs the tasks that are due: a task scheduled with
 * delay d first runs d ticks later (0: on the next tick), a repeating one then every period ticks.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static class Task {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new TreeMap<>();
    private int nextId = 1;
    private long currentTick;

    /**
     * The plugin argument is ignored, so tasks are not tied to a plug-in, as they are in Bukkit.
     */
    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(nextId, new Task(task, currentTick + Math.max(delay, 1), period));
        return nextId++;
    }

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        return scheduleSyncRepeatingTask(plugin, task, delay, -1);
    }

    public void cancelTask(int id) {
        tasks.remove(id);
    }

    public void tick() {
        currentTick++;
        for (Map.Entry<Integer, Task> e : new ArrayList<>(tasks.entrySet())) {
            Task task = e.getValue();
            if (tasks.get(e.getKey()) != task || task.next > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.next += task.period;
            } else {
                tasks.remove(e.getKey());
            }
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Task " + e.getKey() + " generated an exception", ex);
            }
        }
    }
}
