// Stand-in for the Bukkit API: only the members TimeCycleWorld calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
