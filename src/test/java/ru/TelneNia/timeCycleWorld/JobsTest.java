package ru.TelneNia.timeCycleWorld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job in JOBS.md, through the stand-in server. */
class JobsTest {
    /**
     * JUnit gives each test a new empty folder, so every TestServer starts with no plugin files
     * and all worlds at full time 0.
     */
    @TempDir
    Path dir;

    @Test
    void enableWritesFilesKeepsEditsAndTakesOverTheRules() throws Exception {
        TestServer s = new TestServer(dir);
        // Overwrites the text file the enable step wrote; the second server below must leave this
        // edit in place.
        Files.writeString(s.data.resolve("textconfig.yml"), "edited: true\n");
        assertTrue(Files.exists(s.data.resolve("config.yml")));
        String rules = s.run("gamerule doDaylightCycle", "gamerule playersSleepingPercentage");
        assertTrue(rules.contains("world_the_end doDaylightCycle false") && rules.contains("world_nether playersSleepingPercentage 101"), rules);
        // A second server on the same folder enables the plugin again; only its effect on the
        // files matters.
        new TestServer(dir);
        assertEquals("edited: true\n", Files.readString(s.data.resolve("textconfig.yml")));
        s.run("tick 3");
        // With the default config and the server's own cycle off, 3 ticks give exactly 3.
        assertEquals(3, s.full("world"));
    }

    @Test
    void dayLengthPerWorld() throws Exception {
        TestServer s = new TestServer(dir);
        // world runs at 40 minutes and the nether is paused; the end is not listed and keeps its
        // plain rate.
        s.config("config.yml", "time: {worlds: {world: {day-length-minutes: 40}, world_nether: {paused: true}}}");
        s.run("tick 11");
        // 11 ticks at half the end's speed are 5.5, shown as 5.
        assertEquals(5, s.full("world"));
        assertEquals(0, s.full("world_nether"));
        assertEquals(11, s.full("world_the_end"));
        // With manage-daylight-cycle off, the paused nether moves 1 per tick like the end, while
        // world at 10 minutes gains 20 in 10 ticks.
        s.config("config.yml", "manage-daylight-cycle: false\ntime: {worlds: {world: {day-length-minutes: 10}, world_nether: {paused: true}}}");
        s.run("tick 10");
        assertEquals(25, s.full("world"));
        assertEquals(10, s.full("world_nether"));
        assertEquals(21, s.full("world_the_end"));
    }

    @Test
    void sleepingSpeedsTheNightUp() throws Exception {
        TestServer s = new TestServer(dir);
        s.run("join Alice world en_US", "join Boris world ru_RU", "time set 13000", "bed Alice", "tick 20");
        // 20 ticks add 850, 42.5 a tick; with RulesTest's 80 for all asleep and 30 for a third,
        // the steps fit 5 + 75 × the sleeping share.
        assertEquals(13850, s.full("world"));
        s.config("config.yml", "sleep-acceleration: {enabled: false}");
        s.run("tick 20");
        // With acceleration off the next 20 ticks add only the plain 20, though Alice still
        // sleeps.
        assertEquals(13870, s.full("world"));
    }

    @Test
    void nightSkipIsCancelledCommandSkipIsNot() throws Exception {
        TestServer s = new TestServer(dir);
        s.run("join Alice world en_US", "gamerule playersSleepingPercentage 100", "time set 13000", "bed Alice", "tick");
        // Uncancelled, the skip would set full time to 13000 + 24000 − 13000 = 24000; 13080 shows
        // it was cancelled and only one fully asleep step of 80 ran.
        assertEquals(13080, s.full("world"));
        // time set fires a COMMAND skip for each world, and that one goes through.
        s.run("time set 1000");
        assertEquals(1000, s.full("world"));
    }

    @Test
    void bedAtNightResetsThePhantomTimer() throws Exception {
        TestServer s = new TestServer(dir);
        // Five awake ticks raise Alice's TIME_SINCE_REST to 5; entering a bed at 13000 must set it
        // back to 0.
        s.run("join Alice world en_US", "tick 5", "time set 13000", "bed Alice");
        assertTrue(s.run("stat Alice").contains("TIME_SINCE_REST 0"));
    }

    @Test
    void reloadNeedsThePermissionAndAppliesBothFiles() throws Exception {
        TestServer s = new TestServer(dir);
        s.run("join Boris world ru_RU");
        // The refusal is in Russian, from Boris's ru_RU locale.
        assertTrue(s.run("as Boris timecycleworld reload").contains("[Boris] §6[TimeCycleWorld] §r§cНужно право timecycleworld.admin."));
        Files.writeString(s.data.resolve("textconfig.yml"), "languages: {en: {reload-success: done}}");
        // config() returns the output of one reload: its exact text, with no prefix, comes from
        // the new text file, and that same reload applies the paused world checked below.
        assertEquals("[console] done\n", s.config("config.yml", "time: {worlds: {world: {paused: true}}}"));
        s.run("tick 5");
        // Paused, world stays at 0 after 5 ticks.
        assertEquals(0, s.full("world"));
    }

    @Test
    void setDayLengthWritesThePlayersWorld() throws Exception {
        TestServer s = new TestServer(dir);
        // Alice stands in the nether and is op, so the command targets her world.
        s.run("join Alice world_nether en_US", "op Alice");
        assertTrue(s.run("as Alice timecycleworld setdaylength 40").contains("[Alice] §6[TimeCycleWorld] §r§aDay length in world_nether is now 40.0 minutes."));
        // The length is saved as a double under time.worlds.world_nether, with paused written as
        // false.
        assertTrue(Files.readString(s.data.resolve("config.yml")).contains("world_nether:\n      day-length-minutes: 40.0\n      paused: false"));
        s.run("tick 4");
        // 40 minutes is half speed: 4 ticks give 2.
        assertEquals(2, s.full("world_nether"));
    }

    @Test
    void otherArgumentsGetTheUsage() throws Exception {
        TestServer s = new TestServer(dir);
        // With no minutes the usage is sent even to the console, which with a number gets the
        // only-a-player error instead (RulesTest).
        assertEquals("[console] §6[TimeCycleWorld] §r§eUsage: /timecycleworld reload | setdaylength <minutes>\n", s.run("timecycleworld setdaylength"));
    }

    @Test
    void tabCompletion() throws Exception {
        TestServer s = new TestServer(dir);
        s.run("join Boris world ru_RU");
        assertEquals("[reload, setdaylength]\n[setdaylength]\n[40]\n[20, 10, 40, 60]\n[]\n", s.run("tab timecycleworld ", "tab timecycleworld SE",
                "tab timecycleworld setdaylength 4", "tab timecycleworld setdaylength ", "tab as Boris timecycleworld "));
    }

    @Test
    void messagesFollowTheLocale() throws Exception {
        TestServer s = new TestServer(dir);
        // Alice's en_GB and Boris's ru_RU select the English and Russian texts checked below.
        s.run("join Alice world en_GB", "join Boris world ru_RU");
        assertTrue(s.run("as Boris timecycleworld").contains("[Boris] §6[TimeCycleWorld] §r§eИспользование: /timecycleworld reload"));
        assertTrue(s.run("as Alice timecycleworld").contains("[Alice] §6[TimeCycleWorld] §r§eUsage: /timecycleworld reload"));
        s.config("textconfig.yml", "languages: {en: {prefix: '&6P ', reload-success: ''}}");
        // An empty reload-success sends nothing at all, not even the prefix.
        assertEquals("", s.run("timecycleworld reload"));
    }

    @Test
    void disableStopsTheTaskAndRestoresTheRules() throws Exception {
        TestServer s = new TestServer(dir);
        // The reload comes before the stop, so the checks cover the state after a reload.
        s.run("timecycleworld reload");
        // stop() prints its own lines into the buffer, but the next run() clears them first.
        s.server.stop();
        String rules = s.run("gamerule doDaylightCycle", "gamerule playersSleepingPercentage", "tick 10");
        assertTrue(rules.contains("world_the_end doDaylightCycle true") && rules.contains("world_nether playersSleepingPercentage 100"), rules);
        // 10 ticks add exactly 10, the server's own 1 per tick with doDaylightCycle back on, so no
        // plugin step still adds to the time.
        assertEquals(10, s.full("world"));
    }
}
