/*
 * Advances every loaded world's clock once per server tick at a configurable rate. tick() reads
 * the current settings, takes the world's multiplier, scales it up while enough players sleep at
 * night, and passes the result to addFullTime. addFullTime keeps each world's fractional remainder
 * in a map, so rates below one tick still add up over time.
 */
package ru.TelneNia.timeCycleWorld;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class TimeController {
    private final TimeCycleWorld plugin;
    private final Map<World, Double> fractional = new HashMap<>();

    TimeController(TimeCycleWorld plugin) {
        this.plugin = plugin;
    }

    void tick() {
        TimeCycleConfig cfg = plugin.getSettings();

        for (World world : plugin.getServer().getWorlds()) {
            double baseMultiplier = cfg.multiplierForWorld(world.getName());
            // In compatibility mode a world with a zero multiplier is left entirely to vanilla. In
            // full-control mode it continues, but a zero rate adds nothing, so a paused world
            // stays paused even with sleepers.
            if (baseMultiplier <= 0.0 && !cfg.manageDaylightCycle) continue;

            double effectiveMultiplier = baseMultiplier;

            if (cfg.sleepAccelerationEnabled && isNight(world)) {
                SleepStats s = computeSleepStats(world.getPlayers(), cfg);
                if (s.total >= cfg.sleepMinPlayers && s.sleeping > 0) {
                    double ratio = (s.total == 0) ? 0.0 : ((double) s.sleeping / s.total);
                    // Example with min 5 and max 80: 1 of 4 players asleep gives ratio 0.25 and 5
                    // + 75 × 0.25 = 23.75, so a base rate of 1.0 becomes 23.75 ticks per tick.
                    double sleepMultiplier = lerp(cfg.sleepMinMultiplier, cfg.sleepMaxMultiplier, ratio);
                    effectiveMultiplier *= sleepMultiplier;
                }
            }

            if (!cfg.manageDaylightCycle) {
                // В режиме совместимости добавляем только “сверх ванили”
                if (effectiveMultiplier > 1.0) {
                    // Vanilla already moves time by one tick here, so only the excess is added;
                    // rates at or below 1.0 add nothing.
                    addFullTime(world, effectiveMultiplier - 1.0);
                }
                continue;
            }

            // Полное управление временем (длина игрового дня + пауза + ускорение)
            addFullTime(world, effectiveMultiplier);
        }
    }

    private void addFullTime(World world, double ticksPerTick) {
        if (ticksPerTick <= 0.0) return;

        double carry = fractional.getOrDefault(world, 0.0);
        double total = carry + ticksPerTick;

        // Example: rate 0.5 adds 0 and 1 on alternate ticks, since the carried 0.5 plus 0.5 floors
        // to 1 with 0 left over.
        long whole = (long) Math.floor(total);
        double rest = total - whole;

        fractional.put(world, rest);

        if (whole <= 0) return;
        world.setFullTime(world.getFullTime() + whole);
    }

    private static boolean isNight(World world) {
        long t = world.getTime();
        return t >= 12541L && t <= 23458L;
    }

    private static double lerp(double a, double b, double t) {
        if (t < 0.0) t = 0.0;
        if (t > 1.0) t = 1.0;
        return a + (b - a) * t;
    }

    private static SleepStats computeSleepStats(List<Player> players, TimeCycleConfig cfg) {
        int total = 0;
        int sleeping = 0;

        for (Player p : players) {
            if (!cfg.countSpectators && p.getGameMode() == GameMode.SPECTATOR) continue;
            if (!cfg.countSleepIgnored && p.isSleepingIgnored()) continue;
            if (p.isDead()) continue;

            total++;
            if (p.isSleeping()) sleeping++;
        }
        return new SleepStats(total, sleeping);
    }

    private record SleepStats(int total, int sleeping) {}
}
