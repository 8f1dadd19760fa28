/*
 * Plugin entry point that wires together settings, messages, the sleep listener and a
 * once-per-tick time task. Enabling copies the default config files, parses settings and adjusts
 * each world's game rules before the listener and task start, since both read getSettings().
 * Game-rule values found the first time a world is processed are remembered and restored on
 * disable. The timecycleworld command either reloads everything or writes a new day length for the
 * player's world and then reloads.
 */
package ru.TelneNia.timeCycleWorld;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TimeCycleWorld extends JavaPlugin {

    private TimeCycleConfig settings;
    private TextConfig text;

    private TimeController timeController;
    /**
     * Scheduler id of the tick task, or -1 when none is scheduled.
     */
    private int taskId = -1;

    /**
     * Game-rule values as found before the plugin first changed them, one entry per world. They
     * are never overwritten, so reloads keep the true originals.
     */
    private final Map<World, Boolean> prevDoDaylightCycle = new HashMap<>();
    private final Map<World, Integer> prevSleepingPercentage = new HashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Passing false keeps an existing textconfig.yml instead of replacing it with the bundled
        // copy.
        saveResource("textconfig.yml", false);
        reloadInternal();

        getServer().getPluginManager().registerEvents(new SleepSkipListener(this), this);

        timeController = new TimeController(this);

        // Раз в тик. Внутри — дешёвая логика.
        taskId = getServer().getScheduler().scheduleSyncRepeatingTask(this, () -> {
            try {
                timeController.tick();
            } catch (Throwable t) {
                getLogger().severe("Ошибка в TimeController.tick(): " + t.getMessage());
                t.printStackTrace();
            }
        }, 1L, 1L);
    }

    @Override
    public void onDisable() {
        if (taskId != -1) {
            getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }

        // Возвращаем игровые правила обратно, чтобы не оставлять мир в подвешенном состоянии.
        for (World w : getServer().getWorlds()) {
            // Only worlds recorded in reloadInternal are restored, and each gets back both
            // remembered rules.
            if (prevDoDaylightCycle.containsKey(w)) {
                w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, prevDoDaylightCycle.get(w));
            }
            if (prevSleepingPercentage.containsKey(w)) {
                w.setGameRule(GameRule.PLAYERS_SLEEPING_PERCENTAGE, prevSleepingPercentage.get(w));
            }
        }
    }

    TimeCycleConfig getSettings() {
        return settings;
    }

    TextConfig text() {
        return text;
    }

    private void reloadInternal() {
        reloadConfig();
        this.settings = TimeCycleConfig.fromConfig(getConfig());

        if (this.text == null) {
            this.text = new TextConfig(this);
        }
        this.text.reload();

        for (World w : getServer().getWorlds()) {
            if (!prevDoDaylightCycle.containsKey(w)) {
                // A null rule value is recorded as the defaults true and 100.
                Boolean prev = w.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE);
                prevDoDaylightCycle.put(w, prev != null ? prev : true);
            }
            if (!prevSleepingPercentage.containsKey(w)) {
                Integer prev = w.getGameRuleValue(GameRule.PLAYERS_SLEEPING_PERCENTAGE);
                prevSleepingPercentage.put(w, prev != null ? prev : 100);
            }

            // Если плагин управляет временем — отключаем штатный daylight cycle, дабы не спорить с ванилью.
            // Otherwise the world gets back its own rule, so vanilla runs and the plugin adds the rest.
            if (settings.manageDaylightCycle) {
                w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            } else {
                // Restoring from the map also undoes a false written by an earlier reload in
                // full-control mode.
                w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, prevDoDaylightCycle.get(w));
            }

            // Чтобы ванильный пропуск ночи не срабатывал: 101% недостижимо.
            // А ускорение ночи делаем сами через setFullTime.
            w.setGameRule(GameRule.PLAYERS_SLEEPING_PERCENTAGE, 101);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("timecycleworld")) return false;

        // Both subcommands require timecycleworld.admin; any other argument shape prints the usage
        // text.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("timecycleworld.admin")) {
                text.send(sender, "no-permission", Map.of("perm", "timecycleworld.admin"));
                return true;
            }
            reloadInternal();
            text.send(sender, "reload-success", Map.of());
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("setdaylength")) {
            if (!sender.hasPermission("timecycleworld.admin")) {
                text.send(sender, "no-permission", Map.of("perm", "timecycleworld.admin"));
                return true;
            }
            if (!(sender instanceof Player player)) {
                text.send(sender, "setdaylength-not-player", Map.of());
                return true;
            }

            double minutes;
            try {
                // A comma is accepted as the decimal separator, so 1,5 parses as 1.5 minutes.
                minutes = Double.parseDouble(args[1].replace(',', '.'));
            } catch (NumberFormatException ex) {
                text.send(sender, "setdaylength-invalid-number", Map.of("value", args[1]));
                return true;
            }

            if (minutes <= 0.0) {
                text.send(sender, "setdaylength-invalid-value", Map.of("label", label));
                return true;
            }

            String worldName = player.getWorld().getName();

            // Пишем в config.yml для мира игрока
            getConfig().set("time.worlds." + worldName + ".day-length-minutes", minutes);
            // Clears any pause, so setting a length always resumes the clock for this world.
            getConfig().set("time.worlds." + worldName + ".paused", false);
            saveConfig();

            // Reloading re-parses the saved config, so the new rate applies from the next tick.
            reloadInternal();
            text.send(sender, "setdaylength-success",
                    Map.of("world", worldName, "minutes", String.valueOf(minutes)));
            return true;
        }

        text.send(sender, "usage", Map.of("label", label));
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!command.getName().equalsIgnoreCase("timecycleworld")) return null;

        // Returning an empty list rather than null offers no suggestions at all, not even the
        // server's default player names.
        if (!sender.hasPermission("timecycleworld.admin")) return List.of();

        if (args.length == 1) {
            // The typed text is lower-cased and matched as a prefix; an empty argument lists every
            // option.
            String prefix = args[0].toLowerCase();
            return List.of("reload", "setdaylength").stream()
                    .filter(s -> prefix.isEmpty() || s.startsWith(prefix))
                    .toList();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("setdaylength")) {
            String prefix = args[1].toLowerCase();
            return List.of("20", "10", "40", "60").stream()
                    .filter(s -> prefix.isEmpty() || s.startsWith(prefix))
                    .toList();
        }

        return List.of();
    }
}
