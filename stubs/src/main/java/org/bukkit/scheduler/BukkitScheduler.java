// Stand-in for the Bukkit API: runs tasks on the server's next tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    void runTask(JavaPlugin plugin, Runnable task);
}
