// Stand-in for the server API: only the members that the plugin calls.
package org.bukkit.command;

public interface CommandSender {

    boolean hasPermission(String name);

    void sendMessage(String message);
}
