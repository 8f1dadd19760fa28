// Stand-in for the Bukkit API: only the members TimeCycleWorld calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    World getWorld();

    void setStatistic(Statistic statistic, int newValue);

    GameMode getGameMode();

    boolean isSleepingIgnored();

    boolean isDead();

    boolean isSleeping();

    String getLocale();
}
