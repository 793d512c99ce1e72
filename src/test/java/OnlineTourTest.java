/*
 * Drives the Online Tour on one game in a fixed order, against a server started before the game.
 * First, the profile form is edited twice and sent as a registration and then as a change. Next, a
 * tour round is played, left, resumed and uploaded, and its rankings are viewed. Last, a server
 * error follows a server restart. Each test starts where the one before stopped, so the letter
 * prefixes that NAME_ASCENDING sorts set the order. Fields are filled through the emulator's input
 * method and left with its Back command, as a user would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Profile form, Online Tour and a server error, in order on one game against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTourTest {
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
    public void a_profileChangesAreKeptAndSentWithTheNextRegistration() {
        openTourForm();
        // The focused name field starts empty and becomes Bob; DOWN moves to the phone field,
        // whose 212-5551212 gets a 0 appended.
        editField("Bob");
        GameHarness.press(GameHarness.DOWN);
        editField("0");
        assertTrue(GameHarness.describe(), GameHarness.screenText().contains("|Bob|Phone|212-55512120|"));
        GameHarness.choose("Continue");
        GameHarness.waitForScreen(63, 30000);
        // The first sending registers with ADDUSR and carries both edited values.
        assertTrue(StandInServer.request("ADDUSR").contains("&PHONE=212-55512120&USERID=&UNAME=Bob&"));

        GameHarness.press(GameHarness.RIGHT_SOFT);
        // On the second visit the name field's Bob gets a 2 appended; the profile is already
        // registered, so MODUSR goes out instead of ADDUSR, carrying MUID 1001.
        openTourForm();
        editField("2");
        GameHarness.choose("Continue");
        GameHarness.waitForScreen(63, 30000);
        assertTrue(StandInServer.request("MODUSR").contains("&MUID=1001&ADLOCALE=US&PHONE=212-55512120&USERID=&UNAME=Bob2&"));
        assertEquals("Bob2", ClassicGolf.userName);
    }

    @Test
    public void b_tourIsEnteredPlayedResumedUploadedAndViewed() {
        // Starts from screen 63, where a stopped.
        GameHarness.waitForScreen(63, 30000);
        assertTrue(GameHarness.screenText().contains("|Player 2|Player 3|Player 4|Continue|"));
        GameHarness.choose("Continue");
        GameHarness.waitForScreen(30, 10000);
        GameHarness.press(GameHarness.FIRE);
        waitForPlay(17);
        // Playing holes by keys is RoundTest's part and takes minutes: here the ball is holed at
        // once, and the game's own play states count the stroke and show the card; a key on it
        // goes on to the next hole, or on the 18th ends the round through recordScore.
        holeOut(0);
        // FIRE on the first hole's card goes on to the next hole (state 17), and FIRE there starts
        // its play (state 1).
        GameHarness.press(GameHarness.FIRE);
        waitForPlay(17);
        GameHarness.press(GameHarness.FIRE);
        waitForPlay(1);

        // The soft keys leave the round mid-hole, after which the tour menu offers Resume Tour.
        GameHarness.press(GameHarness.RIGHT_SOFT, GameHarness.LEFT_SOFT);
        GameHarness.waitForScreenText("Resume Tour", 20000);
        GameHarness.choose("Resume Tour");
        waitForPlay(17);
        // The round resumes on hole index 1, with the single stroke of hole index 0 kept.
        assertEquals(1, GolfCanvas.currentHoleIndex);
        assertEquals(1, GolfCanvas.playerStrokes[0][0]);

        // Jumps to the last hole (index 17); holing it and pressing FIRE ends the round in state
        // 18.
        holeOut(17);
        GameHarness.press(GameHarness.FIRE);
        waitForPlay(18);
        String total = "2";
        // The total of 2 is one stroke on each of the two holes played.
        assertTrue(ClassicGolf.scoreToUpload.matches("2:\\d+:" + total + ":Player1:Pine Valley Links"));

        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreenText("Upload Latest Score", 20000);
        GameHarness.choose("Upload Latest Score");
        continueForm(67);
        String rankings = GameHarness.screenText();
        assertTrue(rankings, rankings.contains("Rankings|#1|Bob2|" + total + "|#2|"));
        assertTrue(rankings.contains("Player 2") && rankings.contains("Player 3") && rankings.contains("Player 4"));
        // The body is form-encoded: %7C is '|' and + is a space, so SCORES joins 1001, Bob2, the
        // course and the total with '|'.
        assertTrue(StandInServer.request("POSTHS").contains("SCORES=1001%7CBob2%7CPine+Valley+Links%7C" + total + "%7C-1%7C"));

        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(60, 10000);
        GameHarness.choose("View Scores");
        GameHarness.waitForScreen(65, 10000);
        // The list holds one entry for the course followed by Back; FIRE on it fetches the
        // rankings again through the form.
        assertTrue(GameHarness.screenText().matches("#2 \\d\\d/\\d\\d Pine Valley Links\\|Back\\|"));
        GameHarness.press(GameHarness.FIRE);
        continueForm(67);
        // The fetched rankings must match those shown after the upload, and GETHS asks for five
        // per course.
        assertEquals(rankings, GameHarness.screenText());
        assertTrue(StandInServer.request("GETHS").contains("&LEVELS=Pine+Valley+Links&NUMPERLVL=5&"));
    }

    @Test
    public void c_serverErrorShowsItsCodeAndTheMenusStayUsable() throws Exception {
        // A restarted stand-in has lost the posted scores and answers GETHS with a non-zero status.
        StandInServer.process.destroy();
        StandInServer.process.waitFor();
        StandInServer.start();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(60, 10000);
        GameHarness.choose("View Scores");
        GameHarness.waitForScreen(65, 10000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(111, 10000);
        GameHarness.choose("Continue");
        // The non-zero status shows up as this error code; afterwards the right soft key must
        // still reach the main menu, and Start Tour must still reach screen 63.
        GameHarness.waitForScreenText("Commication Error|Code(23)|", 30000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(13, 10000);
        GameHarness.choose("Online Tour");
        GameHarness.waitForScreen(60, 10000);
        GameHarness.choose("Start Tour");
        continueForm(63);
    }

    /**
     * Goes from the main menu to the profile form (screen 111) without pressing Continue, so the
     * caller can edit fields first.
     */
    private static void openTourForm() {
        GameHarness.waitForScreen(13, 10000);
        GameHarness.choose("Online Tour");
        GameHarness.waitForScreen(60, 10000);
        GameHarness.choose("Start Tour");
        GameHarness.waitForScreen(111, 10000);
    }

    private static void continueForm(int screen) {
        GameHarness.waitForScreen(111, 10000);
        GameHarness.choose("Continue");
        GameHarness.waitForScreen(screen, 30000);
    }

    /** Opens the focused field's form, enters the text through the emulator and leaves with Back. */
    private static void editField(String text) {
        GameHarness.press(GameHarness.FIRE);
        // The form is up once the game holds inputField and the emulator shows a command on a soft
        // key.
        GameHarness.waitUntil(() -> GolfCanvas.inputField != null && backCommand() != null, 10000);
        // The paste appends to the existing text, so the wait compares against the old text plus
        // the new.
        String before = GolfCanvas.inputField.getString();
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).clipboardPaste(text);
        GameHarness.waitUntil(() -> GolfCanvas.inputField.getString().equals(before + text), 10000);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Firing the command through DisplayAccess acts as pressing its soft key; the wait then
        // needs the field released and the game canvas shown again.
        display.commandAction(backCommand(), display.getCurrent());
        GameHarness.waitUntil(() -> GolfCanvas.inputField == null
                && Display.getDisplay(ClassicGolf.instance).getCurrent() == GolfCanvas.instance, 10000);
    }

    /** The command the emulator shows on a soft key, as pressing that key would fire it. */
    private static Command backCommand() {
        // Returns the command of the first soft button that has one, or null while none does,
        // which the wait in editField polls on.
        for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
            Command c = ((SoftButton) b).getCommand();
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private static void holeOut(int hole) {
        GameHarness.press(GameHarness.FIRE);
        waitForPlay(1);
        // The hole index is set once play has begun; a deadline of now makes state 10 due at once,
        // and the game's own states carry it on to 16.
        GolfCanvas.currentHoleIndex = hole;
        GolfCanvas.playStateDeadline = System.currentTimeMillis();
        GolfCanvas.playState = 10;
        waitForPlay(16);
    }

    private static void waitForPlay(int state) {
        // Play states are checked only while the app is in state 3.
        GameHarness.waitUntil(() -> GolfCanvas.appState == 3 && GolfCanvas.playState == state, 30000);
    }
}
