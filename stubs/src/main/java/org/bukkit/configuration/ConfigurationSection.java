// Stand-in for the Bukkit API: only the members TimeCycleWorld calls.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    ConfigurationSection getConfigurationSection(String path);

    void set(String path, Object value);
}
