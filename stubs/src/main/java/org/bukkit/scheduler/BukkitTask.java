// Stand-in for the Paper API: a task on the server's scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {

    boolean isCancelled();

    void cancel();
}
