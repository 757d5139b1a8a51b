package lanvitix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: assembles a site in a temporary folder with stubs/make-site.sh and serves it on
 * 127.0.0.1, on a free port, with the stand-in server stubs/DownloadServer.java.
 */
public final class StandInSite implements AutoCloseable {
    public final Path dir;
    public final String url;
    private final Process server;

    public StandInSite(Path temp) throws Exception {
        dir = temp.resolve("site");
        String made = run(new ProcessBuilder("bash", "stubs/make-site.sh", dir.toString()), temp.resolve("make-site.txt"));
        // run puts the exit code first, so any exit other than zero throws with the script's whole
        // output as the message.
        if (!made.startsWith("exit=0\n")) {
            throw new IllegalStateException(made);
        }
        Path output = temp.resolve("server.txt");
        server = new ProcessBuilder(java(), "stubs/DownloadServer.java", "0", dir.toString())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        Matcher address = Pattern.compile("on (http://127\\.0\\.0\\.1:\\d+)/").matcher("");
        // Polls every 100 ms, at most 600 times (about a minute), and stops early once the server
        // process dies or its address appears; port 0 lets the system choose the port, so the
        // printed line is the only place to learn it.
        for (int wait = 0; wait < 600 && server.isAlive() && !address.reset(read(output)).find(); wait++) {
            Thread.sleep(100L);
        }
        // Checked again because the loop also ends on timeout or on a dead process; close ends the
        // process before the error is thrown.
        if (!address.reset(read(output)).find()) {
            close();
            throw new IllegalStateException("The stand-in server did not start: " + read(output));
        }
        url = address.group(1);
    }

    /** Runs a command to its end within two minutes; returns "exit=CODE", a newline and its output. */
    public static String run(ProcessBuilder command, Path output) throws Exception {
        Process process = command.redirectErrorStream(true).redirectOutput(output.toFile()).start();
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new AssertionError("Timed out: " + command.command());
        }
        return "exit=" + process.exitValue() + "\n" + read(output);
    }

    public static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    public static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    @Override
    public void close() {
        server.destroy();
    }
}
