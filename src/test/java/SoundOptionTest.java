/*
 * Answers Yes to sound at start and waits for the theme player to run. It then turns Sound off in
 * Options, checks that the theme stops, and checks that the saved off setting wins after a
 * restart.
 */
import static org.junit.Assert.assertFalse;


import javax.microedition.media.Player;

import org.junit.Test;

public class SoundOptionTest {
    @Test
    public void soundToggleStopsTheThemeAndIsRestoredOnTheNextStart() {
        GameHarness.startToMainMenu(); // answers the sound question with Yes
        GameHarness.waitUntil(() -> GolfCanvas.soundPlayers[2] != null
                && ((Player) GolfCanvas.soundPlayers[2]).getState() == Player.STARTED, 10000); // the theme plays
        Player theme = (Player) GolfCanvas.soundPlayers[2];
        GameHarness.toProShop();
        GameHarness.choose("Options");
        GameHarness.waitForScreenText("Sound: true|", 10000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreenText("Sound: false|", 10000);
        GameHarness.waitUntil(() -> theme.getState() != Player.STARTED, 10000); // the theme stops

        // Forcing the flag on first shows that the off value comes from storage.
        ClassicGolf.soundOn = true;
        GameHarness.restart();
        assertFalse(ClassicGolf.soundOn);
    }
}
