/*
 * Both tests share one game started before them. Each fills the fields with known values, saves
 * through RecordStoreManager, overwrites the fields with different values and loads them again.
 * Every checked value therefore has to come from the store. The first test covers the settings,
 * the second a saved round in slot 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings and saved rounds written by RecordStoreManager come back unchanged. */
public class RecordStoreTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.startToMainMenu();
    }

    @Test
    public void everySettingComesBack() {
        set(true, "tour:1:2", "555-0101", "2.0", "Course A", "course-7", "Ann", (byte) 2, "hint", "code",
                new String[] {"Bob", "Cy", "Di"});
        // The flags that set doesn't take are written directly: all true before saving, all false
        // before loading.
        ClassicGolf.vibrationEnabled = ClassicGolf.firstRun = ClassicGolf.bg = ClassicGolf.registered = true;
        ClassicGolf.savedGameFlags[0] = ClassicGolf.savedGameFlags[1] = true;
        RecordStoreManager.saveSettings();
        set(false, "", "", "", null, null, "", (byte) -1, "", "", new String[] {"", "", ""});
        ClassicGolf.vibrationEnabled = ClassicGolf.firstRun = ClassicGolf.bg = ClassicGolf.registered = false;
        ClassicGolf.savedGameFlags[0] = ClassicGolf.savedGameFlags[1] = false;
        // Every reset value differs from the saved one, including null course names and status -1,
        // so any field loadSettings skipped fails its check.
        RecordStoreManager.loadSettings();

        // Seven flags and twelve values, listed in the same order as the fields, must equal what
        // was saved.
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, true},
                new boolean[] {ClassicGolf.soundOn, ClassicGolf.vibrationEnabled, ClassicGolf.firstRun, ClassicGolf.savedGameFlags[0],
                    ClassicGolf.savedGameFlags[1], ClassicGolf.bg, ClassicGolf.registered});
        assertArrayEquals(new Object[] {"tour:1:2", "555-0101", "2.0", "Course A", "course-7", "Ann", (byte) 2, "hint",
            "code", "Bob", "Cy", "Di"},
                new Object[] {ClassicGolf.tourRecords, ClassicGolf.phoneNumber, ClassicGolf.version, ClassicGolf.currentCourseName,
                    ClassicGolf.currentCourseStoreName, ClassicGolf.userName, ClassicGolf.tourStatus, ClassicGolf.userId,
                    ClassicGolf.scoreToUpload, ClassicGolf.matchedPlayers[0], ClassicGolf.matchedPlayers[1], ClassicGolf.matchedPlayers[2]});
    }

    @Test
    public void aSavedRoundComesBack() {
        GolfCanvas game = GolfCanvas.instance;
        // Four player slots with two in use; only player 0's and 1's entries for hole index 3 are
        // set, so the rest stay zero.
        game.ball = new Padding(); // as initGame allocates them for a round
        GolfCanvas.playerStrokes = new int[4][18];
        GolfCanvas.ballXs = new int[4];
        GolfCanvas.ballYs = new int[4];
        GolfCanvas.holeCompleted = new boolean[4];
        GolfCanvas.shotActions = new byte[4];
        GolfCanvas.playerNames = new String[] {"Ann", "Bob", "", ""};
        GolfCanvas.playerCount = 2;
        GolfCanvas.currentHoleIndex = 4;
        GolfCanvas.activeBallIndex = 1;
        game.ball.x = 120;
        game.ball.y = 340;
        GolfCanvas.playerStrokes[0][3] = 5;
        GolfCanvas.playerStrokes[1][3] = 4;
        GolfCanvas.ballXs[1] = 77;
        GolfCanvas.ballYs[1] = 88;
        GolfCanvas.holeCompleted[0] = true;
        // The round goes to save slot 1, the same slot loadGame reads below.
        RecordStoreManager.saveGame(game, 1);

        // Fresh arrays, zero counters and null playerNames replace everything, so loadGame has to
        // restore each of them.
        game.ball = new Padding();
        GolfCanvas.playerStrokes = new int[4][18];
        GolfCanvas.ballXs = new int[4];
        GolfCanvas.ballYs = new int[4];
        GolfCanvas.holeCompleted = new boolean[4];
        GolfCanvas.playerNames = null;
        GolfCanvas.playerCount = GolfCanvas.currentHoleIndex = GolfCanvas.activeBallIndex = 0;
        RecordStoreManager.loadGame(game, 1);

        // Player count, hole, active ball, ball position, both players' strokes on hole index 3
        // and player 1's ball position are compared as one array.
        assertArrayEquals(new int[] {2, 4, 1, 120, 340, 5, 4, 77, 88},
                new int[] {GolfCanvas.playerCount, GolfCanvas.currentHoleIndex, GolfCanvas.activeBallIndex, game.ball.x,
                    game.ball.y, GolfCanvas.playerStrokes[0][3], GolfCanvas.playerStrokes[1][3], GolfCanvas.ballXs[1],
                    GolfCanvas.ballYs[1]});
        assertEquals("Ann,Bob", GolfCanvas.playerNames[0] + "," + GolfCanvas.playerNames[1]);
        // holeCompleted comes back per player: true for the first, false for the second.
        assertArrayEquals(new boolean[] {true, false}, new boolean[] {GolfCanvas.holeCompleted[0], GolfCanvas.holeCompleted[1]});
    }

    /**
     * Sets sound and ten other settings fields in one call, so the saved and reset values line up
     * argument by argument.
     */
    private static void set(boolean sound, String tours, String phone, String version, String course, String store,
            String name, byte status, String userId, String scoreToUpload, String[] players) {
        ClassicGolf.soundOn = sound;
        ClassicGolf.tourRecords = tours;
        ClassicGolf.phoneNumber = phone;
        ClassicGolf.version = version;
        ClassicGolf.currentCourseName = course;
        ClassicGolf.currentCourseStoreName = store;
        ClassicGolf.userName = name;
        ClassicGolf.tourStatus = status;
        ClassicGolf.userId = userId;
        ClassicGolf.scoreToUpload = scoreToUpload;
        ClassicGolf.matchedPlayers = players;
    }
}
