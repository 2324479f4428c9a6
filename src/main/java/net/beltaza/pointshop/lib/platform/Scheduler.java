package net.beltaza.pointshop.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks on Paper's main thread, or on Folia's global region and entity
 * schedulers.
 */
public final class Scheduler {

    /** A scheduled task on either platform. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = detectFolia();

    private Scheduler() {}

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the task after delayTicks, then every periodTicks, until it is cancelled. */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, t -> task.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
            return scheduled::cancel;
        }
        BukkitTask scheduled = Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return scheduled::cancel;
    }

    /** Runs the task once after delayTicks. */
    public static Task later(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA) {
            ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler()
                    .runDelayed(plugin, t -> task.run(), Math.max(1, delayTicks));
            return scheduled::cancel;
        }
        BukkitTask scheduled = Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        return scheduled::cancel;
    }

    /** Server-wide work: the global region on Folia, the main thread otherwise. */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Work on an entity: its own scheduler on Folia, the main thread otherwise. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) entity.getScheduler().run(plugin, t -> task.run(), null);
        else Bukkit.getScheduler().runTask(plugin, task);
    }
}
