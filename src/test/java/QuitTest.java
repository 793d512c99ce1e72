/*
 * Choosing Quit on the main menu must end the game loop, shown by busy turning false.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitInTheMainMenuEndsTheMidlet() {
        GameHarness.startToMainMenu();
        GameHarness.choose("Quit");
        GameHarness.waitUntil(() -> !GolfCanvas.busy, 10000);
        assertFalse(GolfCanvas.busy);
    }
}
