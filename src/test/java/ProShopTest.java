import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProShopTest {
    private static final List<String> serverLog = new CopyOnWriteArrayList<>();
    private static Process server;

    @BeforeClass
    public static void setUp() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GolfServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread reader = new Thread(() -> out.lines().forEach(serverLog::add));
        reader.setDaemon(true);
        reader.start();
        GameHarness.waitUntil(() -> serverLog.stream().anyMatch(l -> l.startsWith("GolfServer on")), 60000);
        GameHarness.startToMainMenu();
    }

    @AfterClass
    public static void tearDown() {
        server.destroyForcibly();
    }

    @Test
    public void productPageShowsPictureAndTextAndContactMeSendsTheOptIn() {
        GameHarness.choose("Tee Time");
        GameHarness.waitForScreen(14, 10000);
        GameHarness.choose("Pro Shop");
        GameHarness.waitForScreen(20, 10000);
        GameHarness.choose("Products");
        GameHarness.waitForScreen(32, 10000);
        assertTrue(GameHarness.screenText().startsWith("Tour Driver|Soft Golf Balls|Back|"));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GolfCanvas.nextState == 116 && GolfCanvas.drawMode == 26, 10000);
        assertTrue(GolfCanvas.activeOverlay.image.getWidth() > 0);
        StringBuilder text = new StringBuilder();
        for (Sprite s : GolfCanvas.gameImages) {
            if (s != null && s.itemId == 115) {
                for (Object line : s.items) {
                    text.append(text.length() > 0 ? " " : "").append(String.valueOf(line).trim());
                }
            }
        }
        assertEquals("A forgiving 460cc driver for long, straight tee shots.", text.toString());

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(111, 10000);
        GameHarness.choose("Continue");
        GameHarness.waitForScreenText("Thank you|", 30000);
        String optIn = null;
        for (String line : serverLog) {
            optIn = line.contains("?TRANS=ADGENREQ&") ? line : optIn;
        }
        assertTrue(optIn, optIn.contains("&MUID=1001&ADPKGID=US-DEFAULT-1&MISCPAYLOAD="));
        assertTrue(optIn.contains("action|optin") && optIn.contains("clientId|1") && optIn.contains("adSpaceId|30"));
    }
}
