// Stand-in for a Bukkit server: three worlds, the plugins in plugins/, a tick, and a console on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.event.world.TimeSkipEvent.SkipReason;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Handler(Listener listener, Method method, EventHandler info) {}

    private record PluginCommand(JavaPlugin plugin, Command command, String usage) {}

    private static final class Task {
        final Runnable run;
        final long period;
        long due;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }
    }

    private final File folder;
    private final PrintStream out;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private long currentTick;
    private int lastTaskId;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.add(new StandInWorld(name));
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.load(jar.toURI().toURL());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
        server.stop();
    }

    /** Loads a plugin jar (or classes folder) as its plugin.yml says, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(URL jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + yml.get("name")));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, entry) ->
                commands.put(name, new PluginCommand(plugin, new Command(name) {}, entry == null ? null : (String) entry.get("usage"))));
        plugins.add(plugin);
        plugin.onEnable();
    }

    /**
     * Unlike a Bukkit shutdown, this calls onDisable without cancelling the plugins' tasks or
     * removing their listeners, then prints each world's time and the two rules. Console lines and
     * ticks still work afterwards.
     */
    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        run("time");
        run("gamerule doDaylightCycle");
        run("gamerule playersSleepingPercentage");
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] a = line.trim().split(" +");
        switch (a[0]) {
            case "join" -> {
                StandInPlayer p = new StandInPlayer(a[1], world(a[2]), a[3]);
                players.put(a[1], p);
                p.world.players.add(p);
            }
            case "op" -> player(a[1]).op = true;
            case "gamemode" -> player(a[2]).mode = GameMode.valueOf(a[1].toUpperCase());
            case "bed" -> {
                StandInPlayer p = player(a[1]);
                PlayerBedEnterEvent e = new PlayerBedEnterEvent(p, isNight(p.world) ? BedEnterResult.OK : BedEnterResult.NOT_POSSIBLE_NOW);
                callEvent(e);
                p.sleeping = e.getBedEnterResult() == BedEnterResult.OK && !e.isCancelled();
                out.println(a[1] + " bed " + e.getBedEnterResult());
            }
            case "wake" -> player(a[1]).sleeping = false;
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) tick();
            }
            case "time" -> {
                for (World w : worlds) {
                    if (a.length == 1) {
                        out.println(w.getName() + " time " + w.getTime() + " full " + w.getFullTime());
                        continue;
                    }
                    TimeSkipEvent e = new TimeSkipEvent(SkipReason.COMMAND);
                    callEvent(e);
                    if (!e.isCancelled()) w.setFullTime(Long.parseLong(a[2]));
                }
            }
            case "gamerule" -> {
                GameRule<?> rule = GameRule.getByName(a[1]);
                for (World w : worlds) {
                    if (a.length == 2) out.println(w.getName() + " " + a[1] + " " + w.getGameRuleValue(rule));
                    else ((StandInWorld) w).rules.put(rule, rule.getType() == Boolean.class ? Boolean.valueOf(a[2]) : Integer.valueOf(a[2]));
                }
            }
            case "stat" -> out.println(a[1] + " TIME_SINCE_REST " + player(a[1]).sinceRest);
            case "as" -> command(player(a[1]), Arrays.copyOfRange(a, 2, a.length));
            case "tab" -> {
                CommandSender sender = a[1].equals("as") ? player(a[2]) : console;
                int at = sender == console ? 1 : 3;
                String[] args = Arrays.copyOfRange(a, at + 1, a.length + (line.endsWith(" ") ? 1 : 0));
                if (line.endsWith(" ")) args[args.length - 1] = "";
                PluginCommand c = commands.get(a[at]);
                out.println(c.plugin.onTabComplete(sender, c.command, a[at], args));
            }
            default -> command(console, a);
        }
    }

    private void command(CommandSender sender, String[] a) {
        PluginCommand c = commands.get(a[0]);
        if (c == null) {
            out.println("Unknown command");
        } else if (!c.plugin.onCommand(sender, c.command, a[0], Arrays.copyOfRange(a, 1, a.length)) && c.usage != null) {
            sender.sendMessage(c.usage.replace("<command>", a[0]));
        }
    }

    private void tick() {
        currentTick++;
        for (World w : worlds) {
            if (w.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)) w.setFullTime(w.getFullTime() + 1);
            int counted = 0;
            int asleep = 0;
            for (StandInPlayer p : ((StandInWorld) w).players) {
                if (!p.sleeping) p.sinceRest++;
                else if (!isNight(w)) p.sleeping = false;
                if (p.mode == GameMode.SPECTATOR || p.sleepingIgnored) continue;
                counted++;
                if (p.sleeping) asleep++;
            }
            // A Bukkit server skips the night only after the sleepers have lain in bed for 100
            // ticks; here the skip is tried on the first tick the share is met.
            if (asleep >= Math.max(1, Math.ceil(counted * w.getGameRuleValue(GameRule.PLAYERS_SLEEPING_PERCENTAGE) / 100.0))) {
                TimeSkipEvent e = new TimeSkipEvent(SkipReason.NIGHT_SKIP);
                callEvent(e);
                if (!e.isCancelled()) w.setFullTime(w.getFullTime() + 24000 - w.getTime());
            }
        }
        // Tasks run after the worlds here, whereas a Bukkit server runs its scheduled tasks before
        // ticking the worlds.
        for (Task t : new ArrayList<>(tasks.values())) {
            if (t.due > currentTick) continue;
            t.due += t.period;
            t.run.run();
        }
    }

    private static boolean isNight(World w) {
        return w.getTime() >= 12541 && w.getTime() <= 23458;
    }

    private World world(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElseThrow();
    }

    public StandInPlayer player(String name) {
        return players.get(name);
    }

    /** Passes the event to the registered handlers, LOWEST to MONITOR. */
    public void callEvent(Object event) {
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            // Bukkit catches and logs a handler's exception and goes on to the next handler; here
            // the exception propagates wrapped in an IllegalStateException, ending the dispatch.
            try {
                h.method.invoke(h.listener, event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info.priority()));
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        tasks.put(++lastTaskId, new Task(task, currentTick + delay, period));
        return lastTaskId;
    }

    @Override
    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    private static final class StandInWorld implements World {
        final String name;
        final List<StandInPlayer> players = new ArrayList<>();
        final Map<GameRule<?>, Object> rules = new HashMap<>(Map.of(GameRule.DO_DAYLIGHT_CYCLE, true, GameRule.PLAYERS_SLEEPING_PERCENTAGE, 100));
        long fullTime;

        StandInWorld(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getTime() {
            return fullTime % 24000;
        }

        @Override
        public long getFullTime() {
            return fullTime;
        }

        @Override
        public void setFullTime(long time) {
            fullTime = time;
        }

        @Override
        public List<org.bukkit.entity.Player> getPlayers() {
            return new ArrayList<>(players);
        }

        @Override
        public <T> T getGameRuleValue(GameRule<T> rule) {
            return rule.getType().cast(rules.get(rule));
        }

        @Override
        public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
            rules.put(rule, newValue);
            return true;
        }
    }

    /** A player; no console line makes one sleep-ignored, and none dies. */
    public final class StandInPlayer implements org.bukkit.entity.Player {
        final String name;
        final StandInWorld world;
        final String locale;
        boolean op;
        boolean sleeping;
        public boolean sleepingIgnored;
        GameMode mode = GameMode.SURVIVAL;
        int sinceRest;

        StandInPlayer(String name, World world, String locale) {
            this.name = name;
            this.world = (StandInWorld) world;
            this.locale = locale;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        /**
         * The permission name is ignored: ops hold every permission and others none, where Bukkit
         * also applies each permission's declared default and any granted permissions.
         */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public void setStatistic(Statistic statistic, int newValue) {
            sinceRest = newValue;
        }

        @Override
        public GameMode getGameMode() {
            return mode;
        }

        @Override
        public boolean isSleepingIgnored() {
            return sleepingIgnored;
        }

        @Override
        public boolean isDead() {
            return false;
        }

        @Override
        public boolean isSleeping() {
            return sleeping;
        }

        @Override
        public String getLocale() {
            return locale;
        }
    }
}
