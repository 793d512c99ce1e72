/*
 * MIDlet entry point whose static fields hold settings and session state used across the game.
 * startApp sets up only on its first call: it reads the game id, ad locale and default course from
 * application properties and loads saved settings. If the loaded version differs from
 * MIDlet-Version, it wipes the ad and other stores, restores defaults with resetState and loads
 * settings again. It then creates, shows and starts the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ClassicGolf extends MIDlet {

    public static boolean loaded        = false;
    /**
     * The constructor sets this, and resetState reads MIDlet-Version through it, so resetState
     * works only after the MIDlet exists.
     */
    public static ClassicGolf instance  = null;
    public GolfCanvas canvas            = null;
    public static boolean firstRun      = true;
    public static boolean soundOn       = false;
    public static boolean vibrationEnabled = false;
    public static boolean[] savedGameFlags = {false, false};
    public static String selectedTourItemId = "default";
    public static String userId         = "";
    public static String phoneNumber    = "212-5551212";
    public static String userName       = "";
    public static boolean bg            = false;
    public static boolean registered    = false;
    public static String version        = "";

    public static String gameId         = null;
    public static String adLocale       = null;
    public static String defaultCourse  = null;

    public static String SERVER_HOST    = "www.golfserver.example";
    public static String SERVER_PORT    = "80";
    public static String SERVER_PATH    = "/MGSWebAppDEV/SRVC";

    public static boolean canvasHidden  = false;
    public static String currentCourseName = null;
    public static String currentCourseStoreName = null;
    public static int courseAdClientId  = -1;
    public static String[] matchedPlayers = {"","",""};
    public static byte tourStatus       = (byte) -1;
    public static String tourRecords    = "";
    public static String scoreToUpload  = "";
    public static String rankingsReply  = "";
    public static String joinedPlayerNames = "";
    public static int maxRankingCount   = 5;

    public ClassicGolf() {
        instance = this;
    }

    /**
     * Any exception ends the method silently and skips the steps after it, including
     * notifyDestroyed.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            GolfCanvas.stopAllSounds();
            GolfCanvas.busy = false;
            Display.getDisplay(this).setCurrent(null);
            this.notifyDestroyed();
        } catch (Exception e) {
        } // swallow any errors
    }

    public final void pauseApp() {
    }

    public final void startApp() {
        // startApp also runs on resume after a pause; the null check limits setup to the first
        // call.
        if (canvas == null) {
            gameId        = getAppProperty("MauiGames-GameId");
            adLocale      = getAppProperty("MauiGames-AdLocale");
            defaultCourse = getAppProperty("MauiGames-DefaultCourse");
            // Only a missing game id brings in the defaults, and then all three values are
            // replaced; if a game id is present, the other two stay as read, possibly null.
            if(gameId == null) {
                gameId = "HGC";
                adLocale = "US";
                defaultCourse = "Kaanapalii North";
            }

            RecordStoreManager.loadSettings();

            String midletVersion = getAppProperty("MIDlet-Version");
            // version is the value loaded from the settings. On a mismatch the ad stores and all
            // other stores are wiped, defaults restored and settings reloaded.
            if(!midletVersion.equals(version)) {
                AdResource.clearAll();
                RecordStoreManager.deleteAllStores();
                resetState();
                RecordStoreManager.loadSettings();
            }
            
            canvas = new GolfCanvas();
            // The MIDlet reference reaches GolfCanvas before the canvas is shown and startGame
            // runs.
            GolfCanvas.midlet = this;
            Display.getDisplay(this).setCurrent(canvas);
            canvas.setFullScreenMode(false);
            canvas.setFullScreenMode(true);
            canvas.startGame();
        }
    }

    /**
     * Replaces matchedPlayers with a fresh array of three empty strings, and the three high-score
     * tables with six placeholder entries each.
     */
    public static void resetState() {
        // Not touched here: gameId, adLocale, defaultCourse, the server settings, canvasHidden,
        // joinedPlayerNames, maxRankingCount and loaded.
        firstRun         = true;
        soundOn          = false;
        vibrationEnabled = false;
        // The flag array is changed in place, so any other reference to it sees the reset.
        savedGameFlags[0] = false;
        savedGameFlags[1] = false;

        selectedTourItemId = "default";
        userId           = "";

        phoneNumber      = "212-5551212";

        bg               = false;
        registered       = false;

        // Storing the current MIDlet-Version lets the startApp check match if this value is what
        // gets loaded next time.
        version          = instance.getAppProperty("MIDlet-Version");

        currentCourseName = null;
        currentCourseStoreName = null;
        courseAdClientId = -1;
        matchedPlayers   = new String[3];
        for(int i = 0; i < matchedPlayers.length; i++) {
            matchedPlayers[i] = "";
        }
        tourStatus       = (byte) -1;
        userName         = "";
        tourRecords      = "";
        scoreToUpload    = "";
        rankingsReply    = "";

        GolfCanvas.highScoreNames   = new String[6];
        GolfCanvas.highScores       = new int[6];
        GolfCanvas.highScoreCourses = new String[6];
        for(int i = 0; i < 6; i++) {
            GolfCanvas.highScoreNames[i]   = "none";
            GolfCanvas.highScores[i]       = 0;
            GolfCanvas.highScoreCourses[i] = "course";
        }
    }

}
