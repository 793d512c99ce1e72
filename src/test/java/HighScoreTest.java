/*
 * Fills the six high-score slots, saves them, clears the arrays and loads them back. The High
 * Score screen can then only show what came from the store. Names appear first, then scores, then
 * courses, each in slot order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void theSixStoredEntriesAreShownInTheHighScoreTable() {
        GameHarness.startToMainMenu();
        for (int i = 0; i < 6; i++) { // as rounds leave the table
            GolfCanvas.highScoreNames[i] = "Name" + i;
            GolfCanvas.highScores[i] = 90 - i;
            GolfCanvas.highScoreCourses[i] = "Course" + i;
        }
        RecordStoreManager.saveSettings();
        GolfCanvas.highScoreNames = null;
        GolfCanvas.highScores = null;
        GolfCanvas.highScoreCourses = null;
        RecordStoreManager.loadSettings();

        GameHarness.choose("Tee Time");
        GameHarness.waitForScreen(14, 10000);
        GameHarness.choose("High Score");
        GameHarness.waitForScreenText("High Scores|Name0|Name1|Name2|Name3|Name4|Name5|"
                + "90|89|88|87|86|85|Course0|Course1|Course2|Course3|Course4|Course5|", 10000);

        // The table has no item to select, so DOWN and FIRE must neither raise an error nor leave
        // state 2 or the table.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE); // the table lists nothing to select
        assertNull(GolfCanvas.error);
        assertEquals(2, GolfCanvas.appState);
        GameHarness.waitForScreenText("High Scores|Name0|", 10000);
    }
}
