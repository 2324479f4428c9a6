// Stand-in for the Paper server: one tick-based task queue behind the Bukkit, global-region and entity schedulers.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler, GlobalRegionScheduler {

    private final class Task implements ScheduledTask {

        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        long next;
        boolean done;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long next, long period) {
            this.plugin = plugin;
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public CancelledState cancel() {
            // Only two states are reported here. A task that already ran or is running still
            // answers CANCELLED_BY_CALLER, while Paper's ScheduledTask can give ALREADY_EXECUTED,
            // RUNNING or NEXT_RUNS_CANCELLED.
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            return CancelledState.CANCELLED_BY_CALLER;
        }

        @Override
        public boolean isCancelled() { return cancelled; }
    }

    private final ConsoleServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long now;

    Scheduler(ConsoleServer server) {
        this.server = server;
    }

    /** First run after max(1, delay) ticks; then every max(1, period) ticks when period is above 0. */
    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        synchronized (tasks) {
            // There is no check that the plugin is enabled, while Bukkit throws
            // IllegalPluginAccessException for a disabled plugin's tasks. Here such tasks are only
            // dropped at the next tick.
            Task task = new Task(plugin, body, now + Math.max(1, delay), period <= 0 ? 0 : Math.max(1, period));
            tasks.add(task);
            return task;
        }
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            now++;
            for (Task task : tasks) if (task.next <= now) due.add(task);
        }
        for (Task task : due) {
            if (!task.plugin.isEnabled()) task.cancelled = true;
            if (task.cancelled) continue;
            if (task.period > 0) task.next = now + task.period;
            else task.done = true;
            try {
                task.body.accept(task);
            } catch (Throwable e) {
                server.log.log(Level.WARNING, "Task of " + task.plugin.getDescription().getFullName() + " threw " + e, e);
            }
        }
        synchronized (tasks) {
            tasks.removeIf(task -> task.cancelled || task.done);
        }
    }

    void cancel(Plugin plugin) {
        synchronized (tasks) {
            for (Task task : tasks) if (task.plugin == plugin) task.cancelled = true;
            tasks.removeIf(task -> task.cancelled);
        }
    }

    void cancelAll() {
        synchronized (tasks) {
            tasks.forEach(task -> task.cancelled = true);
            tasks.clear();
        }
    }

    /** Runs next tick while the entity is still valid, else runs retired; null when it is not valid now. */
    ScheduledTask entity(BooleanSupplier valid, Plugin plugin, Consumer<ScheduledTask> body, Runnable retired) {
        if (!valid.getAsBoolean()) return null;
        return schedule(plugin, task -> {
            if (valid.getAsBoolean()) body.accept(task);
            else if (retired != null) retired.run();
        }, 1, 0);
    }

    private static BukkitTask bukkit(Task task) {
        return new BukkitTask() {
            @Override
            public boolean isCancelled() { return task.isCancelled(); }

            @Override
            public void cancel() { task.cancel(); }
        };
    }

    // ---- BukkitScheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkit(schedule(plugin, run -> task.run(), 1, 0));
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkit(schedule(plugin, run -> task.run(), delay, 0));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(schedule(plugin, run -> task.run(), delay, Math.max(1, period)));
    }

    // ---- GlobalRegionScheduler

    @Override
    public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, task -> run.run(), 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        // A delay of zero or below is raised to one tick here, as is the delay for runAtFixedRate,
        // while Paper's global region scheduler rejects it with IllegalArgumentException.
        return schedule(plugin, task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                        long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks));
    }
}
