import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundOptionTest {
    @Test
    public void soundToggleStopsTheThemeAndIsRestoredOnTheNextStart() {
        GameHarness.startToMainMenu(); // answers the sound question with Yes
        GameHarness.waitUntil(() -> GolfCanvas.resourceTable[2] != null
                && ((Player) GolfCanvas.resourceTable[2]).getState() == Player.STARTED, 10000); // the theme plays
        Player theme = (Player) GolfCanvas.resourceTable[2];
        GameHarness.choose("Tee Time");
        GameHarness.waitForScreen(14, 10000);
        GameHarness.choose("Pro Shop");
        GameHarness.waitForScreen(20, 10000);
        GameHarness.choose("Options");
        GameHarness.waitForScreenText("Sound: true|", 10000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreenText("Sound: false|", 10000);
        GameHarness.waitUntil(() -> theme.getState() != Player.STARTED, 10000); // the theme stops

        ClassicGolf.soundOn = true;
        restart();
        assertFalse(ClassicGolf.soundOn);
    }

    /** Ends the game loop and starts the MIDlet again in this JVM, as the next start would. */
    private static void restart() {
        GolfCanvas.busy = false;
        GameHarness.waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.stream(s)
                .anyMatch(e -> e.getClassName().equals("GolfCanvas") && e.getMethodName().equals("run"))), 10000);
        Display display = Display.getDisplay(ClassicGolf.instance);
        Form away = new Form(""); // hides the old canvas before the new one shows
        display.setCurrent(away);
        GameHarness.waitUntil(() -> display.getCurrent() == away, 10000);
        ClassicGolf.instance.canvas = null;
        GolfCanvas.hasUnsavedChanges = false; // statics a new start has at their first values
        GolfCanvas.redrawNeeded = true;
        ClassicGolf.instance.startApp();
    }
}
