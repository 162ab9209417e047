package com.zensavia.stargate;

import com.hypixel.hytale.standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper: the stand-in server started as the start command does (same loader), in a run
 * folder of the test, driven by console verbs; every output line is kept for the assertions.
 */
public final class Server implements AutoCloseable {
    public final Path run;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private StandInServer server;

    /** Starts in {@code run}; a non-null config is written as stargate_config.json first. */
    public Server(Path run, String config, String... extraWorlds) throws Exception {
        this.run = run;
        if (config != null) {
            Path dir = run.resolve("mods/com.zensavia_Stargate");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("stargate_config.json"), config);
        }
        start(extraWorlds);
    }

    public void start(String... extraWorlds) throws Exception {
        server = new StandInServer(run, List.of(extraWorlds), lines::add);
        server.start();
    }

    /** Runs console verbs in order; returns the lines they printed. */
    public List<String> run(String... verbs) {
        int from = lines.size();
        for (String v : verbs) server.exec(v);
        List<String> now = new ArrayList<>(lines);
        return now.subList(from, now.size());
    }

    /** Runs console verbs; returns what they printed as one text, no-break spaces made plain. */
    public String out(String... verbs) {
        return String.join("\n", run(verbs)).replace('\u00a0', ' ');
    }

    /** Waits until a line (from the first one on) contains the text; returns it. */
    public String await(String text, long timeoutMillis) throws InterruptedException {
        return awaitMatch(Pattern.compile(Pattern.quote(text)), timeoutMillis);
    }

    public String awaitMatch(Pattern pattern, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (String l : lines) if (pattern.matcher(l).find()) return l;
            Thread.sleep(50);
        }
        fail("no line matching " + pattern + " in:\n" + String.join("\n", lines));
        return null;
    }

    public boolean printed(String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    public List<String> lines() {
        return lines;
    }

    /** Forgets the lines seen so far. */
    public void clear() {
        lines.clear();
    }

    public void stop() throws Exception {
        server.stop();
    }

    @Override
    public void close() throws Exception {
        stop();
    }
}
