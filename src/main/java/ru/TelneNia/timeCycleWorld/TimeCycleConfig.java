/*
 * Parses config.yml into a set of final time and sleep settings. fromConfig reads the time.worlds
 * section with day lengths in minutes or, when no time section exists, the older per-world
 * multiplier keys. It then reads the sleep-acceleration values with defaults and clamps them.
 * multiplierForWorld then answers the per-world rate that TimeController uses each tick.
 */
package ru.TelneNia.timeCycleWorld;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

final class TimeCycleConfig {
    private static final double VANILLA_DAY_LENGTH_MINUTES = 20.0;

    /**
     * True when the plugin drives the clock itself; false when vanilla runs and the plugin only
     * adds speed above it.
     */
    final boolean manageDaylightCycle;

    /**
     * Rate in game ticks per server tick for worlds absent from worldMultipliers; fromConfig never
     * leaves it negative.
     */
    final double defaultMultiplier;
    /**
     * Keyed by world name. In the new format each value is 20 divided by the world's day length in
     * minutes, or 0 when the world is paused.
     */
    final Map<String, Double> worldMultipliers;

    final boolean sleepAccelerationEnabled;
    final int sleepMinPlayers;
    final boolean resetPhantomsOnSleep;
    final boolean countSpectators;
    final boolean countSleepIgnored;

    /**
     * Range interpolated by the share of counted players asleep; fromConfig keeps min at least 0
     * and max at least min.
     */
    final double sleepMinMultiplier;
    final double sleepMaxMultiplier;

    private TimeCycleConfig(
            boolean manageDaylightCycle,
            double defaultMultiplier,
            Map<String, Double> worldMultipliers,
            boolean sleepAccelerationEnabled,
            int sleepMinPlayers,
            boolean resetPhantomsOnSleep,
            boolean countSpectators,
            boolean countSleepIgnored,
            double sleepMinMultiplier,
            double sleepMaxMultiplier
    ) {
        this.manageDaylightCycle = manageDaylightCycle;
        this.defaultMultiplier = defaultMultiplier;
        this.worldMultipliers = worldMultipliers;
        this.sleepAccelerationEnabled = sleepAccelerationEnabled;
        this.sleepMinPlayers = sleepMinPlayers;
        this.resetPhantomsOnSleep = resetPhantomsOnSleep;
        this.countSpectators = countSpectators;
        this.countSleepIgnored = countSleepIgnored;
        this.sleepMinMultiplier = sleepMinMultiplier;
        this.sleepMaxMultiplier = sleepMaxMultiplier;
    }

    static TimeCycleConfig fromConfig(FileConfiguration cfg) {
        boolean manageDaylightCycle = cfg.getBoolean("manage-daylight-cycle", true);

        double defaultMultiplier = 1.0;
        Map<String, Double> worldMultipliers = new HashMap<>();

        // Новый формат:
        // time:
        //   worlds:
        //     world:
        //       day-length-minutes: 20
        //       paused: false
        ConfigurationSection time = cfg.getConfigurationSection("time");
        // The presence of a time section alone selects the new format. default-multiplier and
        // worlds.* are then ignored, and unlisted worlds run at vanilla speed 1.0.
        if (time != null) {
            // defaultMultiplier считаем как ваниль, миры из списка ниже получают свои значения
            defaultMultiplier = toMultiplier(VANILLA_DAY_LENGTH_MINUTES, false);

            ConfigurationSection timeWorlds = cfg.getConfigurationSection("time.worlds");
            if (timeWorlds != null) {
                for (String worldName : timeWorlds.getKeys(false)) {
                    boolean paused = cfg.getBoolean("time.worlds." + worldName + ".paused", false);
                    // Example: day-length-minutes 40 gives 20 / 40 = 0.5, so time runs at half
                    // speed; 10 gives 2.0.
                    double dayLenMin = cfg.getDouble("time.worlds." + worldName + ".day-length-minutes", VANILLA_DAY_LENGTH_MINUTES);
                    worldMultipliers.put(worldName, toMultiplier(dayLenMin, paused));
                }
            }
        } else {
            // Старый формат: default-multiplier / worlds.<name>.multiplier
            defaultMultiplier = cfg.getDouble("default-multiplier", 1.0);

            ConfigurationSection worlds = cfg.getConfigurationSection("worlds");
            if (worlds != null) {
                for (String worldName : worlds.getKeys(false)) {
                    // A world without its own multiplier key inherits the default read above,
                    // taken before the clamping further down.
                    double mult = worlds.getDouble(worldName + ".multiplier", defaultMultiplier);
                    worldMultipliers.put(worldName, mult);
                }
            }
        }

        ConfigurationSection sleep = cfg.getConfigurationSection("sleep-acceleration");
        // With no sleep-acceleration section at all, acceleration and the rest-statistic reset are
        // on, spectators and sleep-ignored players are not counted, and the range is 5 to 80.
        boolean sleepEnabled = (sleep == null) || sleep.getBoolean("enabled", true);
        int minPlayers = (sleep == null) ? 1 : sleep.getInt("min-players", 1);
        boolean resetPhantomsOnSleep = (sleep == null) || sleep.getBoolean("reset-phantoms-on-sleep", true);
        boolean countSpectators = (sleep != null) && sleep.getBoolean("count-spectators", false);
        boolean countSleepIgnored = (sleep != null) && sleep.getBoolean("count-sleep-ignored", false);

        double sleepMin = (sleep == null) ? 5.0 : sleep.getDouble("min-multiplier", 5.0);
        double sleepMax = (sleep == null) ? 80.0 : sleep.getDouble("max-multiplier", 80.0);

        // Clamps: min-players below 1 becomes 1, a negative min-multiplier becomes 0, a max below
        // min is raised to min, and a negative default multiplier becomes 0.
        if (minPlayers < 1) minPlayers = 1;
        if (sleepMin < 0.0) sleepMin = 0.0;
        if (sleepMax < sleepMin) sleepMax = sleepMin;
        if (defaultMultiplier < 0.0) defaultMultiplier = 0.0;

        return new TimeCycleConfig(
                manageDaylightCycle,
                defaultMultiplier,
                worldMultipliers,
                sleepEnabled,
                minPlayers,
                resetPhantomsOnSleep,
                countSpectators,
                countSleepIgnored,
                sleepMin,
                sleepMax
        );
    }

    double multiplierForWorld(String worldName) {
        return worldMultipliers.getOrDefault(worldName, defaultMultiplier);
    }

    /**
     * Paused worlds and non-positive lengths give 0, which stops the clock in full-control mode.
     */
    private static double toMultiplier(double dayLengthMinutes, boolean paused) {
        if (paused) return 0.0;
        if (dayLengthMinutes <= 0.0) return 0.0;
        return VANILLA_DAY_LENGTH_MINUTES / dayLengthMinutes;
    }
}
