// Stand-in for the Bukkit API: the two game rules TimeCycleWorld changes.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class);
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>("playersSleepingPercentage", Integer.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * Bukkit resolves every rule name; here any name but these two gives null.
     */
    public static GameRule<?> getByName(String name) {
        for (GameRule<?> rule : new GameRule<?>[] {DO_DAYLIGHT_CYCLE, PLAYERS_SLEEPING_PERCENTAGE}) {
            if (rule.name.equals(name)) return rule;
        }
        return null;
    }
}
