/*
 * Walks About, then Help Controls and Help Rules from the Pro Shop. It checks each text screen's
 * content and pages through the Rules text one page per key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void aboutControlsAndRulesAreShownAndTurnAPageAtATime() {
        GameHarness.startToMainMenu();
        GameHarness.toProShop();
        GameHarness.choose("About");
        waitForText(35);
        assertTrue(text().contains("Version: 1.0.0"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(20, 10000);

        GameHarness.choose("Help");
        GameHarness.waitForScreen(34, 10000);
        GameHarness.choose("Controls");
        waitForText(39);
        assertTrue(text().startsWith("MENUS"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(34, 10000);
        GameHarness.choose("Rules");
        waitForText(40);
        // a word carried to a fresh line counts toward that line's width
        TextRenderer renderer = GolfCanvas.textRenderers[1];
        // The limit is one unit short of "Iron Iron ", so no line can hold two words and the three
        // words give three lines.
        assertEquals(3, renderer.wrapText("Iron Iron Iron", renderer.measureWidth("Iron Iron ") - 1).size());
        int page = GolfCanvas.linesPerPage;
        // More than two pages of lines are needed so that each of two DOWN presses can move
        // lineStart by a whole page.
        assertTrue(page > 1 && GolfCanvas.lineCount > 2 * page);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitUntil(() -> GolfCanvas.lineStart == page, 10000);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitUntil(() -> GolfCanvas.lineStart == 2 * page, 10000);
        // UP moves back one page, and paging keeps the game on the Rules screen.
        GameHarness.press(GameHarness.UP);
        GameHarness.waitUntil(() -> GolfCanvas.lineStart == page, 10000);
        assertEquals(40, GolfCanvas.screenId);
    }

    private static void waitForText(int screen) {
        // Text screens wait in game state 26, not the 34 that waitForScreen expects.
        GameHarness.waitUntil(() -> GolfCanvas.screenId == screen && GolfCanvas.gameState == 26, 10000);
    }

    /** The wrapped lines of the text screen. */
    private static String text() {
        // Returns the joined lines of the first sprite that carries items, or an empty string if
        // none does.
        for (Sprite s : GolfCanvas.activeSprites) {
            if (s != null && s.items != null) {
                return String.join("", s.items);
            }
        }
        return "";
    }
}
