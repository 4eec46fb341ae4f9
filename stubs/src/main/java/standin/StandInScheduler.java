// Stand-in for the Paper server API: the tick scheduler; sync tasks run when the server ticks, async ones on a worker thread.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long next, long period) {
            this.id = ++lastId;
            this.owner = owner;
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    /**
     * Async tasks run one at a time, in the order they were submitted, on a single daemon thread.
     * Bukkit's scheduler hands them to a thread pool instead, so there they can run side by side.
     */
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in async");
        t.setDaemon(true);
        return t;
    });
    private int lastId;
    private long tick;

    /** Runs the sync tasks due at this tick, in the order they were scheduled. */
    void tick(long now) {
        tick = now;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.next <= now) {
                    due.add(t);
                }
            }
        }
        due.sort(Comparator.comparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            if (t.period > 0) {
                t.next = now + t.period;
            } else {
                t.cancelled = true;
            }
            try {
                t.body.run();
            } catch (RuntimeException | LinkageError e) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " threw an exception", e);
            }
        }
    }

    private Task add(Plugin plugin, Runnable body, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(plugin, body, tick + Math.max(1, delay), period);
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(plugin, task, tick, 0);
        async.submit(() -> {
            if (t.cancelled) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING, "Async task for " + plugin.getName() + " threw an exception", e);
            }
        });
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        // Only sync tasks are marked here, so an async task that has already been submitted still
        // runs. Bukkit's cancelTasks also cancels a plugin's pending async tasks.
        synchronized (tasks) {
            tasks.forEach(t -> t.cancelled |= t.owner == plugin);
        }
    }

    /** Waits for the async work handed out so far. */
    void drainAsync() {
        try {
            async.submit(() -> { }).get();
        } catch (Exception ignored) {
            // nothing more to wait for
        }
    }
}
