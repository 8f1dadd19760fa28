// Stand-in for the Bukkit API: the statistic TimeCycleWorld resets.
package org.bukkit;

public enum Statistic {
    TIME_SINCE_REST
}
