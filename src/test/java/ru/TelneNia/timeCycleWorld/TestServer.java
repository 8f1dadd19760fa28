/*
 * Runs a StandInServer that prints into a byte buffer and has loaded the compiled plugin from
 * target/classes, relative to the working folder. Tests send console lines and get back only the
 * output of those lines, and data is the plugin's folder under plugins/.
 */
package ru.TelneNia.timeCycleWorld;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/** The stand-in server in a folder of its own, loading the plugin from the build's classes as from a jar. */
final class TestServer {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final StandInServer server;
    final Path data;

    TestServer(Path dir) throws Exception {
        server = new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.load(Path.of("target/classes").toUri().toURL());
        data = dir.resolve("plugins/TimeCycleWorld");
    }

    String run(String... lines) {
        out.reset();
        for (String line : lines) server.run(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    long full(String world) {
        for (String line : run("time").split("\n")) {
            // The trailing space stops "world" from also matching world_nether; the last word of
            // "world time T full F" is the full time.
            if (line.startsWith(world + " ")) return Long.parseLong(line.substring(line.lastIndexOf(' ') + 1));
        }
        throw new AssertionError(world);
    }

    String config(String file, String yaml) throws Exception {
        Files.writeString(data.resolve(file), yaml);
        return run("timecycleworld reload");
    }
}
