/*
 * Replaces vanilla night skipping: sleep-triggered instant skips are cancelled so TimeController
 * can speed the night up instead, and a successful night-time bed entry clears the player's rest
 * statistic when both sleep settings allow it.
 */
package ru.TelneNia.timeCycleWorld;

import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.world.TimeSkipEvent;

final class SleepSkipListener implements Listener {
    private final TimeCycleWorld plugin;

    SleepSkipListener(TimeCycleWorld plugin) {
        this.plugin = plugin;
    }

    // Модификация ванили: отменяем обычный мгновенный сдвиг ночи.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTimeSkip(TimeSkipEvent e) {
        // Only the sleep-triggered skip is cancelled; skips with any other reason pass through
        // unchanged.
        if (e.getSkipReason() == TimeSkipEvent.SkipReason.NIGHT_SKIP) {
            e.setCancelled(true);
        }
    }

    // Модификация ванили: сброс фантомов на кровати (только если успешно легли).
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedEnter(PlayerBedEnterEvent e) {
        TimeCycleConfig cfg = plugin.getSettings();

        if (!cfg.sleepAccelerationEnabled) return;
        if (!cfg.resetPhantomsOnSleep) return;

        // Running at MONITOR means the result seen here is final, so refused bed entries leave the
        // statistic untouched.
        if (e.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) return;

        World w = e.getPlayer().getWorld();
        if (!isNight(w)) return;

        // TIME_SINCE_REST обнуляем при успешном ложении ночью.
        e.getPlayer().setStatistic(Statistic.TIME_SINCE_REST, 0);
    }

    /**
     * True for world time in the inclusive range 12541 to 23458, the same window TimeController
     * checks.
     */
    private static boolean isNight(World world) {
        long t = world.getTime();
        return t >= 12541L && t <= 23458L;
    }
}
