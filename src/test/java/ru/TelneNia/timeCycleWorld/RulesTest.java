package ru.TelneNia.timeCycleWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, grouped by class. */
class RulesTest {
    /**
     * Holds the YAML file written by config() and each TestServer's plugin folder.
     */
    @TempDir
    Path dir;

    /**
     * Each call overwrites the same config.yml and parses it just as the plugin's config would be
     * read.
     */
    private TimeCycleConfig config(String yaml) throws Exception {
        Path file = Files.writeString(dir.resolve("config.yml"), yaml);
        return TimeCycleConfig.fromConfig(YamlConfiguration.loadConfiguration(file.toFile()));
    }

    @Test
    void timeCycleConfigSectionsDefaultsAndClamps() throws Exception {
        // With a time section, worlds.a's multiplier 4 and default-multiplier 3 are ignored. 10
        // minutes gives 2.0, 0 minutes and paused both give 0.0, and the unlisted d gets 1.0.
        TimeCycleConfig c = config("default-multiplier: 3\nworlds: {a: {multiplier: 4}}\ntime: {worlds: {a: {day-length-minutes: 10}, b: {day-length-minutes: 0}, c: {paused: true}}}");
        assertEquals(2.0, c.multiplierForWorld("a"));
        assertEquals(0.0, c.multiplierForWorld("b"));
        assertEquals(0.0, c.multiplierForWorld("c"));
        assertEquals(1.0, c.multiplierForWorld("d"));
        // Without a time section the older keys apply: a's empty section takes default-multiplier
        // as it stands, -2, b keeps 4, and unlisted d gets 0.0. Sleep limits below their floors
        // rise to 1 player and 0.0 multipliers.
        c = config("default-multiplier: -2\nworlds: {a: {}, b: {multiplier: 4}}\nsleep-acceleration: {min-players: 0, min-multiplier: -1, max-multiplier: -5}");
        assertEquals(-2.0, c.multiplierForWorld("a"));
        assertEquals(4.0, c.multiplierForWorld("b"));
        assertEquals(0.0, c.multiplierForWorld("d"));
        assertEquals(1, c.sleepMinPlayers);
        assertEquals(0.0, c.sleepMinMultiplier);
        assertEquals(0.0, c.sleepMaxMultiplier);
    }

    @Test
    void timeControllerCountsOnlyWhomTheConfigCounts() throws Exception {
        TestServer s = new TestServer(dir);
        // Alice sleeps at night, Boris is a spectator, and Carl is made sleep-ignored below, so by
        // default only Alice is counted.
        s.run("join Alice world en_US", "join Boris world en_US", "join Carl world en_US", "gamemode spectator Boris", "time set 13000", "bed Alice");
        s.server.player("Carl").sleepingIgnored = true;
        s.run("tick");
        // One sleeper of one counted gives a full 80 for the tick.
        assertEquals(13080, s.full("world"));
        s.config("config.yml", "sleep-acceleration: {count-spectators: true}");
        s.run("tick");
        // Counting Boris makes it one of two, adding 42.
        assertEquals(13080 + 42, s.full("world"));
        s.config("config.yml", "sleep-acceleration: {count-spectators: true, count-sleep-ignored: true}");
        s.run("tick 3");
        // One of three adds 30 a tick, 90 over three ticks.
        assertEquals(13122 + 90, s.full("world"));
        s.config("config.yml", "sleep-acceleration: {min-players: 4}");
        s.run("tick");
        // The counting options are reset, so only Alice counts, fewer than min-players 4; the tick
        // adds just 1, 13212 + 1.
        assertEquals(13213, s.full("world"));
    }

    @Test
    void sleepSkipListenerResetsOnlyAnOkBedAtNight() throws Exception {
        TestServer s = new TestServer(dir);
        // Five awake ticks set Alice's TIME_SINCE_REST to 5.
        s.run("join Alice world en_US", "tick 5");
        // An OK bed event at full time 5, in daylight, must not reset the statistic.
        s.server.callEvent(new PlayerBedEnterEvent(s.server.player("Alice"), BedEnterResult.OK));
        s.run("time set 13000");
        // At night, a NOT_POSSIBLE_NOW result must not reset it either.
        s.server.callEvent(new PlayerBedEnterEvent(s.server.player("Alice"), BedEnterResult.NOT_POSSIBLE_NOW));
        s.config("config.yml", "sleep-acceleration: {reset-phantoms-on-sleep: false}");
        // With reset-phantoms-on-sleep off even a real bed at night keeps it, so 5 survives all
        // three.
        s.run("bed Alice");
        assertTrue(s.run("stat Alice").contains("TIME_SINCE_REST 5"));
    }

    @Test
    void textConfigLanguageOrderPrefixAndColours() throws Exception {
        TestServer s = new TestServer(dir);
        s.run("join A world pt_BR", "join B world pt_PT", "join C world fr_FR");
        s.config("textconfig.yml", """
                languages:
                  default: de
                  pt_br: {usage: '&aexact'}
                  pt: {usage: '&Abase'}
                  de: {usage: default}
                  en: {usage: en, no-permission: '&Ren'}
                """);
        // A's pt_BR matches pt_br, B's pt_PT falls back to pt, and C's fr_FR and the console get
        // the default, de. de lacks no-permission, so C's refusal comes from en. '&' codes become
        // '§' whatever their case.
        assertEquals("[A] §aexact\n[B] §Abase\n[C] default\n[console] default\n[C] §Ren\n",
                s.run("as A timecycleworld", "as B timecycleworld", "as C timecycleworld", "timecycleworld", "as C timecycleworld reload"));
        // A plugin with no server, given only the data folder, lets TextConfig read the text file
        // without a running server.
        TimeCycleWorld plugin = new TimeCycleWorld();
        plugin.init(null, s.data.toFile());
        TextConfig text = new TextConfig(plugin);
        text.reload();
        // A key that no language defines gives null.
        assertNull(text.get(s.server.player("A"), "reload-success", Map.of()));
    }

    @Test
    void setDayLengthErrorPaths() throws Exception {
        TestServer s = new TestServer(dir);
        // Alice is op, so each error below concerns the argument, not the permission.
        s.run("join Alice world en_US", "op Alice");
        // The console is refused before any number is read; 'x' is no number, 0 is not above 0,
        // and '12,5' takes the comma as the decimal point, giving 12.5.
        assertEquals("""
                [console] §6[TimeCycleWorld] §r§cOnly a player can use this command.
                [Alice] §6[TimeCycleWorld] §r§cx is not a number.
                [Alice] §6[TimeCycleWorld] §r§cThe day length must be above 0: /timecycleworld setdaylength <minutes>
                [Alice] §6[TimeCycleWorld] §r§aDay length in world is now 12.5 minutes.
                """, s.run("timecycleworld setdaylength 5", "as Alice timecycleworld setdaylength x",
                        "as Alice timecycleworld setdaylength 0", "as Alice timecycleworld setdaylength 12,5"));
    }
}
