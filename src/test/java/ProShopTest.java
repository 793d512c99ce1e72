/*
 * Opens the first product from the Pro Shop and checks its picture and its wrapped description. It
 * then sends the contact form, which must reach the server as an ADGENREQ opt-in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProShopTest {
    @BeforeClass
    public static void setUp() throws Exception {
        StandInServer.useProxy();
        StandInServer.start();
        GameHarness.startToMainMenu();
    }

    @AfterClass
    public static void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void productPageShowsPictureAndTextAndContactMeSendsTheOptIn() {
        GameHarness.toProShop();
        GameHarness.choose("Products");
        GameHarness.waitForScreen(32, 10000);
        assertTrue(GameHarness.screenText().startsWith("Tour Driver|Soft Golf Balls|Back|"));

        // FIRE opens the first listed product, Tour Driver, on text screen 116.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GolfCanvas.screenId == 116 && GolfCanvas.gameState == 26, 10000);
        assertTrue(GolfCanvas.activeOverlay.image.getWidth() > 0);
        // The description's wrapped lines are trimmed and rejoined with single spaces, so the
        // check holds wherever the lines broke.
        StringBuilder text = new StringBuilder();
        for (Sprite s : GolfCanvas.activeSprites) {
            if (s != null && s.itemId == 115) {
                for (Object line : s.items) {
                    text.append(text.length() > 0 ? " " : "").append(String.valueOf(line).trim());
                }
            }
        }
        assertEquals("A forgiving 460cc driver for long, straight tee shots.", text.toString());

        // FIRE on the product page leads to the contact form; Continue sends it, and Thank you
        // follows.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(111, 10000);
        GameHarness.choose("Continue");
        GameHarness.waitForScreenText("Thank you|", 30000);
        String optIn = StandInServer.request("ADGENREQ");
        assertTrue(optIn, optIn.contains("&MUID=1001&ADPKGID=US-DEFAULT-1&MISCPAYLOAD="));
        assertTrue(optIn.contains("action|optin") && optIn.contains("clientId|1") && optIn.contains("adSpaceId|30"));
    }
}
