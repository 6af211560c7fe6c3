// Stand-in for the server API: only the members that the plugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
