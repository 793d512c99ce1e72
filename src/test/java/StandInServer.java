import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the game server's stand-in (stubs/GolfServer.java) as a process on a free port of this
 * machine, with the JVM's HTTP proxy pointed at it, and keeps the requests it logs.
 */
public final class StandInServer {
    public static final List<String> log = new CopyOnWriteArrayList<>();
    public static Process process;
    private static int port;

    private StandInServer() {
    }

    /** Picks a free port and sends the game's HTTP there; nothing listens until start. */
    public static void useProxy() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static void start() throws IOException {
        int from = log.size();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GolfServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> out.lines().forEach(log::add));
        reader.setDaemon(true);
        reader.start();
        GameHarness.waitUntil(() -> log.stream().skip(from).anyMatch(l -> l.startsWith("GolfServer on")), 60000);
    }

    public static void stop() {
        if (process != null) {
            process.destroyForcibly();
        }
    }

    /** The last request the stand-in logged for this transaction. */
    public static String request(String trans) {
        String found = null;
        for (String line : log) {
            if (line.contains("?TRANS=" + trans + "&")) {
                found = line;
            }
        }
        if (found == null) {
            throw new AssertionError("no " + trans + " request in " + log);
        }
        return found;
    }
}
