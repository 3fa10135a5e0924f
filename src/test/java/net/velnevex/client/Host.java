package net.velnevex.client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.host.ConsoleLauncher;

/** Test helper: the console launcher started in a game folder, played with lines, returning what the player saw. */
final class Host {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ConsoleLauncher launcher;
    private int seen;

    Host(Path gameDir) throws Exception {
        // The chat log is process-wide; each start sees only the lines it sends.
        VelneVex.chatLog.clear();
        launcher = new ConsoleLauncher(new PrintStream(bytes, true, StandardCharsets.UTF_8), gameDir);
    }

    /** Plays the lines (leaving the server at the end, as the launcher does) and returns the new output. */
    String play(String... lines) throws Exception {
        launcher.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        String all = bytes.toString(StandardCharsets.UTF_8);
        String out = all.substring(seen);
        seen = all.length();
        return out;
    }

    static String play(Path gameDir, String... lines) throws Exception {
        return new Host(gameDir).play(lines);
    }

    /** The lines in order; an array among them stands for its lines. */
    static String[] seq(Object... parts) {
        List<String> out = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof String[] many) out.addAll(List.of(many));
            else out.add((String) p);
        }
        return out.toArray(String[]::new);
    }
}
