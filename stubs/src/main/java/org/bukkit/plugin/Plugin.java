// Stand-in for the Bukkit API: TimeCycleWorld only passes itself as a Plugin.
package org.bukkit.plugin;

public interface Plugin {
}
