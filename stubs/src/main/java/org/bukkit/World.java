// Stand-in for the Bukkit API: only the members TimeCycleWorld calls.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public interface World {
    String getName();

    long getTime();

    long getFullTime();

    void setFullTime(long time);

    List<Player> getPlayers();

    <T> T getGameRuleValue(GameRule<T> rule);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);
}
