/*
 * Runs a golf game on a full-screen MIDP canvas that drives itself from its own thread. Each pass
 * of run() calls tickGame to advance state, then paints into the off-screen buffer and flushes it,
 * about every 20 ms. Three nested state codes steer everything: appState picks loading, dialog,
 * menu, play or error; gameState picks the step within it; playState picks the step of a hole in
 * play. Menus are Sprite lists built with addItem, committed by commitScreen, sorted by drawOrder
 * and painted by drawScreen, while play draws the tile map, ball and HUD directly from course data
 * read through RecordStoreManager. Online updates run performRequest on a separate thread that
 * walks requestSteps and reports back by setting gameState 39. Almost all fields are static and
 * shared by the game thread, the display's event thread (keys, commands, repaint) and that request
 * thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Created with super(false), so key presses reach keyPressed and keyReleased as events. The
 * constructor stores the single instance in instance, which the static progress helpers use to
 * request repaints.
 */
public final class GolfCanvas extends GameCanvas implements Runnable,
	CommandListener {

    /**
     * Must be set before startGame. The resource loaders call midlet.getClass() and the screen
     * switches call Display.getDisplay(midlet), so both fail while this is null.
     */
    public static ClassicGolf midlet = null;
    public static GolfCanvas instance = null;
    /**
     * Time at which the current frame began. run() busy-waits until frameIntervalMillis have
     * passed since it.
     */
    public static long frameStartMillis = -1L;
    /**
     * The run() loop keeps going while this is true; run() sets it on entry.
     */
    public static boolean busy = false;
    /**
     * Minimum frame length in milliseconds, so 20 caps the loop at 50 frames per second. A slow
     * frame is not made up for by shortening the next one.
     */
    public static long frameIntervalMillis = 20L;
    /**
     * Counts ticks and wraps to 0 after 10000. gameState 38 uses frameCount % 5 so that its
     * progress animation advances on every fifth tick.
     */
    public static int frameCount = 0;
    /**
     * Scratch sprite reference shared by nearly every builder. createTextItem and createSprite
     * return through it, and tickGame and runLoadingStates clear it after each pass.
     */
    public static Sprite currentItem = null;
    /**
     * A second scratch reference. It carries a sprite across clearSprites so the sprite can be
     * deferred and added again afterwards.
     */
    public static Sprite keptSprite = null;
    /**
     * The sprite drawScreen is painting at the moment; tickGame clears it at the end of each tick.
     */
    public static Sprite drawnSprite = null;
    /**
     * Image just read by loadImageFromPak before it is handed to a sprite; it is cleared after
     * each loading pass so the canvas does not keep it alive.
     */
    public static Image loadedImage = null;
    /**
     * Graphics of the paint in progress. The draw helpers read this field instead of taking a
     * parameter, which is why paint is synchronized.
     */
    public static Graphics graphics = null;
    /**
     * Sprite position copied out by drawScreen. For paged text (type 4), drawY moves down one
     * lineHeight per row drawn.
     */
    public static int drawX = -1;
    public static int drawY = -1;
    /**
     * Clip of the current paint. drawScreen restores it before each sprite, and drawScorecard
     * restores it before its labels.
     */
    public static int clipX = -1;
    public static int clipY = -1;
    public static int clipW = -1;
    public static int clipH = -1;
    /**
     * Sprites added with addItem for the screen being built. commitScreen copies them into
     * activeSprites and then empties this list.
     */
    public static Vector queuedSprites = new Vector();
    /**
     * Long-lived sprites registered with deferSprite: prompt lines, progress bar, background,
     * logos, arrows and soft-key buttons. Screens fetch them by id and add them again; only
     * clearSprites empties this list.
     */
    public static Vector spritePool = new Vector();
    /**
     * Sprites of the current screen in commit order. findActiveSprite and setSpriteVisible loop
     * over it without a null check, so a screen must have been committed first.
     */
    public static Sprite[] activeSprites = null;
    /**
     * activeSprites ordered by drawOrder. drawScreen paints it and tickGame updates it each tick.
     * State 20 sets it to an empty array so those loops can run before any screen exists.
     */
    public static Sprite[] sortedSprites = null;
    /**
     * True when activeSprites has changed and sortSprites must rebuild sortedSprites.
     */
    public static boolean sortNeeded = true;
    /**
     * Eight text styles filled by initFonts. Both a sprite's fontIndex and the fontIndex argument
     * of drawTextFont index this array.
     */
    public static TextRenderer[] textRenderers = null;
    /**
     * Small proportional fonts, one bold and one plain, that initFonts assigns to the text slots.
     */
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Five media players, stored as Object. createPlayer fills them: slots 0 and 1 from WAV data
     * and slots 2 to 4 from MIDI data.
     */
    public static Object[] soundPlayers;
    /**
     * Slot most recently started by playSound, or -1 for none. playSound checks it so it does not
     * restart the looping slot 2 while that slot is already active.
     */
    public static int activeSoundSlot;
    /**
     * Set by hideNotify after it stops all sounds, so that showNotify knows to start the theme
     * again.
     */
    public static boolean themeNeedsRestart;
    /**
     * 1 shows counted progress, 2 shows animated progress, and 3 is the hidden mode of
     * setProgressMode.
     */
    public static byte progressMode;
    /**
     * Animation counter. stepProgress advances it in mode 2, and gameState 38 advances it every
     * fifth tick.
     */
    public static short progressAnimationStep;
    /**
     * Progress position and total, -1 when unset. showPrompt and setProgressMode set them and
     * stepProgress advances the position; in gameState 38 progressValue copies bytesRead.
     */
    public static short progressValue;
    public static short progressTotal;
    /**
     * Size that showPrompt gives the progress sprite (id 1).
     */
    public static short progressBarWidth;
    public static short progressBarHeight;
    /**
     * Y of the lower message line, 25 pixels above the screen bottom. showPrompt places the upper
     * line above it and the progress sprite below it.
     */
    public static short bottomY;
    /**
     * Menu screen on show. It chooses the ad space, the ad row and how handleNavigation reacts.
     * Button ids double as screen ids, because selecting a button calls changeScreen with the
     * button's id.
     */
    public static byte screenId;
    /**
     * Position in optionIds of the selected item, or -1 before selectOption finds one.
     */
    public static int selectedOptionIndex;
    /**
     * Ids of the selectable items, as decimal strings in navigation order, split from the list
     * passed to showScreen.
     */
    public static String[] optionIds;
    /**
     * The selected item. In dialogs, fire passes it to handleItemAction; in menus, fire opens the
     * screen whose id it carries.
     */
    public static Sprite activeItem;
    /**
     * Id parsed from optionIds on the last arrow move.
     */
    public static byte selectedOptionId;
    /**
     * Horizontal centre for menu items; layoutScreen and sizeChanged set it to screenCenterX.
     */
    public static int itemCenterX;
    /**
     * Soft-key anchor points: 2 pixels in from each side and 3 pixels above the bottom, set by
     * layoutScreen.
     */
    public static int leftSoftKeyX;
    public static int rightSoftKeyX;
    public static int softKeyY;
    /**
     * Screen that Back returns to. changeScreen first sets it to the previous screenId, and most
     * screens then replace it with a fixed parent.
     */
    public static int backScreenId;
    /**
     * True until the first pass of gameState 30. Only that pass keeps the club logo and asks the
     * sound question.
     */
    public static boolean firstMenuEntry;
    /**
     * The +1 or -1 that showCourseInfo adds to courseIndex, wrapping at both ends of the course
     * list.
     */
    public static int browseDirection;
    /**
     * Paging state of the single scrolling text item: the first line shown, the lines per page and
     * the total line count. All three are set by setItemText.
     */
    public static int lineStart;
    public static int linesPerPage;
    public static int lineCount;
    /**
     * Text area 5 pixels narrower and 22 pixels shorter than the screen, plus the margins
     * drawScreen translates by before drawing paged text.
     */
    public static int contentWidth;
    public static int contentHeight;
    public static int marginX;
    public static int marginY;
    /**
     * Row step for paged text: the font height plus 2.
     */
    public static int lineHeight;
    /**
     * Screen size and centre, set by layoutScreen and again by sizeChanged.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int screenCenterX;
    public static int screenCenterY;
    /**
     * Details shown by drawErrorScreen once reportError has set appState to -2.
     */
    public static Exception error;
    public static String errorMessage;
    public static int errorAppState;
    public static int errorGameState;
    /**
     * System font used only by the error screen.
     */
    public static Font font;
    /**
     * Code of the key being handled, or -999 for none. keyPressed stores it; keyReleased and
     * tickGame reset it.
     */
    public static int currentKeyCode;
    /**
     * A handler sets this to have the same key handled again on the next tick. tickGame clears it
     * every tick and drops the key when it was not set.
     */
    public static boolean keyHeld;
    /**
     * 0 loading, 1 yes/no dialogs, 2 menus, 3 play, -2 error. paint, tickGame, handleInput and
     * getGameAction all branch on it.
     */
    public static byte appState;
    /**
     * Step within appState, changed through setGameState. The request thread writes it too.
     */
    public static byte gameState;
    /**
     * State to enter once actionDeadline passes. tickGame makes the switch and resets both fields
     * to -1; setPendingState sets them.
     */
    public static byte pendingGameState;
    public static long actionDeadline;
    /**
     * Makes only the first key press during loading count.
     */
    public static boolean introKeyPressed;
    /**
     * While this is set, runLoadingStates does nothing.
     */
    public static boolean quitRequested;
    /**
     * Player whose name the letter editor is changing; it is also the row that confirming a name
     * moves past.
     */
    public static int editedPlayerIndex;
    /**
     * Number of letter cells in the name editor. The static block fixes it at the length of
     * "Player", which is 6.
     */
    public static final int columnCount;
    /**
     * Index into RecordStoreManager.courseNames of the course shown on the course screen.
     */
    public static int courseIndex;
    /**
     * Course picked in the installed-course list; answering yes in dialog 102 deletes it.
     */
    public static String selectedCourse;
    /**
     * Text field of the open profile form. commandAction reads it and gameState 40 clears it.
     */
    public static TextField inputField;
    /**
     * Vertical layout marks set by layoutScreen: titleY is 25 above the centre, infoY 1 below it,
     * and logoY 7 from the top.
     */
    public static int titleY;
    public static int infoY;
    public static int logoY;
    /**
     * Rows where addMenuAd places an ad for menu styles 1, 2 and 3.
     */
    public static int upperAdY;
    public static int lowerAdY;
    public static int middleAdY;
    /**
     * Ad record from the last lookup. createAdSprite and selectAdOverlay set it, and callers raise
     * its priority.
     */
    public static AdResource currentRecord;
    /**
     * Ad sprite drawn directly over the play, hole-info, scorecard and close-up views.
     * selectAdOverlay chooses it again on every playState change.
     */
    public static Sprite activeOverlay;
    /**
     * Client id and ad space of the product detail on show. The opt-in request step 11 sends them,
     * and a course install clears them.
     */
    public static String productClientId;
    public static String productAdSpaceId;
    /**
     * Record id behind each product button; the button id minus 80 is the index.
     */
    public static int[] productRecordIds;
    /**
     * Button id of the product detail on show. Back from the name entry screen uses it to rebuild
     * that detail.
     */
    public static int selectedProductItemId;
    /**
     * Request of the current step, created by performRequest. gameState 39 reads its responseBody
     * when it installs a course.
     */
    public static ScoreService serverRequest;
    /**
     * Set when the name or phone changed. For a registered user with no change, the register step
     * ends the sequence without sending.
     */
    public static boolean settingsChanged;
    /**
     * Which sequence beginRequestSequence built, 1 to 6. It picks the screen shown when the
     * sequence ends or Back is pressed.
     */
    public static byte requestSequence;
    /**
     * Step codes of the running sequence. stepIndex is the position in it, with -1 meaning none.
     */
    public static byte[] requestSteps;
    public static int stepIndex;
    /**
     * Messages shown when a sequence ends, written by the request thread or by a cancel.
     */
    public static String[] statusLines;
    /**
     * Bytes read by readStream while progress is on; readStream only ever adds to it.
     */
    public static int bytesRead;
    /**
     * Length that readStream parsed from the lengthStr it was given, used as the progress total.
     */
    public static int downloadSize;
    /**
     * Name and server id of the course picked for download. The id is looked up in the saved
     * remote list.
     */
    public static String downloadCourseName;
    public static String downloadCourseId;
    /**
     * Set by the first failure or by a cancel. After that, later failures and completions leave
     * gameState alone.
     */
    public static boolean updateAborted;
    /**
     * Step of the hole in play: 1 looking, 2 aiming, 3 power meter, 4 spin meter, 5 swing, 6
     * flight, 7 near the hole, 8 and 9 tree and bush hits, 10 holed, 11 to 15 landing results, 16
     * scorecard, 17 hole info, 18 round summary.
     */
    public static int playState;
    /**
     * Random source for randomScale. initGame creates and seeds it, and releaseImages drops it.
     */
    private static Random random;
    /**
     * Deadline for the timed play states, two seconds after setPlayState entered them, or -1 for
     * none.
     */
    public static long playStateDeadline;
    /**
     * While set, play stops advancing, the course is drawn with a save prompt, and only the two
     * soft-key actions respond.
     */
    public static boolean paused;
    /**
     * Map size in 16-pixel tiles, read from the level header, and the tile ids row by row.
     */
    public int mapRows;
    public int mapColumns;
    public byte[][] tileMap;
    /**
     * Four 2-bit terrain codes per tile id, one for each quarter of the tile, read by
     * handleTerrain.
     */
    public byte[] terrainTypes;
    /**
     * Objects on the map. Slot 0 is the ball and slot 1 the hole, followed by the trees and bushes
     * that loadLevel adds; markerCount is the number of slots in use.
     */
    public Padding[] markers;
    public int markerCount;
    /**
     * Hole position; setHole sets it from the level's hole tile.
     */
    public Padding hole;
    /**
     * Ten clubs, from putter (0) to driver (9), built in initGame; clubIndex selects one.
     */
    public ScoreRecord[] clubs;
    /**
     * For each player, the lie code (11, 12 or 13) of where the ball last stopped. launchBall and
     * classifyShot read it.
     */
    public int[] shotTypes = null;
    /**
     * Lie of the last stop; it is restored to the player after a two-stroke penalty.
     */
    public int lastShotType = -1;
    /**
     * Per-player code from classifyShot: 56 within 45 yards on a fairway lie, 57 farther out, 58
     * from a bunker, -1 otherwise. Code 56 switches the HUD to slope and makes selectClub choose
     * the putter.
     */
    public static byte[] shotActions;
    /**
     * Screen position of the end of the aim line, recomputed on each drawn frame while aiming.
     */
    public int aimEndX;
    public int aimEndY = 0;
    /**
     * The ball in play; it is also markers[0].
     */
    public Padding ball;
    /**
     * Ball position and holed flag of each of the four players, kept while the others play.
     */
    public static int[] ballXs;
    public static int[] ballYs;
    public static boolean[] holeCompleted;
    /**
     * Per-hole yardage tables and pars read by loadCourse. holePar needs 18 entries for the
     * nine-hole sums.
     */
    public short[] championYardages;
    public short[] regularYardages;
    public byte[] holePar;
    /**
     * Par of holes 1 to 9 and par of holes 10 to 18, summed in initGame.
     */
    public short[] nineHolePars = new short[2];
    /**
     * Byte table read by loadTables. distanceAndAngle indexes it with 512 plus dx scaled by 512
     * over the length.
     */
    public byte[] acosTable;
    /**
     * One int per whole degree from 0 to 90, read little-endian from resource 0. Its values act as
     * 16.16 fixed point, since every product with them is shifted right by 16.
     */
    public int[] sineTable;
    /**
     * Counter shared by the timed play states. setPlayState loads it from stepCounterStart or
     * scorecardStepCounterStart, both 160.
     */
    public static int stepCounter;
    public static int stepCounterStart;
    public static int scorecardStepCounterStart;
    /**
     * Golfer position after the ball has left, copied from the ball at launch.
     */
    public int golferX;
    public int golferY;
    /**
     * Play images loaded by initGame and released by releaseImages.
     */
    public static Image aimMarkerImage;
    public static Image imgTrees;
    public static Image imgBushes;
    public static Image ballImage;
    public static Image golferImage;
    public static Image flagImage;
    public static Image powerMeterImage;
    public static Image powerMeterTabImage;
    public static Image angleMeterImage;
    public static Image angleMeterTabImage;
    public static Image ballShadowImage;
    public static Image scorecardTileImage;
    public static Image imgWindArrow;
    /**
     * Course splash, course logo and tile sheet, read by loadCourse. The splash and tile sheet
     * fall back to bundled images when their record is empty.
     */
    public static Image bgImage;
    public static Image courseLogoImage;
    public static Image tileSheetImage;
    /**
     * Soft-key arrow for the play HUD. The menu arrows, topArrowImage and bottomArrowImage, are
     * built in buildMainMenu.
     */
    public static Image imgSoftKeyArrow;
    public static Image topArrowImage;
    public static Image bottomArrowImage;
    /**
     * Screen-sized image of the plain grass grid, built once by drawCourseView; tileCacheBuilt
     * prevents a rebuild.
     */
    public static Image[] tileCache;
    public static boolean tileCacheBuilt;
    /**
     * View size for play, set by sizeChanged and initGame. centerX and centerY are half of it.
     */
    public static int canvasHeight;
    public static int viewWidth;
    public static int centerX;
    public static int centerY;
    /**
     * Top-left corner of the view in map pixels, and where it is heading. updateView eases the
     * first pair toward the second.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Frame 0 to 2 of the animated tiles.
     */
    public static int tileAnimationFrame;
    /**
     * Direction of continuous scrolling. While either value is nonzero, updateView moves the view
     * by animStep each tick.
     */
    public static int panX;
    public static int panY;
    /**
     * Labels "player 0" to "player 7" with zero values, filled by initGame.
     */
    private static String[] hudLabels;
    private static int[] hudValues;
    /**
     * Strokes per player and hole, sized [4][18]. The HUD shows one more than the stored count as
     * the shot number.
     */
    public static int[][] playerStrokes;
    /**
     * For each player: front nine, back nine and total, filled by computeTotals.
     */
    public static int[][] holeTotals;
    /**
     * Number of holes in a round. handleKeyEvent ends the round when the next hole index reaches
     * it.
     */
    public static int holeCount;
    /**
     * Six high-score rows of total, name and course, shifted down by updateHighScores.
     */
    public static int[] highScores;
    public static String[] highScoreNames;
    public static String[] highScoreCourses;
    /**
     * Courses still to play in a tour, at most 3. drawRoundSummary and startNextCourse check it.
     */
    public static int remainingCourses;
    /**
     * Comma list of course names already played in this run; startNextCourse avoids them.
     */
    public static String courseList;
    /**
     * scrollOffset is recomputed from the hole index after each holed ball. scrollLimit moves in
     * steps of 4 on the scorecard.
     */
    private static int scrollOffset;
    private static int scrollLimit;
    /**
     * Four player names, edited letter by letter and joined into ClassicGolf.joinedPlayerNames.
     */
    public static String[] playerNames;
    /**
     * Scorecard window: inIndex hole columns are shown starting at currentHoleStart, which stays
     * between firstHole and lastHoleStart.
     */
    private static int inIndex;
    private static int firstHole;
    private static int lastHoleStart;
    private static int currentHoleStart;
    /**
     * Player whose ball is in play; it indexes the per-player arrays.
     */
    public static int activeBallIndex;
    public static int tileCountY;
    public static int playerCount;
    /**
     * Hole in play, 0 to 17, or -1 before the first nextHole.
     */
    public static int currentHoleIndex;
    /**
     * Copy of playState kept by setPlayState; handleTerrain also writes it. Drawing checks it for
     * the flight and holed cases.
     */
    public static int lastState;
    public static boolean menuOpen;
    /**
     * Requests one full course redraw from the meter states 3 and 4, which otherwise repaint only
     * their meter.
     */
    public static boolean courseRedrawNeeded;
    /**
     * Step size shared by camera scrolling, aim turning and the meter animations. Each state sets
     * the value it needs before using it.
     */
    public static int animStep;
    /**
     * Aim direction in degrees. It is -1000 until initGame points it at the hole.
     */
    private static int aimAngle;
    /**
     * Power meter reading. It starts at 13, drawPlayState bounces it, and launchBall scales the
     * lift by it.
     */
    private static int shotPower;
    /**
     * Spin meter reading. It is divided by 3 at the swing, and its sign picks the side the ball
     * curves to.
     */
    private static int sideSpin;
    /**
     * Wind vector in whole units from setWind, copied into windX and windY at each swing.
     */
    private static int savedWindX;
    private static int savedWindY;
    /**
     * Wind strength bands. pickWindStrengthRange chooses one per game, and rollWind draws a
     * strength within it at game start and after each holed ball.
     */
    public final int[][] windStrengthRanges = {
	    { 0, 5 },
	    { 5, 10 },
	    { 10, 15 },
	    { 15, 20 },
	    { 20, 25 } };
    /**
     * Band chosen for this game, followed by the rolled strength and the direction in degrees.
     */
    public static int[] windStrengthRange;
    public static int windStrength;
    public static int windDirection;
    /**
     * Extra acceleration from wind or slope, which launchBall adds to the spin acceleration.
     */
    public static long driftX;
    public static long driftY;
    /**
     * Wind and slope arrow frames from windGraphicOffset. Each frame is a 20-pixel slice of
     * imgWindArrow.
     */
    public static int windFrame;
    public static int slopeFrame;
    /**
     * Green slope vector in whole units, rolled by rollSlope when selectClub chooses the putter.
     */
    public static int slopeX;
    public static int slopeY;
    /**
     * Ball height in pixels; the ball is drawn that far above its shadow.
     */
    private static int ballHeight;
    /**
     * Shadow position, offset from the ball by half its height on both axes.
     */
    private static int shadowX;
    private static int shadowY;
    /**
     * Where the last stroke started; the penalty states put the ball back here.
     */
    private static int launchX;
    private static int launchY;
    /**
     * Ball position relative to the hole in the close-up, measured along and across the approach
     * direction.
     */
    private static int ballOffsetAlong;
    private static int ballOffsetAcross;
    /**
     * Sine and cosine of approachAngle, kept so moveBall can refresh the close-up offsets.
     */
    private static int approachSin;
    private static int approachCos;
    private static int approachAngle;
    /**
     * Ball position, height, velocity and acceleration in 16.16 fixed point, integrated by
     * moveBall.
     */
    private static long ballFixedX;
    private static long ballFixedY;
    private static long ballFixedHeight;
    private static long velocityX;
    private static long velocityY;
    private static long velocityHeight;
    private static long accX;
    private static long accY;
    private static long accH;
    /**
     * Wind components used for the HUD figure and for drift.
     */
    private static long windX;
    private static long windY;
    /**
     * Club in use, from 0 (putter) to 9 (driver).
     */
    private static int clubIndex;
    /**
     * Set when a stroke is played with the putter. The ball then rolls, drawn with no shadow and
     * no height offset.
     */
    private static boolean isPutt;
    /**
     * Golfer animation: the track row, the offset of the current frame/count pair, the ticks left
     * on that pair, and the frame shown.
     */
    private static int trackIndex;
    private static int seqOffset;
    private static int seqCountdown;
    /**
     * Rows of frame/count pairs read by loadTrackData.
     */
    private static byte[][] animationTracks;
    private static int golferFrame;
    /**
     * trackEnded makes setTrack restart even on the same track. loopTrack decides whether a
     * finished row restarts or hands over to another track.
     */
    private static boolean trackEnded;
    private static boolean loopTrack;
    /**
     * Set by finishGame so that gameState 30 opens the tour menu or the tee-time menu instead of
     * the main menu.
     */
    public static boolean returningFromGame;
    /**
     * 1 for ordinary games and 2 for tour games. It is passed to save and load, and savedGameFlags
     * is indexed by it minus one.
     */
    public static int saveSlot;
    /**
     * Value 63 marks a name entry opened from the matched-players screen, so its Back returns
     * there.
     */
    public static byte returnScreen;
    /**
     * Held-key repeat for the letter editor: the ticks still to wait, and the wait to use next.
     */
    public static int keyRepeatCountdown;
    public static int keyRepeatDelay;
    /**
     * Set while the ball drops into the hole. It hides the ball and stops terrain checks.
     */
    public static boolean ballHidden;
    /**
     * Calls to checkHazards left before a hidden ball counts as holed.
     */
    public static int holeOutCountdown;

    static {
	Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	soundPlayers = null;
	activeSoundSlot = -1;
	themeNeedsRestart = false;
	progressMode = 1;
	progressAnimationStep = 0;
	progressValue = -1;
	progressTotal = -1;
	progressBarWidth = 70;
	progressBarHeight = 3;
	bottomY = 0;
	screenId = -1;
	selectedOptionIndex = 0;
	optionIds = null;
	activeItem = null;
	selectedOptionId = -1;
	itemCenterX = 0;
	leftSoftKeyX = 0;
	rightSoftKeyX = 0;
	softKeyY = 0;
	backScreenId = 0;
	firstMenuEntry = true;
	browseDirection = 1;
	lineStart = 0;
	linesPerPage = 0;
	lineCount = 0;
	contentWidth = -1;
	contentHeight = -1;
	marginX = -1;
	marginY = -1;
	lineHeight = -1;
	screenWidth = 0;
	screenHeight = 0;
	screenCenterX = 0;
	screenCenterY = 0;
	error = null;
	errorMessage = null;
	errorAppState = 0;
	errorGameState = 0;
	font = null;
	// run() resets currentKeyCode to this same value after a failed frame.
	currentKeyCode = -999;
	keyHeld = true;
	appState = -1;
	gameState = -1;
	pendingGameState = -1;
	actionDeadline = -1L;
	introKeyPressed = false;
	quitRequested = false;
	editedPlayerIndex = 0;
	columnCount = "Player".length();
	courseIndex = 0;
	selectedCourse = null;
	inputField = null;
	titleY = -1;
	infoY = -1;
	logoY = -1;
	upperAdY = -1;
	lowerAdY = -1;
	middleAdY = -1;
	currentRecord = null;
	activeOverlay = null;
	productClientId = "";
	productAdSpaceId = "";
	productRecordIds = null;
	selectedProductItemId = -1;
	serverRequest = null;
	settingsChanged = false;
	requestSequence = -1;
	requestSteps = null;
	stepIndex = -1;
	statusLines = null;
	bytesRead = 0;
	downloadSize = -1;
	downloadCourseName = null;
	downloadCourseId = null;
	updateAborted = false;
	playState = -1;
	random = null;
	playStateDeadline = -1L;
	paused = false;
	shotActions = null;
	stepCounter = 0;
	stepCounterStart = 160;
	scorecardStepCounterStart = 160;
	imgSoftKeyArrow = null;
	topArrowImage = null;
	bottomArrowImage = null;
	tileCache = null;
	tileCacheBuilt = false;
	panX = 0;
	panY = 0;
	holeCount = 18;
	highScores = null;
	highScoreNames = null;
	highScoreCourses = null;
	courseList = null;
	// Three hole columns fit before the In and Out columns, so the window start runs from 0 to 18
	// - 3 = 15.
	inIndex = 3;
	firstHole = 0;
	lastHoleStart = 18 - inIndex;
	currentHoleStart = firstHole;
	windStrengthRange = null;
	windStrength = 0;
	windDirection = 0;
	driftX = 0L;
	driftY = 0L;
	windFrame = 0;
	slopeFrame = 0;
	slopeX = 0;
	slopeY = 0;
	returningFromGame = false;
	saveSlot = 0;
	returnScreen = -1;
	keyRepeatCountdown = -1;
	// The same starting repeat delay that keyPressed restores on every press.
	keyRepeatDelay = 20;
	ballHidden = false;
	holeOutCountdown = -1;
    }

    /**
     * Full-screen mode gives play the whole display, and instance is set so the static helpers can
     * reach this canvas.
     */
    public GolfCanvas() {
	super(false);
	setFullScreenMode(true);
	instance = this;
    }

    /**
     * Game loop, run on the thread started by startGame. Each frame ticks the state, paints into
     * the off-screen buffer, flushes it, then yields until the frame interval has passed.
     */
    public final void run() {
	busy = true;
	while (busy) {
	    try {
		// While canvasHidden is set, no game frames run. The loop only rechecks once per second.
		if (ClassicGolf.canvasHidden) {
		    Thread.sleep(1000L);
		    continue;
		}
		// Taken before the tick, so the state work counts toward the frame time.
		frameStartMillis = System.currentTimeMillis();
		tickGame();
		paint(getGraphics());
		flushGraphics();
		// wait out the rest of the frame interval
		while (System.currentTimeMillis() - frameStartMillis < frameIntervalMillis) {
		    Thread.yield();
		}
	    } catch (Exception ex) {
		// A failed frame switches to the error screen through reportError. The loop keeps running,
		// so the error screen is painted and a key can then end the app.
		reportError(ex, "Error in main-thread.", appState, gameState);
		currentKeyCode = -999;
	    }
	}
    }

    /**
     * Clears to black except in playState 3 and 4, which draw over the previous contents.
     * appState values outside -2..3 leave only that clear. The game loop and the display's event
     * thread both call it, and the draw helpers share static fields, so one paint runs at a time.
     */
    public final synchronized void paint(Graphics canvasGraphics) {
	graphics = canvasGraphics;
	// Play states 3 and 4 skip the clear because they repaint only the meter strip over the
	// previous frame's course.
	if (playState != 3 && playState != 4) {
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, getWidth(), getHeight());
	}

	// The clip is saved here so sprite drawing can restore it.
	clipX = graphics.getClipX();
	clipY = graphics.getClipY();
	clipW = graphics.getClipWidth();
	clipH = graphics.getClipHeight();

	switch (appState) {
	case -2:
	    drawErrorScreen();
	    break;
	case 0:
	case 1:
	case 2:
	case 3:
	    drawScreen();
	    return;
	default:
	    break;
	}
    }

    /**
     * Backdrop for the close-up of the hole: a 256 by 256 area of 16-pixel cells, each clipped
     * from the sheet at (16, 32), which is tile 33, the id loadLevel writes where the hole was. A
     * 24-pixel bar runs across the top.
     */
    private static void drawCloseUpBackground() {
	for (int tileColumn = 0; tileColumn < 16; tileColumn++) {
	    int tileLeft = tileColumn * 16;
	    for (int tileRow = 0; tileRow < 16; tileRow++) {
		int tileTop = tileRow * 16;
		graphics.setClip(0, 0, viewWidth, canvasHeight);
		graphics.clipRect(tileLeft, tileTop, tileLeft + 16, tileTop + 16);
		graphics.drawImage(tileSheetImage, tileLeft - 16, tileTop - 32, Graphics.LEFT | Graphics.TOP);
	    }
	}
	graphics.setColor(0, 0, 255);
	graphics.setClip(0, 0, viewWidth - 0, 24);
	graphics.fillRect(0, 0, viewWidth - 0, 24);
	// The ad is left out for ad space 4, the space that getAdSpaceId gives the meter states.
	if (activeOverlay != null && currentRecord.adSpaceId != 4) {
	    graphics.setClip(0, 0, screenWidth, screenHeight);
	    graphics.drawImage(activeOverlay.image, screenCenterX, screenHeight - 10,
		    Graphics.BOTTOM | Graphics.HCENTER);
	}
    }

    /**
     * The 18x32 flag is clipped so its left edge is 3 pixels left of the hole and its bottom is 1
     * pixel below it. A negative ballOffsetAcross raises it 4 pixels, and the translate is restored
     * before returning.
     */
    private static void drawFlagMarker() {
	// Placed from the view centre (centerX, centerY), not from the hole's map position.
	int flagX = centerX;
	int flagY = centerY;
	if (ballOffsetAcross < 0) {
	    graphics.translate(0, -4);
	    graphics.setClip(flagX - 3, flagY - 31, 18, 32);
	    graphics.drawImage(flagImage, flagX - 3, flagY - 31,
		    Graphics.LEFT | Graphics.TOP);
	    graphics.translate(0, 4);
	    return;
	}
	graphics.setClip(flagX - 3, flagY - 31, 18, 32);
	graphics.drawImage(flagImage, flagX - 3, flagY - 31,
		Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the map view from cameraX and cameraY: cached grass, the visible tiles, the aim line,
     * map objects, other balls, the HUD and any ad. Each frame costs one drawImage per visible
     * tile that is not plain grass.
     */
    private void drawCourseView() {
	// the grass background is rendered once into a screen-sized cache
	if (!tileCacheBuilt) {
	    tileCacheBuilt = true;
	    tileCache = new Image[1];
	    tileCache[0] = Image.createImage(screenWidth, screenHeight);
	    Graphics cacheGraphics = tileCache[0].getGraphics();
	    // Every cell of the cache shows the sheet region at (0, 32), which is tile id 32, so map
	    // cells holding 32 can be skipped below.
	    int tilesAcross = viewWidth / 16 + 1;
	    int tilesDown = canvasHeight / 16 + 1;
	    for (int tileY = 0; tileY < tilesDown; tileY++) {
		for (int tileX = 0; tileX < tilesAcross; tileX++) {
		    cacheGraphics.translate(tileX * 16, tileY * 16);
		    cacheGraphics.setClip(0, 0, 16, 16);
		    cacheGraphics.drawImage(tileSheetImage, 0, -32, Graphics.LEFT | Graphics.TOP);
		    cacheGraphics.translate(-tileX * 16, -tileY * 16);
		}
	    }
	}

	int startX = cameraX / 16;
	int startY = cameraY / 16;
	// The sub-tile remainder shifts the whole grid left and up. For example, cameraX = 37 gives
	// startX = 2 and offsetX = -5, so the first column is drawn at x = -5.
	int offsetX = -cameraX % 16;
	int offsetY = -cameraY % 16;
	int tilesAcross = viewWidth / 16 + 1;
	int endY = startY + (canvasHeight / 16 + 1);
	int endX = startX + tilesAcross;
	// Rows are capped at this.mapRows and columns at this.mapColumns, so tileMap must have at least
	// that many rows and columns or the lookup below throws.
	endY = endY > this.mapRows ? this.mapRows : endY;
	endX = endX > this.mapColumns ? this.mapColumns : endX;
	// tileAnimationFrame cycles 0, 1, 2, advancing once per drawn course frame.
	tileAnimationFrame++;
	tileAnimationFrame %= 3;
	graphics.drawImage(tileCache[0], 0, 0, Graphics.TOP | Graphics.LEFT);
	// screenRow and screenColumn count from the first visible tile, so drawing positions are
	// relative to the view.
	for (int tileY = startY, screenRow = 0; tileY < endY; tileY++, screenRow++) {
	    for (int tileX = startX, screenColumn = 0; tileX < endX; tileX++, screenColumn++) {
		int tileIndex = tileMap[tileY][tileX] & 0xFF;
		// Tile 32 matches the cached background, so nothing needs drawing for it.
		if (tileIndex != 32) {
		    int x = screenColumn * 16 + offsetX;
		    int y = screenRow * 16 + offsetY;
		    // animated tiles step through three frames, six tiles apart
		    if (tileIndex >= 145) {
			tileIndex = 6 * tileAnimationFrame + tileIndex;
		    }
		    // Sheet position of the tile, with 16 ids per sheet row: tile 35 is at (48, 32).
		    int sx = tileIndex % 16 * 16;
		    int sy = tileIndex / 16 * 16;
		    graphics.setClip(x, y, 16, 16);
		    graphics.drawImage(tileSheetImage, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		}
	    }
	}
	// While aiming, a white line runs from the ball to where the selected club would carry along
	// aimAngle, with the target marker centred on its end.
	if (playState == 2) {
	    int lineX = ball.x - cameraX;
	    int lineY = ball.y - cameraY;
	    aimEndX = ball.x + (clubs[clubIndex].yardage * cosDeg(aimAngle) >> 16) - cameraX;
	    aimEndY = ball.y + (clubs[clubIndex].yardage * sinDeg(aimAngle) >> 16) - cameraY;

	    graphics.setColor(255, 255, 255);
	    graphics.setClip(0, 0, viewWidth, canvasHeight);
	    graphics.drawLine(lineX, lineY, aimEndX, aimEndY);
	    graphics.drawImage(aimMarkerImage, aimEndX - 4, aimEndY - 4, Graphics.TOP | Graphics.LEFT);
	}
	// Markers are drawn in array order, so the golfer and ball in slot 0 come before any trees and
	// bushes that may overlap them.
	for (int i = 0; i < markerCount; i++) {
	    int variant = markers[i].variant;
	    int objX = markers[i].x;
	    int objY = markers[i].y;
	    switch (markers[i].type) {
	    case 2:
		drawGolferAndBall();
		break;
	    // Hole flag, placed as in drawFlagMarker but at the hole's map position.
	    case 3:
		graphics.setClip(markers[i].x - cameraX - 3, markers[i].y - cameraY - 31, 18, 32);
		graphics.drawImage(flagImage, markers[i].x - cameraX - 3, markers[i].y - cameraY - 31,
			Graphics.LEFT | Graphics.TOP);
		break;
	    // Tree variants 0 to 3 are 48 pixels wide and sit side by side in imgTrees; variant 4 is
	    // 34 wide at x 192, and higher variants are 87 wide at x 226. All are 96 tall, drawn 24
	    // left of and 67 above the marker.
	    case 5:
		graphics.setClip(objX - cameraX - 24, objY - cameraY - 67,
			variant < 4 ? 48 : variant == 4 ? 34 : 87, 96);
		graphics.drawImage(imgTrees, objX - cameraX - 24 - (variant < 5 ? 48 * variant : 226),
			objY - cameraY - 67, Graphics.LEFT | Graphics.TOP);
		break;
	    // Bush variants sit 47 pixels apart in imgBushes, 42 wide for variant 1 and 48 otherwise,
	    // drawn 24 left of and 18 above the marker.
	    case 6:
		graphics.setClip(objX - cameraX - 24, objY - cameraY - 18, variant == 1 ? 42 : 48, 48);
		graphics.drawImage(imgBushes, objX - cameraX - 24 - variant * 47, objY - cameraY - 18,
			Graphics.LEFT | Graphics.TOP);
		break;
	    default:
		break;
	    }
	}
	// the other players' balls, numbered
	for (int i = 0; i < playerCount; i++) {
	    // Holed balls and the active ball are left out. The player number uses font slot 3, drawn
	    // under the ball.
	    if (!holeCompleted[i] && i != activeBallIndex) {
		graphics.setClip(ballXs[i] - cameraX - 3, ballYs[i] - cameraY, 5, 5);
		graphics.drawImage(ballImage, ballXs[i] - cameraX - 3, ballYs[i] - cameraY,
			Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int sx = ballXs[i] - cameraX - 3;
		int sy = ballYs[i] - cameraY;
		drawTextFont(graphics, "" + (i + 1), sx + 2, sy + 9, Graphics.TOP | Graphics.HCENTER, 3);
	    }
	}
	// The HUD is hidden during flight and while the two meters are shown.
	if (playState != 6 && playState != 3 && playState != 4) {
	    // the upper 32 bits of the result hold the length
	    long wind = distanceAndAngle(0, 0, (int) windX, (int) windY);
	    graphics.setClip(0, 0, viewWidth, canvasHeight);
	    graphics.setColor(0xFFFFFF);
	    // When shotActions for the active ball is 56, slope replaces wind. This applies to both
	    // this text and the arrow frame below.
	    if (shotActions[activeBallIndex] == 56) {
		long slope = distanceAndAngle(0, 0, slopeX, slopeY);
		drawTextAnchored(graphics, "Slope " + (slope >> 32), viewWidth - 5, 24,
			Graphics.RIGHT | Graphics.TOP);
	    } else {
		drawTextAnchored(graphics, "Wind " + (wind >> 32), viewWidth - 5, 24,
			Graphics.RIGHT | Graphics.TOP);
	    }
	    // The shot number is one more than the strokes stored for this hole.
	    drawTextAnchored(graphics, "Shot " + (playerStrokes[activeBallIndex][currentHoleIndex] + 1),
		    viewWidth - 5, 37, Graphics.RIGHT | Graphics.TOP);
	    drawText(graphics, "Hole " + (currentHoleIndex + 1), 5, 5);
	    drawText(graphics, "Par " + holePar[currentHoleIndex], 5, 20);
	    drawTextAnchored(graphics, playerNames[activeBallIndex], screenCenterX, canvasHeight - 16,
		    Graphics.HCENTER | Graphics.TOP);
	    // Soft-key labels are left out while paused, because the pause prompt draws its own.
	    if (!paused) {
		drawTextAnchored(graphics, "Quit", screenWidth - 5, canvasHeight - 16,
			Graphics.RIGHT | Graphics.TOP);
		graphics.drawImage(imgSoftKeyArrow, screenWidth - 5, canvasHeight,
			Graphics.RIGHT | Graphics.BOTTOM);
		if (playState == 2) {
		    drawText(graphics, "Back", 5, canvasHeight - 16);
		    graphics.drawImage(imgSoftKeyArrow, 5, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
	    }
	    // lastState 6 means the ball is flying, so the distance and club lines are hidden then.
	    // Yards are two thirds of the pixel distance, so 150 pixels show as 100 yards.
	    if (lastState != 6) {
		int yards = (int) ((distanceAndAngle(ball.x, ball.y, hole.x, hole.y) >> 32) * 2L / 3L);
		// before the first shot the hole's listed length is shown
		if (playerStrokes[activeBallIndex][currentHoleIndex] + 1 <= 1) {
		    yards = regularYardages[currentHoleIndex];
		}
		drawText(graphics, "Yards " + yards, 5, 35);
		drawTextFont(graphics, clubs[clubIndex].clubName, 7, 50, Graphics.LEFT | Graphics.TOP, 2);
	    }
	    // The arrow strip is drawn once at frame 0 and again at the wind or slope frame, inside
	    // the same 20-pixel clip.
	    graphics.setClip(screenWidth - 22, 2, 20, 20);
	    graphics.drawImage(imgWindArrow, screenWidth - 22, 2, Graphics.LEFT | Graphics.TOP);
	    graphics.setClip(screenWidth - 22, 2, 20, 20);
	    if (shotActions[activeBallIndex] == 56) {
		graphics.drawImage(imgWindArrow, screenWidth - 22 - slopeFrame * 20, 2,
			Graphics.LEFT | Graphics.TOP);
	    } else {
		graphics.drawImage(imgWindArrow, screenWidth - 22 - windFrame * 20, 2,
			Graphics.LEFT | Graphics.TOP);
	    }
	    graphics.setClip(0, 0, viewWidth, canvasHeight);
	}
	// Pause prompt. Yes answers with action 8, which calls finishGame; No answers with action 9,
	// which clears paused.
	if (paused) {
	    graphics.setClip(0, 0, viewWidth, canvasHeight);
	    drawTextAnchored(graphics, "No", screenWidth - 5, canvasHeight - 16,
		    Graphics.RIGHT | Graphics.TOP);
	    graphics.drawImage(imgSoftKeyArrow, screenWidth - 5, canvasHeight,
		    Graphics.RIGHT | Graphics.BOTTOM);
	    drawText(graphics, "Yes", 5, canvasHeight - 16);
	    graphics.drawImage(imgSoftKeyArrow, 5, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
	    drawTextAnchored(graphics, "Do you want to save", screenCenterX, screenCenterY,
		    Graphics.HCENTER | Graphics.VCENTER);
	    drawTextAnchored(graphics, "and save game?", screenCenterX, screenCenterY + 12,
		    Graphics.HCENTER | Graphics.VCENTER);
	}
	// Ad over the bottom of the view, left out for ad space 4.
	if (activeOverlay != null && currentRecord.adSpaceId != 4) {
	    graphics.setClip(0, 0, screenWidth, screenHeight);
	    graphics.drawImage(activeOverlay.image, screenCenterX, screenHeight - 20,
		    Graphics.BOTTOM | Graphics.HCENTER);
	}
    }

    /**
     * Draws the golfer and the active ball, but nothing at all while lastState is 10. Each golfer
     * animation frame is 17 pixels wide, so golferFrame 3 shifts the strip by 51.
     */
    private void drawGolferAndBall() {
	if (lastState != 10) {
	    // Variant 1 draws the golfer at the ball while aiming and swinging. Variant 0, set at
	    // launch, leaves the golfer at golferX, golferY while the ball flies.
	    if (ball.variant == 1) {
		graphics.translate(5, 0);
		// Pairs of animation tracks share one offset set. For example, tracks 2 and 3 both use case 1.
		switch (trackIndex / 2) {
		case 0:
		    graphics.translate(-3, 3);
		    graphics.setClip(ball.x - cameraX - 13 + 5, ball.y - cameraY - 22, 17, 26);
		    graphics.drawImage(golferImage, 5 + ball.x - cameraX - 13 - golferFrame * 17,
			    ball.y - cameraY - 22, Graphics.TOP | Graphics.LEFT);
		    graphics.translate(3, -3);
		    break;
		case 1:
		    graphics.setClip(ball.x - cameraX - 13 + 8, ball.y - cameraY - 22, 17, 26);
		    graphics.drawImage(golferImage, 8 + ball.x - cameraX - 13 - golferFrame * 17,
			    ball.y - cameraY - 22, Graphics.TOP | Graphics.LEFT);
		    break;
		case 2:
		    graphics.translate(-5, 0);
		    graphics.setClip(ball.x - cameraX - 13 + 4, 3 + ball.y - cameraY - 22, 17, 26);
		    graphics.drawImage(golferImage, 4 + ball.x - cameraX - 13 - golferFrame * 17,
			    3 + ball.y - cameraY - 22, Graphics.TOP | Graphics.LEFT);
		    graphics.translate(5, 0);
		    break;
		case 3:
		    graphics.translate(-5, -4);
		    graphics.setClip(ball.x - cameraX - 15, 5 + ball.y - cameraY - 22, 17, 26);
		    graphics.drawImage(golferImage, ball.x - cameraX - 15 - golferFrame * 17,
			    5 + ball.y - cameraY - 22, Graphics.TOP | Graphics.LEFT);
		    graphics.translate(5, 4);
		    break;
		default:
		    break;
		}
		graphics.translate(-5, 0);
	    } else if (ball.variant == 0) {
		graphics.setClip(golferX - cameraX - 13, golferY - cameraY - 22, 17, 26);
		graphics.drawImage(golferImage, golferX - cameraX - 13 - golferFrame * 17,
			golferY - cameraY - 22, Graphics.TOP | Graphics.LEFT);
	    }
	    // A hidden ball is dropping into the hole, so only the golfer is drawn.
	    if (ballHidden) {
		return;
	    }
	    if (!isPutt) {
		// shadow on the ground, ball raised by its height
		graphics.setClip(shadowX - cameraX - 2, shadowY - cameraY - 2, 5, 5);
		graphics.drawImage(ballShadowImage, shadowX - cameraX - 2, shadowY - cameraY - 2,
			Graphics.TOP | Graphics.LEFT);
		graphics.setClip(ball.x - cameraX - 2, ball.y - cameraY - 2 - ballHeight, 5, 5);
		graphics.drawImage(ballImage, ball.x - cameraX - 2, ball.y - cameraY - 2 - ballHeight,
			Graphics.TOP | Graphics.LEFT);
		return;
	    }
	    graphics.setClip(ball.x - cameraX - 2, ball.y - cameraY - 2, 5, 5);
	    graphics.drawImage(ballImage, ball.x - cameraX - 2, ball.y - cameraY - 2,
		    Graphics.TOP | Graphics.LEFT);
	}
    }

    /**
     * Round summary for playState 18: the course par and each player's total, then a right
     * soft-key hint that reads Next Course while tour courses remain.
     */
    private void drawRoundSummary() {
	graphics.drawImage(bgImage, screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
	graphics.drawImage(courseLogoImage, screenCenterX, titleY, Graphics.HCENTER | Graphics.VCENTER);
	int fontHeight = textRenderers[1].getFontHeight();
	int textX = screenCenterX;
	int textY = infoY - 10;
	drawTextAnchored(graphics, "Great Round", textX, textY, Graphics.TOP | Graphics.HCENTER);
	// Heading rows are one and a half font heights apart; player rows are one font height plus 2
	// apart.
	textY = textY + fontHeight + fontHeight / 2;
	// Course par is the sum of both entries in nineHolePars.
	String par = "Course Par: " + (nineHolePars[0] + nineHolePars[1]);
	drawTextAnchored(graphics, par, textX, textY, Graphics.TOP | Graphics.HCENTER);
	textY = textY + fontHeight + fontHeight / 2;
	for (int i = 0; i < playerCount; i++) {
	    String name = playerNames[i];
	    int total = holeTotals[i][2];
	    String line = name + ": " + total;
	    drawTextAnchored(graphics, line, textX, textY, Graphics.TOP | Graphics.HCENTER);
	    textY = textY + fontHeight + 2;
	}
	if (remainingCourses <= 0) {
	    drawTextAnchored(graphics, "Main Menu", screenWidth, screenHeight,
		    Graphics.RIGHT | Graphics.BOTTOM);
	    return;
	}
	drawTextAnchored(graphics, "Next Course", screenWidth, screenHeight,
		Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Hole card for playState 17: the hole number, par and regular yardage, then any ad 8 pixels
     * under the last row.
     */
    private void drawHoleInfo() {
        graphics.drawImage(bgImage, screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(courseLogoImage, screenCenterX, titleY, Graphics.HCENTER | Graphics.VCENTER);
        int rowHeight = textRenderers[1].getFontHeight();
        int top = infoY;
        String holeText = new StringBuffer().append("Hole: ").append(currentHoleIndex + 1).toString();
        drawTextAnchored(graphics, holeText, screenCenterX, top, Graphics.TOP | Graphics.HCENTER);
        int secondRowY = top + rowHeight;
        String parText = new StringBuffer().append("Par: ").append(holePar[currentHoleIndex]).toString();
        drawTextAnchored(graphics, parText, screenCenterX, secondRowY, Graphics.TOP | Graphics.HCENTER);
        int thirdRowY = secondRowY + rowHeight;
        String yardsText = new StringBuffer().append("Yards: ").append(regularYardages[currentHoleIndex]).toString();
        drawTextAnchored(graphics, yardsText, screenCenterX, thirdRowY, Graphics.TOP | Graphics.HCENTER);
        int fourthRowY = thirdRowY + rowHeight + 2;
        if (activeOverlay != null) {
            graphics.drawImage(activeOverlay.image, screenCenterX, fourthRowY + 8, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * This draws a scorecard grid 22 px per row. The first four rows hold hole numbers, championYardages,
     * regularYardages and par. The next four rows hold the players' scores, and 7 columns start at
     * currentHoleStart. The column at inIndex shows "In" totals and the columns after it show
     * "Out".
     */
    private void drawScorecard() {
        // The caller's translation is recorded here and restored at the end, so the many relative
        // moves below leave the origin unchanged.
        int startX = graphics.getTranslateX();
        int startY = graphics.getTranslateY();
        int tileWidth = scorecardTileImage.getWidth();
        int tileHeight = scorecardTileImage.getHeight();
        int innerW = tileWidth - 2;
        int innerH = tileHeight - 4;
        int rowHeight = 22;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The card starts 30 pixels down either way, which leaves room for an ad at the top.
        if (activeOverlay != null) {
            graphics.drawImage(activeOverlay.image, viewWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
            graphics.translate(0, 30);
        } else {
            graphics.translate(0, 30);
        }
        int baseX = graphics.getTranslateX();
        int baseY = graphics.getTranslateY();
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        int pad = 0;
        // background tiles: two full tiles, then a half-shifted one
        for (int k = 0; k < 2; k++) {
            graphics.setClip(pad + 1, 2, innerW, innerH);
            graphics.drawImage(scorecardTileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (k < 1) {
                graphics.translate(innerW, 0);
            }
        }
        // offsetX records this half-tile shift so the value columns below line up with the partial
        // tile.
        graphics.translate(innerW / 2, 0);
        graphics.setClip(pad + 1, 2, innerW, innerH);
        graphics.drawImage(scorecardTileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int offsetX = -(innerW / 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Seven more full tiles cover the value columns.
        for (int n = 0; n < 7; n++) {
            graphics.translate(tileWidth, 0);
            graphics.drawImage(scorecardTileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        graphics.setClip(clipX, clipY, clipW, clipH);
        // Row labels: four headings from GameStrings.modeNames, then one per player, 22 pixels
        // apart.
        for (int n = 0; n < 4; n++) {
            drawTextFont(graphics, GameStrings.modeNames[n], 4, 5, Graphics.TOP | Graphics.LEFT, 4);
            graphics.translate(0, rowHeight);
        }
        for (int n = 0; n < playerCount; n++) {
            drawTextFont(graphics, playerNames[n], 4, 5, Graphics.TOP | Graphics.LEFT, 4);
            graphics.translate(0, rowHeight);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        // This is the first value column's x; TOP | HCENTER centers the text on it. With tileWidth 30,
        // innerW is 28, offsetX is -14 and x is 87.
        graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, 0);
        for (int n = 0; n < 7; n++) {
            // With currentHoleStart 5, the three hole columns show holes 6, 7 and 8.
            int col = n + currentHoleStart;
            if (n < inIndex) {
                drawTextFont(graphics, String.valueOf(col + 1), 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
            } else if (n == inIndex) {
                drawTextFont(graphics, "In", 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
            } else {
                drawTextFont(graphics, "Out", 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
            }
            graphics.translate(tileWidth, 0);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, rowHeight);
        for (int n = 0; n < 7; n++) {
            int col = n + currentHoleStart;
            if (n < inIndex) {
                drawTextFont(graphics, String.valueOf(championYardages[col]), 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
            }
            graphics.translate(tileWidth, 0);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, rowHeight * 2);
        for (int n = 0; n < 7; n++) {
            int col = n + currentHoleStart;
            if (n < inIndex) {
                drawTextFont(graphics, String.valueOf(regularYardages[col]), 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
            }
            graphics.translate(tileWidth, 0);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, rowHeight * 3);
        for (int n = 0; n < 7; n++) {
            int col = n + currentHoleStart;
            if (n < inIndex) {
                drawTextFont(graphics, String.valueOf(holePar[col]), 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
            } else if (n == inIndex) {
                drawTextFont(graphics, String.valueOf(nineHolePars[0]), 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
            } else {
                drawTextFont(graphics, String.valueOf(nineHolePars[1]), 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
            }
            graphics.translate(tileWidth, 0);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        // Score rows run for all four players, because playerStrokes and holeTotals always have
        // four rows.
        for (int n = 0; n < 4; n++) {
            graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, rowHeight * (4 + n));
            for (int col = 0; col < 7; col++) {
                int colIdx = col + currentHoleStart;
                if (col < inIndex) {
                    drawTextFont(graphics, String.valueOf(playerStrokes[n][colIdx]), 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
                } else if (col == inIndex) {
                    drawTextFont(graphics, String.valueOf(holeTotals[n][0]), 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
                } else {
                    drawTextFont(graphics, String.valueOf(holeTotals[n][1]), 0, 5, Graphics.TOP | Graphics.HCENTER, 4);
                }
                graphics.translate(tileWidth, 0);
            }
            graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        }
        // Returns to the translation the caller had, with a full-screen clip.
        graphics.translate(-(graphics.getTranslateX() - startX), -(graphics.getTranslateY() - startY));
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the current playState. The meter states also advance their meters here, so meter speed
     * follows the frame rate.
     */
    private void drawPlayState() {
        if (paused) {
            drawCourseView();
            return;
        }
        switch (playState) {
            case 1:
                drawCourseView();
                // This sets the meter step used by play states 3 and 4: a step of 16 moves the marker 8
                // px per frame.
                ball.variant = 1;
                animStep = 16;
                return;
            case 2:
                drawCourseView();
                return;
            case 3:
                // courseRedrawNeeded makes the full course redraw happen once. After that only the meter
                // strip is repainted, and the rest of the screen keeps the pixels from earlier
                // frames.
                if (courseRedrawNeeded) {
                    drawCourseView();
                    courseRedrawNeeded = false;
                }
                // Power meter strip, 10 by 60, at (12, 74).
                graphics.setClip(12, 74, 10, 60);
                graphics.drawImage(powerMeterImage, 12, 74, Graphics.TOP | Graphics.LEFT);
                // The tab's y is 129 - shotPower/2, so shotPower 100 puts it at 79. The bounce below
                // keeps shotPower/2 roughly within 5..54, inside the 74..134 clip.
                graphics.setClip(12, 49 - shotPower / 2 + 80, 10, 5);
                graphics.drawImage(powerMeterTabImage, 12, 49 - shotPower / 2 + 80, Graphics.TOP | Graphics.LEFT);
                if (activeOverlay != null) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(activeOverlay.image, screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
                }
                shotPower += animStep;
                // the meter marker bounces back at either end
                if (shotPower / 2 >= 54 || shotPower / 2 <= 5) {
                    animStep = -animStep;
                    return;
                }
                return;
            case 4:
                if (courseRedrawNeeded) {
                    drawCourseView();
                    courseRedrawNeeded = false;
                }
                // Spin meter bar, 60 by 10, at (58, 190).
                graphics.setClip(58, 190, 60, 10);
                graphics.drawImage(angleMeterImage, 58, 190, Graphics.TOP | Graphics.LEFT);
                // The knob's x is 85 + sideSpin/2. The bounce below holds sideSpin/2 near
                // -25..25, which is about x 60..110 inside the bar at 58..118.
                graphics.setClip(sideSpin / 2 + 85, 190, 5, 10);
                graphics.drawImage(angleMeterTabImage, sideSpin / 2 + 85, 190, Graphics.TOP | Graphics.LEFT);
                if (activeOverlay != null) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(activeOverlay.image, screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
                }
                sideSpin += animStep;
                if (sideSpin / 2 >= 25 || sideSpin / 2 <= -25) {
                    animStep = -animStep;
                    return;
                }
                return;
            // Swing: a full course redraw on every frame.
            case 5:
                drawCourseView();
                courseRedrawNeeded = false;
                return;
            case 6:
                drawCourseView();
                return;
            // Close-up of the hole: the close-up backdrop with the flag at the view centre.
            case 7:
                drawCloseUpBackground();
                drawFlagMarker();
                break;
            // Tree hits (8) and bush hits (9) show the same message.
            case 8:
            case 9:
                drawCourseView();
                if (lastState == 8) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawTextFont(graphics, "Hit Tree", screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, 1);
                    return;
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawTextFont(graphics, "Hit Tree", screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, 1);
                    return;
                }
            case 10:
                drawCloseUpBackground();
                drawFlagMarker();
                // Score against par is the stored strokes plus one, minus par. A stored 2 on a par
                // 4 gives -1 and the birdieMessages pair.
                int diff = playerStrokes[activeBallIndex][currentHoleIndex] + 1 - holePar[currentHoleIndex];
                System.out.println(new StringBuffer().append("issue ").append(diff).append(" score=").append(playerStrokes[activeBallIndex][currentHoleIndex]).append(" par=").append(holePar[currentHoleIndex]).toString());
                graphics.setColor(16777215);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int messageY = screenCenterY + 16;
                String title = null;
                String subtitle = null;
                switch (diff) {
                    case -3:
                        title = GameStrings.albatrossMessages[0];
                        subtitle = GameStrings.albatrossMessages[1];
                        break;
                    case -2:
                        title = GameStrings.eagleMessages[0];
                        subtitle = GameStrings.eagleMessages[1];
                        break;
                    case -1:
                        title = GameStrings.birdieMessages[0];
                        subtitle = GameStrings.birdieMessages[1];
                        break;
                    case 0:
                        title = GameStrings.parMessages[0];
                        subtitle = GameStrings.parMessages[1];
                        break;
                    case 1:
                        title = GameStrings.bogeyMessages[0];
                        subtitle = GameStrings.bogeyMessages[1];
                        break;
                    case 2:
                        title = GameStrings.doubleBogeyMessages[0];
                        subtitle = GameStrings.doubleBogeyMessages[1];
                        break;
                    case 3:
                        title = GameStrings.tripleBogeyMessages[0];
                        subtitle = GameStrings.tripleBogeyMessages[1];
                        break;
                    default:
                        // Outside the listed cases, anything worse than the triple case shows a
                        // fixed line, and anything better than albatross shows Excellent.
                        if (diff > 0) {
                            title = "Not so good.";
                            subtitle = "Keep practicing.";
                        } else {
                            title = "Excellent";
                            subtitle = "";
                        }
                        break;
                }
                // A stored 0 is one stroke, whatever the par.
                if (playerStrokes[activeBallIndex][currentHoleIndex] == 0) {
                    title = "Hole in One";
                    subtitle = "";
                }
                drawTextFont(graphics, title, screenCenterX, messageY, Graphics.HCENTER | Graphics.VCENTER, 1);
                drawTextFont(graphics, subtitle, screenCenterX, messageY + 14, Graphics.HCENTER | Graphics.VCENTER, 1);
                return;
            case 11:
                drawCourseView();
                drawTextFont(graphics, "Hit Rough", screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, 1);
                return;
            // Fairway landing: within 45 yards of the hole the message reads Hit Green instead.
            case 12:
                drawCourseView();
                // the high word of the packed result is the distance to the hole
                if ((int) ((distanceAndAngle(ball.x, ball.y, hole.x, hole.y) >> 32) * 2L) / 3 <= 45) {
                    drawTextFont(graphics, "Hit Green", screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, 1);
                } else {
                    drawTextFont(graphics, "Hit Fairway", screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, 1);
                }
                stepCounter--;
                return;
            case 13:
                drawCourseView();
                drawTextFont(graphics, "Hit Bunker", screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, 1);
                return;
            case 14:
                drawCourseView();
                drawTextFont(graphics, "Water Hazard", screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, 1);
                return;
            case 15:
                drawCourseView();
                drawTextFont(graphics, GameStrings.badShotMessages[0], screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, 1);
                drawTextFont(graphics, GameStrings.badShotMessages[1], screenCenterX, screenCenterY + 14, Graphics.HCENTER | Graphics.VCENTER, 1);
                return;
            case 16:
                drawScorecard();
                return;
            case 17:
                drawHoleInfo();
                return;
            case 18:
                drawRoundSummary();
                return;
            default:
                return;
        }
    }

    /**
     * Paints the non-play screens. gameState 19 gives a one-frame white flash and gameState 50 the
     * play view; otherwise a background is drawn, then sortedSprites in drawOrder.
     */
    private void drawScreen() {
        if (gameState == 19) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // The flash moves loading on to gameState 20.
            setGameState((byte) 20);
            return;
        }
        // gameState 50 saves the clip first, because the overlay drawing changes the clip.
        if (gameState == 50) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();
            drawPlayState();
            return;
        }
        // Text screens (gameState 26) and the course and name lists get the framed background with
        // scroll arrows. Screen 116, the product detail, is entered in gameState 26 and is drawn
        // on white with its ad image.
        if (gameState == 26 || screenId == 99 || screenId == 101 || screenId == 111) {
            if (screenId != 116) {
                graphics.setColor(7498328);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(topArrowImage, 1, 10, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(15515686);
                graphics.fillRect(5, 12, 1, screenHeight - 24);
                graphics.drawImage(bottomArrowImage, 1, screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (activeOverlay != null) {
                    drawX = activeOverlay.xPos;
                    drawY = activeOverlay.yPos;
                    graphics.drawImage(activeOverlay.image, drawX, drawY, activeOverlay.anchor);
                }
            }
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        // Each sprite starts from the full saved clip, because image and text draws may narrow it.
        if (sortedSprites != null) {
            for (int i = 0; i < sortedSprites.length; i++) {
                graphics.setClip(clipX, clipY, clipW, clipH);
                drawnSprite = sortedSprites[i];
                if (drawnSprite.visible) {
                    drawX = drawnSprite.xPos;
                    drawY = drawnSprite.yPos;
                    // Types 1 and 7 are images, 3 and 6 text, 4 paged text, 5 draws itself, and 11
                    // is a black box.
                    if (drawnSprite.type == 1) {
                        graphics.drawImage(drawnSprite.image, drawX, drawY, drawnSprite.anchor);
                    } else if (drawnSprite.type == 3 || drawnSprite.type == 6) {
                        textRenderers[drawnSprite.fontIndex].drawText(drawnSprite.text, drawX, drawY, drawnSprite.anchor, graphics, textRenderers[drawnSprite.fontIndex].color, textRenderers[drawnSprite.fontIndex].shadowColor);
                    } else if (drawnSprite.type == 4) {
                        if (drawnSprite.items != null) {
                            graphics.translate(marginX, marginY);
                            String item = null;
                            int count = linesPerPage;
                            // Clamp the visible rows so they stop at lineCount. With lineCount 10,
                            // lineStart 8 and linesPerPage 5, only 2 rows are drawn. If lineStart
                            // is past lineCount the count goes negative and nothing is drawn.
                            if (lineStart + count > lineCount) {
                                count = lineCount - lineStart;
                            }
                            for (int row = 0; row < count; row++) {
                                item = drawnSprite.items.elementAt(row + lineStart).toString();
                                textRenderers[drawnSprite.fontIndex].drawText(item, drawX, drawY, drawnSprite.anchor, graphics, textRenderers[drawnSprite.fontIndex].color, textRenderers[drawnSprite.fontIndex].shadowColor);
                                // drawY is a shared static and is moved down one lineHeight
                                // per row, so it ends below the last row drawn.
                                drawY += lineHeight;
                            }
                            graphics.translate(-marginX, -marginY);
                        }
                    } else if (drawnSprite.type == 7) {
                        graphics.drawImage(drawnSprite.image, drawX, drawY, drawnSprite.anchor);
                    } else if (drawnSprite.type == 5) {
                        // initPromptItems creates the progress item (id 1) with this type.
                        drawnSprite.paint();
                    } else if (drawnSprite.type == 11) {
                        // showPlayerNameEntry creates a sprite of this type as sprite 97.
                        graphics.setColor(0);
                        graphics.translate(0, -2);
                        graphics.fillRect(drawX - 7, drawY - 7, 15, 17);
                        graphics.translate(0, 2);
                    }
                }
            }
        }
    }

    /**
     * Error screen for appState -2. Any key then ends the app through handleInput.
     */
    private void drawErrorScreen() {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(16711680);
        graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        graphics.drawString("GameError", 1, 1, Graphics.TOP | Graphics.LEFT);
        if (error != null) {
            graphics.drawString(error.toString(), 1, 12, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("Unexpected Condition", 1, 12, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString(new StringBuffer().append("Message ").append(errorMessage).toString(), 1, 24, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append("AppState ").append(errorAppState).toString(), 1, 36, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append("GameState ").append(errorGameState).toString(), 1, 48, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Press OK to continue.", getWidth() / 2, 120, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Loads the ad package metadata, first importing the bundled package when AdResource.adCount
     * is negative. Failures are swallowed, so loading continues whatever happens here.
     */
    private static void loadAdPackage() {
        try {
            showPrompt(0, 3, "Initializing", "Installing Matrix");
            // Three progress steps follow on either path, matching the total of 3 given to
            // showPrompt.
            AdResource.loadMetaData();
            // nothing installed yet: import the bundled default package
            if (AdResource.adCount < 0) {
                byte[] defaultPackage = readResource("defaultPackage-US.dat");
                stepProgress();
                AdResource.importData(defaultPackage);
                stepProgress();
                AdResource.loadMetaData();
            } else {
                // Both branches call stepProgress three times, so the progress display advances
                // the same amount either way.
                stepProgress();
                stepProgress();
            }
            stepProgress();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * One game tick. A due pending state wins and ends the tick; otherwise input is handled, the
     * appState's steps run, and sprites update and take their screen positions.
     */
    private void tickGame() throws Exception {
        // A due switch from setPendingState skips input and state work for this tick.
        if (actionDeadline > 0L && System.currentTimeMillis() >= actionDeadline) {
            setGameState(pendingGameState);
            pendingGameState = -1;
            actionDeadline = -1L;
            return;
        }
        // -999 marks input handling as off. It keeps running only while keyHeld is set again
        // between ticks; a tick without it switches handling off.
        if (currentKeyCode != -999) {
            // A handler that calls setKeyHeld(true) gets the same key again on the next tick. That
            // is how scrolling, aim turning and letter repeat continue while a key is held down.
            handleInput();
            if (keyHeld) {
                keyHeld = false;
            } else {
                currentKeyCode = -999;
                keyHeld = false;
            }
        }
        // appState 1 and 2 share runAppStates, because the dialogs run inside the menu flow.
        switch (appState) {
            case 0:
                runLoadingStates();
                break;
            case 1:
            case 2:
                runAppStates();
                break;
            case 3:
                runGameStates();
                break;
            default:
                break;
        }
        // Sprites update after the state step, so positions set by this tick's logic show in the
        // same frame's paint.
        if (sortedSprites != null) {
            for (int i = 0; i < sortedSprites.length; i++) {
                sortedSprites[i].update();
                // positions are kept as 16.16 fixed point
                if (sortedSprites[i].type == 8) {
                    // Shifting right by 16 drops the fraction, so 327680 gives 5. The shift is
                    // arithmetic, so a negative fraction rounds down to -1. Types 8 and 9 are
                    // placed relative to screenCenterX and screenCenterY; other types use absolute screen
                    // positions.
                    sortedSprites[i].xPos = (sortedSprites[i].fixedX >> 16) + screenCenterX;
                    sortedSprites[i].yPos = (sortedSprites[i].fixedY >> 16) + (screenCenterY + 60);
                } else if (sortedSprites[i].type == 9) {
                    sortedSprites[i].xPos = (sortedSprites[i].fixedX >> 16) + screenCenterX;
                    sortedSprites[i].yPos = (sortedSprites[i].fixedY >> 16) + screenCenterY;
                } else {
                    sortedSprites[i].xPos = sortedSprites[i].fixedX >> 16;
                    sortedSprites[i].yPos = sortedSprites[i].fixedY >> 16;
                }
            }
        }
        currentItem = null;
        drawnSprite = null;
        loadedImage = null;
        // frameCount paces gameState 38.
        frameCount++;
        if (frameCount > 10000) {
            frameCount = 0;
        }
    }

    /**
     * Loads a course and runs the in-play steps of the current hole.
     */
    private void runGameStates() throws Exception {
        // 41 and 45 show the loading screen, 42 and 46 build the game and load its hole, and 50
        // runs each tick of the hole in play.
        switch (gameState) {
            case 41:
            case 45:
                // The looping theme stops during play.
                stopSound(2);
                // The splash (5) and course logo (73) are fetched from the pool before
                // clearSprites empties it, then deferred and shown again.
                currentItem = findSpriteById(spritePool, (byte) 5);
                keptSprite = findSpriteById(spritePool, (byte) 73);

                clearSprites();

                // Reinsert sprites for transition
                deferSprite(currentItem);
                deferSprite(keptSprite);
                addItem(currentItem);
                addItem(keptSprite);

                currentItem = null;
                keptSprite = null;

                initPromptItems();
                showPrompt(0, 10, "Starting", "Loading Course Assets");

                screenId = 108;
                // screenId 108 is the course loading screen; getMenuType gives it the middle ad
                // row.
                addMenuAd();
                commitScreen(true);

                // 45 and 46 resume a saved game (loadGame), while 41 and 42 start a new one
                // (saveGame).
                if (gameState == 45) {
                    setGameState((byte) 46);
                    return;
                }

                setGameState((byte) 42);
                return;

            case 42:
            case 46:
                // initGame rebuilds the images, clubs, wind and tables on every start or resume.
                initGame();
                if (gameState == 46) {
                    // Resuming loads the saved game from saveSlot over the fresh state. From the
                    // tour menu, saveSlot is 2.
                    RecordStoreManager.loadGame(this, saveSlot);
                    // The saved wind replaces the one initGame rolled, in the HUD and in the shots.
                    setWind();
                    // saveSlot must be at least 1, because it indexes savedGameFlags from 1.
                    ClassicGolf.savedGameFlags[saveSlot - 1] = true;

                    int holedOutCount = 0;
                    for (int j = 0; j < playerCount; j++) {
                        if (holeCompleted[j]) {
                            holedOutCount++;
                        }
                    }

                    // When every ball has holed out, play moves on to the next hole.
                    // Otherwise the current hole state is rebuilt and play continues on it.
                    if (holedOutCount == playerCount) {
                        setGameState((byte) 50);
                        setPlayState(17);
                        nextHole();
                    } else {
                        refreshHoleState();
                        setGameState((byte) 50);
                        setPlayState(17);
                    }
                    return;
                }

                // A new game is saved at once, so its slot shows as resumable from the start.
                RecordStoreManager.saveGame(this, saveSlot);
                ClassicGolf.savedGameFlags[saveSlot - 1] = true;
                RecordStoreManager.saveSettings();

                // -1 makes nextHole start at hole index 0.
                currentHoleIndex = -1;
                nextHole();
                setGameState((byte) 50);
                setPlayState(17);
                return;

            case 50:
                if (paused) {
                    return;
                }

                // The camera eases toward its target on every tick, including ticks spent waiting
                // on a timer.
                updateView();

                // Step 6 moves the ball itself, so advanceSequence is skipped there.
                if (playState != 6) {
                    advanceSequence();
                }

                if (playState == 5) {
                    int frameGroup;
                    // The ball launches only while golferFrame / 3 is odd and between 1 and 7, that
                    // is for golferFrame 3–5, 9–11, 15–17 or 21–23. For example, golferFrame 4 gives 1
                    // and launches, while golferFrame 7 gives 2 and waits.
                    if ((frameGroup = golferFrame / 3) == 1 || frameGroup == 3 || frameGroup == 5 || frameGroup == 7) {
                        setPlayState(6);
                        courseRedrawNeeded = true;
                        // The ball's position at launch is kept in golferX and golferY.
                        ball.variant = 0;
                        golferX = ball.x;
                        golferY = ball.y;
                        moveBall();
                    }

                    // Until launch, the view stays centred on the ball.
                    setViewTarget(ball.x - (viewWidth >> 1), ball.y - (canvasHeight >> 1));
                    return;
                }

                if (playState == 6) {
                    // Flight takes one physics step per tick; landing and hazards are checked on
                    // the ball's position after that step.
                    moveBall();
                    stepCounter++;

                    if (stepCounter > 5) {
                        if (ballHeight <= 0 && !ballHidden) {
                            handleTerrain();
                        }
                        checkHazards();
                    }
                    // The hole check runs on every third tick of flight.
                    if (stepCounter % 3 == 0 && !ballHidden) {
                        checkHoleProximity();
                        return;
                    }
                    break;
                }

                if (playState != 9 && playState != 8) {
                    // Holed: after the two-second wait the holing stroke is counted, the totals
                    // are updated, the wind is rolled again and the next ball is chosen.
                    if (playState == 10) {
                        stepCounter--;
                        // playStateDeadline works as a deadline, and -1 means none is pending. It is
                        // set back to -1 on expiry, so the block below runs once per deadline.
                        if (playStateDeadline > -1L && System.currentTimeMillis() > playStateDeadline) {
                            playStateDeadline = -1L;

                            // Increment score
                            playerStrokes[activeBallIndex][currentHoleIndex]++;
                            computeTotals();

                            setPlayState(1);
                            courseRedrawNeeded = true;

                            rollWind();

                            // Scorecard scroll from the hole index: hole index 10 gives 10 * 4 + 4
                            // + 4 = 48, capped at 92 - viewWidth / 8, which is 62 on a 240-pixel
                            // view.
                            scrollOffset = currentHoleIndex * 4 + (currentHoleIndex > 8 ? 4 : 0) + 4;
                            if (scrollOffset > 92 - viewWidth / 8) {
                                scrollOffset = 92 - viewWidth / 8;
                            }

                            if (currentHoleIndex == 0) {
                                scrollOffset = 0;
                            }

                            // No ball left means the hole is over. The scorecard window starts one
                            // hole before this one, kept within 0 to 15.
                            if (!selectNextBall()) {
                                currentHoleStart = currentHoleIndex - 1;
                                if (currentHoleStart < 0) {
                                    currentHoleStart = 0;
                                }
                                if (currentHoleStart >= 16) {
                                    currentHoleStart = 15;
                                }
                                setPlayState(16);
                                return;
                            }
                        }
                        break;
                    }

                    if (playState == 14) {
                        ballXs[activeBallIndex] = launchX;
                        ballYs[activeBallIndex] = launchY;

                        stepCounter--;
                        // Until the deadline passes, the stored position of the active ball is
                        // pinned to the launch point every tick. On expiry the ball itself moves
                        // there and two strokes are added.
                        if (playStateDeadline > -1L && System.currentTimeMillis() > playStateDeadline) {
                            ball.x = launchX;
                            ball.y = launchY;

                            setPlayState(1);
                            courseRedrawNeeded = true;
                            setViewTarget(ball.x - (viewWidth >> 1), ball.y - (canvasHeight >> 1));

                            // Two-stroke penalty
                            playerStrokes[activeBallIndex][currentHoleIndex] += 2;
                            // The player keeps the lie it had before the lost shot. No next ball
                            // is chosen, so the same player plays again.
                            shotTypes[activeBallIndex] = lastShotType;
                            selectClub();
                            return;
                        }
                        break;
                    }

                    if (playState == 11) {
                        stepCounter--;
                        if (playStateDeadline > -1L && System.currentTimeMillis() > playStateDeadline) {
                            // Steps 11, 12 and 13 store their own number as the shot type. Each
                            // then counts one stroke and picks the next ball.
                            shotTypes[activeBallIndex] = 11;
                            lastShotType = 11;
                            classifyShot();

                            playerStrokes[activeBallIndex][currentHoleIndex]++;
                            selectNextBall();

                            setPlayState(1);
                            courseRedrawNeeded = true;
                            setViewTarget(ball.x - (viewWidth >> 1), ball.y - (canvasHeight >> 1));
                            selectClub();
                            return;
                        }
                        break;
                    }

                    if (playState == 12) {
                        stepCounter--;
                        if (playStateDeadline > -1L && System.currentTimeMillis() > playStateDeadline) {
                            shotTypes[activeBallIndex] = 12;
                            lastShotType = 12;
                            classifyShot();

                            playerStrokes[activeBallIndex][currentHoleIndex]++;
                            selectNextBall();

                            setPlayState(1);
                            courseRedrawNeeded = true;
                            setViewTarget(ball.x - (viewWidth >> 1), ball.y - (canvasHeight >> 1));
                            selectClub();
                            return;
                        }
                        break;
                    }

                    if (playState == 13) {
                        stepCounter--;
                        if (playStateDeadline > -1L && System.currentTimeMillis() > playStateDeadline) {
                            shotTypes[activeBallIndex] = 13;
                            lastShotType = 13;
                            classifyShot();

                            playerStrokes[activeBallIndex][currentHoleIndex]++;
                            selectNextBall();

                            setPlayState(1);
                            courseRedrawNeeded = true;
                            setViewTarget(ball.x - (viewWidth >> 1), ball.y - (canvasHeight >> 1));
                            selectClub();
                            return;
                        }
                        break;
                    }

                    if (playState == 15) {
                        ballXs[activeBallIndex] = launchX;
                        ballYs[activeBallIndex] = launchY;
                        stepCounter--;

                        if (playStateDeadline > -1L && System.currentTimeMillis() > playStateDeadline) {
                            ball.x = launchX;
                            ball.y = launchY;

                            courseRedrawNeeded = true;
                            setPlayState(1);
                            setViewTarget(ball.x - (viewWidth >> 1), ball.y - (canvasHeight >> 1));

                            // Two-stroke penalty
                            playerStrokes[activeBallIndex][currentHoleIndex] += 2;
                            shotTypes[activeBallIndex] = lastShotType;
                            selectClub();
                            return;
                        }
                        break;
                    }

                    // Close-up: the ball keeps moving and is checked against the hole whenever
                    // stepCounter is a multiple of 3.
                    if (playState == 7) {
                        if (stepCounter % 3 == 0) {
                            checkHoleProximity();
                        }
                        moveBall();
                        if (ballHeight <= 0 && !ballHidden) {
                            handleTerrain();
                        }
                        checkHazards();
                    }
                    break;
                }

                // Tree and bush hits (8 and 9): the bounced ball keeps moving and is handled by
                // terrain once it is down.
                moveBall();
                checkHazards();
                if (ballHeight <= 0) {
                    handleTerrain();
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Main menu, reset, course update and text entry steps.
     */
    private void runAppStates() throws Exception {
        // 30 builds the menus, 33 resets all data, 38 watches a download, 39 ends or advances a
        // request sequence, and 40 returns from the profile form.
        switch (gameState) {
            case 30:
            // Handle Main Menu
            {
                // -1 lets playSound start the theme again below.
                activeSoundSlot = -1;

                String title;
                String status;

                // On first entry (firstMenuEntry) both the splash and the club logo are kept, and
                // the sound question follows. Otherwise only the splash is kept, and memory is
                // reclaimed before the menu loads.
                if (firstMenuEntry) {
                    currentItem = findSpriteOrPending((byte) 5, true);
                    keptSprite = findSpriteOrPending((byte) 126, true);
                    clearSprites();

                    title = "Initializing";
                    status = "Loading Menus";

                    deferSprite(currentItem);
                    addItem(currentItem);
                    deferSprite(keptSprite);
                    addItem(keptSprite);
                    keptSprite = null;
                } else {
                    currentItem = findSpriteOrPending((byte) 5, true);
                    clearSprites();
                    // Running gc after clearing lets the finished game's sprites and images go
                    // before the menus load.
                    Runtime.getRuntime().gc();

                    title = "Exiting";
                    status = "Loading Menus";

                    deferSprite(currentItem);
                    addItem(currentItem);
                }

                initPromptItems();

                showPrompt(0, 15, title, status);

                // The menu ad is added only when leaving screen 109.
                if (screenId == 109) {
                    addMenuAd();
                }
                commitScreen(true);

                // buildMainMenu fills spritePool with the shared menu sprites.
                buildMainMenu();
                stepProgress();

                // firstMenuEntry is cleared before the sound question, so the question is built only
                // on this first pass.
                if (firstMenuEntry) {
                    firstMenuEntry = false;

                    // The answer to the sound dialog (state 31) later opens the main menu.
                    showDialog(97);
                    return;
                }

                // A game that was left returns to screen 60 when saveSlot is 2 and to screen 14
                // otherwise. Otherwise the main menu, screen 13, follows.
                if (returningFromGame) {
                    firstMenuEntry = false;

                    if (saveSlot == 2) {
                        screenId = 60;
                    } else {
                        screenId = 14;
                    }

                    setAppState((byte) 2);
                    changeScreen(screenId);
                    setGameState((byte) 34);
                    playSound(2, true);
                    return;
                }

                firstMenuEntry = false;
                screenId = 13;
                setAppState((byte) 2);
                changeScreen(screenId);
                setGameState((byte) 34);
                playSound(2, true);
                return;
            }

            // Reset order: ads are cleared, stores deleted and state reset first. Defaults are
            // saved next, and course and game data are reloaded last. The stepProgress calls
            // between the slow steps keep the loading screen moving.
            case 33: // reset game
                currentItem = findSpriteOrPending((byte) 5, true);
                addItem(currentItem);
                showPrompt(0, 3, "", "Resetting");
                commitScreen(true);

                stepProgress();

                // Ads, record stores and in-memory settings are cleared first, so the saved
                // defaults and the reinstalled course start from empty storage.
                AdResource.clearAll();
                RecordStoreManager.deleteAllStores();
                ClassicGolf.resetState();
                stepProgress();

                RecordStoreManager.saveSettings();
                stepProgress();

                // With the stores deleted, loadCourse installs the bundled course again.
                loadCourse(true);
                stepProgress();
                loadAdPackage();
                setGameState((byte) 30);
                return;

            case 38:
                // While progressMode is 2, progressAnimationStep grows by one every fifth frame. Otherwise
                // progressValue takes bytesRead, truncated to a short.
                if (progressMode == 2 && frameCount % 5 == 0) {
                    progressAnimationStep++;
                    return;
                }
                progressValue = (short) bytesRead;
                return;

            case 39:
                // Settings are saved after every step, because steps can change registration and
                // tour data.
                RecordStoreManager.saveSettings();
                // Each remaining entry of requestSteps is processed in turn: stepIndex advances
                // and the next update starts. The code below runs only after the last entry, or
                // once a failure or cancel has set updateAborted.
                if (requestSteps != null && stepIndex + 1 < requestSteps.length && !updateAborted) {
                    stepIndex++;
                    beginUpdate();
                    return;
                }

                if (updateAborted) {
                    // A failed or cancelled sequence shows its messages, with Back leading to the
                    // main menu.
                    showMessageList((byte) 13, statusLines);
                    setGameState((byte) 34);
                    return;
                }

                // Entry code 7 installs the downloaded course from the response body. The download
                // and product fields are then cleared so they are rebuilt from the new data.
                if (requestSteps[stepIndex] == 7) {
                    setProgressMode(1, 0, 16);
                    showMessageAndRepaint("Updating", "Installing Course", true);
                    stepProgress();
                    // The install reads serverRequest.responseBody from the step just run, so
                    // serverRequest is cleared only after this.
                    RecordStoreManager.installCourse(serverRequest.responseBody);
                    stepProgress();
                    RecordStoreManager.loadCourseIndex();
                    stepProgress();
                    downloadCourseName = null;
                    downloadCourseId = null;
                    productClientId = null;
                    productAdSpaceId = null;
                    setProgressMode(3, 0, 0);
                }

                // Clears the update state; stepIndex -1 means no entry has been taken yet.
                requestSteps = null;
                stepIndex = -1;
                serverRequest = null;

                // requestSequence chooses the return screen: 1 goes to screen 101, 5 shows the
                // messages with Back to screen 32, 2 goes to screen 63, and 3 or 4 to screen 67. Any
                // other value shows the messages with Back to the main menu, screen 13.
                if (requestSequence == 1) {
                    changeScreen((byte) 101);
                    setGameState((byte) 34);
                    return;
                }

                if (requestSequence == 5) {
                    showMessageList((byte) 32, statusLines);
                    setGameState((byte) 34);
                    return;
                }

                if (requestSequence == 2) {
                    changeScreen((byte) 63);
                    setGameState((byte) 34);
                    return;
                }

                if (requestSequence != 3 && requestSequence != 4) {
                    showMessageList((byte) 13, statusLines);
                    setGameState((byte) 34);
                    break;
                }

                changeScreen((byte) 67);
                setGameState((byte) 34);
                return;

            case 40:
                RecordStoreManager.saveSettings();
                if (ClassicGolf.bg && !ClassicGolf.registered) {
                    settingsChanged = false;
                }
                // The form field is dropped, the name entry screen is rebuilt with the new values,
                // and the canvas becomes current again.
                inputField = null;
                changeScreen((byte) 111);
                setGameState((byte) 34);
                Display.getDisplay(midlet).setCurrent(this);
                return;

            default:
                break;
        }
    }

    /**
     * Load in assets and configurations.
     */
    private void runLoadingStates() throws Exception {
        if (quitRequested) {
            return;
        }

        // Order of states: 20 measures the screen and sets up fonts; 21 shows the intro logo; 25
        // slides it until a key moves to 22; 22 shows the splash; then 23 loads the other fonts
        // and 24 the course and ads, each reached after a 1.3-second wait in 25.
        switch (gameState) {
            case 20:
                // Get information about platform
                layoutScreen();
                // An empty array lets the paint and tick loops run before any screen is committed.
                sortedSprites = new Sprite[0];
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                textRenderers = new TextRenderer[8];
                initFonts(0);
                // Five empty player slots for loadSounds, which runs only when sound is enabled.
                soundPlayers = new Object[5];
                setGameState((byte) 21);
                break;

            case 21:
                currentItem = new Sprite((byte) 4, (byte) 1);

                // Load intro logo
                loadedImage = loadImageFromPak("maui-logo.png");
                currentItem.image = loadedImage;
                // The logo starts at y 0, and state 25 slides it down.
                currentItem.setPosition(screenCenterX, 0);
                currentItem.drawOrder = 0;
                currentItem.visible = true;
                currentItem.updateSize();

                addItem(currentItem);
                commitScreen(false);

                setGameState((byte) 25);
                break;

            case 22:
                clearSprites();
                initPromptItems();
                showPrompt(0, 1, "Initializing", "Loading Game Assets");

                currentItem = new Sprite((byte) 5, (byte) 1);

                // Load splash image
                loadedImage = loadImageFromPak("course-splash.png");
                currentItem.image = loadedImage;
                currentItem.setPosition(screenCenterX, screenCenterY);
                currentItem.drawOrder = 0;
                currentItem.visible = true;
                currentItem.anchor = Graphics.HCENTER | Graphics.VCENTER;
                currentItem.updateSize();

                addItem(currentItem);

                // Load club logo
                currentItem = new Sprite((byte) 126, (byte) 1);
                loadedImage = loadImageFromPak("hgc_logo.png");
                currentItem.image = loadedImage;
                currentItem.setPosition(screenCenterX, logoY);
                currentItem.drawOrder = 0;
                currentItem.visible = true;
                currentItem.anchor = Graphics.TOP | Graphics.HCENTER;
                currentItem.updateSize();

                addItem(currentItem);
                commitScreen(true);
                stepProgress();

                setGameState((byte) 25);
                // While waiting, the tick keeps running state 25; tickGame switches to 23 after
                // 1.3 seconds.
                setPendingState((byte) 23, System.currentTimeMillis() + 1300L);
                break;

            case 23:
                initFonts(1);
                setGameState((byte) 25);
                setPendingState((byte) 24, System.currentTimeMillis() + 1300L);
                break;

            case 24:
                loadCourse(true);
                loadAdPackage();
                // Loading ends in the menu builder of gameState 30.
                setAppState((byte) 2);
                setGameState((byte) 30);
                break;

            // Slide the intro logo down
            case 25:
                currentItem = findActiveSprite((byte) 4);
                if (currentItem != null) {
                    // Fixed-point step in 16.16 format: 131072 is 2 << 16, so the logo moves down
                    // 2 pixels per tick. The integer part (fixedY >> 16) is clamped to screenCenterY,
                    // so the slide ends exactly there; with screenCenterY 60 it stops after 30 ticks
                    // from 0.
                    currentItem.fixedY = currentItem.fixedY + 131072;
                    if (currentItem.fixedY >> 16 >= screenCenterY) {
                        currentItem.fixedY = screenCenterY << 16;
                    }
                }
                break;

            default:
                break;
        }

        // The scratch references are cleared so the loaded images are not held here.
        loadedImage = null;
        currentItem = null;
        drawnSprite = null;
    }

    /**
     * Builds a yes/no question screen.
     */
    private void showDialog(int dialogId) {
        // Builds two question lines, then Yes (id 6) and No (id 7) as selectable items, with
        // Select on the left key. handleItemAction handles the answer in the returned gameState:
        // dialog 97 gives 31, 38 gives 35, 102 gives 36 and 103 gives 37.
        int top = infoY - 40;
        int x = screenCenterX;
        int answerState = -1;
        if (dialogId == 97) {
            currentItem = createTextItem("Do you want to", (byte) -1, (byte) 3, x, top);
            int line2 = top + currentItem.height + 4;
            currentItem = createTextItem("enable sound?", (byte) -1, (byte) 3, x, line2);
            int yesY = line2 + currentItem.height + 4;
            currentItem = createTextItem("Yes", (byte) 6, (byte) 6, x, yesY);
            currentItem = createTextItem("No", (byte) 7, (byte) 6, x, yesY + currentItem.height + 4);
            answerState = 31;
        } else if (dialogId == 38) {
            currentItem = createTextItem("Are you sure", (byte) -1, (byte) 3, x, top);
            int line2 = top + currentItem.height + 4;
            currentItem = createTextItem("you want to reset?", (byte) -1, (byte) 3, x, line2);
            int yesY = line2 + currentItem.height + 4;
            currentItem = createTextItem("Yes", (byte) 6, (byte) 6, x, yesY);
            int noY = yesY + currentItem.height + 4;
            currentItem = createTextItem("No", (byte) 7, (byte) 6, x, noY);
            int note1Y = noY + currentItem.height + 5;
            currentItem = createTextItem("(All highscores, ads,", (byte) 38, (byte) 3, x, note1Y);
            int note2Y = note1Y + currentItem.height + 2;
            currentItem.fontIndex = 2;
            currentItem = createTextItem("name, telephone number", (byte) 38, (byte) 3, x, note2Y);
            int note3Y = note2Y + currentItem.height + 2;
            currentItem.fontIndex = 2;
            currentItem = createTextItem("will be reset.)", (byte) 38, (byte) 3, x, note3Y);
            currentItem.fontIndex = 2;
            answerState = 35;
        } else if (dialogId == 102) {
            currentItem = createTextItem("Are you sure you", (byte) -1, (byte) 3, x, top);
            int line2 = top + currentItem.height + 4;
            currentItem = createTextItem("want to delete course?", (byte) -1, (byte) 3, x, line2);
            int yesY = line2 + currentItem.height + 4;
            currentItem = createTextItem("Yes", (byte) 6, (byte) 6, x, yesY);
            currentItem = createTextItem("No", (byte) 7, (byte) 6, x, yesY + currentItem.height + 4);
            answerState = 36;
        } else if (dialogId == 103) {
            currentItem = createTextItem("Are you sure you", (byte) -1, (byte) 3, x, top);
            int line2 = top + currentItem.height + 4;
            currentItem = createTextItem("want to download course?", (byte) -1, (byte) 3, x, line2);
            int yesY = line2 + currentItem.height + 4;
            currentItem = createTextItem("Yes", (byte) 6, (byte) 6, x, yesY);
            currentItem = createTextItem("No", (byte) 7, (byte) 6, x, yesY + currentItem.height + 4);
            answerState = 37;
        }
        placeItemPair((byte) 12, leftSoftKeyX, softKeyY);
        // Only items 6 and 7 are selectable, and Yes is focused.
        showScreen(true, false, true, "6,7", (byte) 6);
        // appState 1 makes handleNavigation pass fire to handleItemAction.
        setAppState((byte) 1);
        setGameState((byte) answerState);
    }

    /**
     * Lists the server's courses that are not installed, with their sizes.
     */
    private void showCourseList() {
        // Lists remote courses not yet installed, from the list saved by request step 5. Names go
        // on the left as items 80 and up, with their sizes on the right.
        RecordStoreManager.loadCourseIndex();
        int kilobytes = RecordStoreManager.getAvailableSpace() / 1000;
        currentItem = createTextItem("Available Courses", (byte) -1, (byte) 3, screenCenterX, 5);
        currentItem.anchor = Graphics.TOP | Graphics.HCENTER;
        currentItem = createTextItem(new StringBuffer().append("Space Available ").append(kilobytes).append("K").toString(),
                (byte) -1, (byte) 3, screenCenterX, 5 + currentItem.height + 2);
        currentItem.anchor = Graphics.TOP | Graphics.HCENTER;
        int rowY = 45;
        StringBuffer buffer = new StringBuffer();
        String[] entries = RecordStoreManager.loadRemoteList();
        if (entries != null) {
            entries = excludeKnown(entries);
            for (int i = 0; i < entries.length; i++) {
                // Item ids are 80 + row. The byte cast keeps them positive only up to row 47
                // (127); from row 48 on they wrap to negative values.
                byte itemId = (byte) (80 + i);
                currentItem = createTextItem(splitString(entries[i], ",")[0], itemId, (byte) 6, 15, rowY);
                currentItem.anchor = Graphics.TOP | Graphics.LEFT;
                rowY = rowY + currentItem.height + 2;
                if (i >= 1) {
                    buffer.append(",");
                }
                buffer.append(itemId);
            }
            int sizeX = screenWidth - 5;
            int sizeY = 45;
            for (int i = 0; i < entries.length; i++) {
                // Field 2 of each entry is shown as its size in kilobytes.
                String[] fields = splitString(entries[i], ",");
                currentItem = createTextItem(new StringBuffer().append(fields[2]).append("K").toString(), (byte) -1,
                        (byte) 6, sizeX, sizeY);
                currentItem.anchor = Graphics.TOP | Graphics.RIGHT;
                sizeY = sizeY + currentItem.height + 2;
            }
        }
        placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
        placeItemPair((byte) 75, leftSoftKeyX, softKeyY);
        screenId = 101;
        showScreen(false, false, true, buffer.toString(), (byte) 80);
        // Back returns to the course manager menu (98); Download sits on the left key.
        backScreenId = 98;
    }

    /**
     * Shows the record for the selected item, or for the active item
     * when {@code itemId} is -1.
     */
    private static void showProductDetail(int itemId) {
        int index;
        if (itemId == -1) {
            // -1 means "use the active item". Either way the row index is the item id minus 80,
            // matching the ids handed out by showProductList.
            index = activeItem.itemId - 80;
            selectedProductItemId = activeItem.itemId;
        } else {
            index = itemId - 80;
            selectedProductItemId = itemId;
        }
        screenId = 116;
        // The record is looked up by the id stored for the product button, and its priority is
        // raised and saved.
        currentRecord = AdResource.findRecord(-1, productRecordIds[index]);
        currentRecord.loadResource();
        currentRecord.priority++;
        currentRecord.saveRecord();
        productClientId = String.valueOf(currentRecord.clientId);
        productAdSpaceId = String.valueOf(currentRecord.adSpaceId);
        // The record data is split on '|', and field 1 is the body text shown below the image.
        String[] fields = splitString(new String(currentRecord.data), "|");
        short parentId = currentRecord.resId;
        Vector childRecords = new Vector();
        // The image is held in a child record whose parentId is this record's resId; the first
        // match is used.
        AdResource.findRecords(new StringBuffer().append("parentId=").append(parentId).toString(), childRecords);
        currentRecord = (AdResource) childRecords.elementAt(0);
        currentRecord.loadResource();
        activeOverlay = new Sprite((byte) 117, (byte) 1);
        // The image is decoded from the record data, and then the data reference is dropped
        // so the bytes are held only by the image.
        activeOverlay.image = Image.createImage(currentRecord.data, 0, currentRecord.data.length);
        currentRecord.data = null;
        activeOverlay.adResource = currentRecord;
        activeOverlay.setPosition(screenCenterX, 0);
        activeOverlay.anchor = Graphics.TOP | Graphics.HCENTER;
        activeOverlay.updateSize();
        // Sprite 115 is a paged text item with the content width and half the screen height.
        currentItem = createSprite((byte) 115, (byte) 4, null, null, screenCenterX, screenCenterY - 30, (byte) 10, Graphics.TOP | Graphics.HCENTER);
        currentItem.width = contentWidth;
        currentItem.height = screenCenterY;
        setItemText(currentItem, fields[1]);
        currentItem.visible = true;
        currentItem.fontIndex = 4;
        addItem(currentItem);
        placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
        placeItemPair((byte) 77, leftSoftKeyX, softKeyY);
        commitScreen(true);
        sortSprites();
        // gameState 26 on this screen (116) sends keys to handleNavigation, where fire starts the
        // opt-in sequence.
        setGameState((byte) 26);
        backScreenId = 32;
    }

    /**
     * Builds the options screen (sound toggle and reset).
     */
    private void showSettingsMenu() {
        int x = screenCenterX;
        int top = infoY - 40;
        String soundText = new StringBuffer().append("Sound: ").append(ClassicGolf.soundOn).toString();
        // Item 36 toggles sound in changeScreen, and item 38 opens the reset dialog.
        currentItem = createTextItem(soundText, (byte) 36, (byte) 6, x, top);
        currentItem = createTextItem("Reset", (byte) 38, (byte) 6, x, top + currentItem.height + 2);
        placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
        addMenuAd();
        backScreenId = 20;
        showScreen(true, false, true, "36,38", (byte) 36);
    }

    /**
     * Returns the comma-separated entries whose third ':' field is not "0".
     */
    private static String finishedTourRecords() {
        // Tour records are 'number:teeTime:score...' strings, and an unfinished one has score 0.
        // For example, "1:100:0,2:200:72:A:B" returns "2:200:72:A:B".
        StringBuffer buffer = new StringBuffer();
        if (ClassicGolf.tourRecords.length() > 0) {
            String[] entries = splitString(ClassicGolf.tourRecords, ",");
            for (int i = 0; i < entries.length; i++) {
                if (!splitString(entries[i], ":")[2].equals("0")) {
                    if (buffer.length() > 0) {
                        buffer.append(",");
                    }
                    buffer.append(entries[i]);
                }
            }
        }
        return buffer.toString();
    }

    // Replaces the last tour record with its finished score and gives each matched player a score.
    private static void recordScore(String score)
    {
        // Only the last record is rewritten; earlier records are copied unchanged.
        String tourRecords = ClassicGolf.tourRecords;
        if(tourRecords.length() > 0)
        {

            StringBuffer sb = new StringBuffer();
            String records[] = splitString(tourRecords, ",");
            boolean hasEarlierRecords = false;
            for(int i = 0; i < records.length - 1; i++)
            {
                // hasEarlierRecords decides whether a comma goes before the new entry.
                if(i >= 1)
                    sb.append(",");
                sb.append(records[i]);
                hasEarlierRecords = true;
            }


            String spec[] = splitString(records[records.length - 1], ":");
            int tourNo = Integer.parseInt(spec[0]);
            String teeTime = spec[1];
            // Example: the record "3:123456:0" with score "72" becomes "3:123456:72:" followed by
            // playerNames[0], ":" and the tour course.
            String scoreEntry = (new StringBuffer()).append(tourNo).append(":").append(teeTime).append(":").append(score).append(":").append(playerNames[0]).append(":").append(ClassicGolf.currentCourseName).toString();
            if(hasEarlierRecords)
                sb.append(",");
            sb.append(scoreEntry);
            // 3 marks a finished tour. showTourMenu offers Resume only for 2, and the non-empty
            // scoreToUpload makes it offer Upload Latest Score.
            ClassicGolf.tourStatus = 3;
            ClassicGolf.scoreToUpload = scoreEntry;
            ClassicGolf.tourRecords = sb.toString();
            System.out.println((new StringBuffer()).append("-->score updated ").append(ClassicGolf.scoreToUpload).toString());
            System.out.println((new StringBuffer()).append("-->total ").append(ClassicGolf.tourRecords).toString());
            // Each matched player gets a random score between 60 and 90, stored as 'name:score'.
            for(int i = 0; i < ClassicGolf.matchedPlayers.length; i++)
            {
                String parts[] = splitString(ClassicGolf.matchedPlayers[i], ":");
                int playerScore = randomBetween(60, 90);
                ClassicGolf.matchedPlayers[i] = (new StringBuffer()).append(parts[0]).append(":").append(playerScore).toString();
            }

            RecordStoreManager.saveSettings();
            return;
        } else
        {
            throw new RuntimeException("Now Tour Record exists but it should....");
        }
    }

    // Appends a new unfinished tour record, keeping at most five records.
    private static void appendTourRecord()
    {
        int tourNo;
        long teeTime;
        String tourRecords = ClassicGolf.tourRecords;
        if(tourRecords.length() > 0)
        {

            StringBuffer sb = new StringBuffer();
            String records[] = splitString(tourRecords, ",");
            int firstKept = 0;
            // Five or more records drop only the first one, so a list of five keeps four before
            // the new record is appended.
            if(records.length >= 5)
                firstKept = 1;
            for(int j = firstKept; j < records.length; j++)
            {
                if(j >= firstKept + 1)
                    sb.append(",");
                sb.append(records[j]);
            }

            // The new tour number follows the last record's number, so after '4:...:0' comes 5.
            tourNo = Integer.parseInt(splitString(records[records.length - 1], ":")[0]);
            teeTime = System.currentTimeMillis();
            tourNo++;
            sb.append(",");
            sb.append((new StringBuffer()).append(tourNo).append(":").append(teeTime).append(":").append("0").toString());
            ClassicGolf.tourRecords = sb.toString();
            return;
        } else
        {
            tourNo = 0;
            teeTime = System.currentTimeMillis();
            // An empty list starts at tour 1 with score 0.
            ClassicGolf.tourRecords = (new StringBuffer()).append(tourNo + 1).append(":").append(teeTime).append(":").append(0).toString();
            return;
        }
    }

    private void showCompletedTours()
    {
        // Lists finished tours as buttons 80 and up. Picking one stores its id and fetches its
        // rankings through sequence 4.
        int yPos = infoY;
        StringBuffer sb = new StringBuffer();
        String tourRecords = finishedTourRecords();
        if(tourRecords.length() > 0)
        {
            String records[] = splitString(tourRecords, ",");
            boolean hasFinished = false;
            for(int i = 0; i < records.length; i++)
            {
                String spec[] = splitString(records[i], ":");
                String tourId = spec[0];
                String timestamp = spec[1];
                String status = spec[2];
                String formattedDate = ScoreService.formatTimestamp(new Date(Long.parseLong(timestamp)));
                // The date shows the first four characters of formatTimestamp as 'ab/cd'.
                String displayDate = (new StringBuffer()).append(formattedDate.substring(0, 2)).append("/").append(formattedDate.substring(2, 4)).toString();
                // A finished record has five fields, and the label shows field 4 after the date.
                String scoreText = spec[4];
                String tourLabel = status.equals("0") ? (new StringBuffer()).append("#").append(tourId).append(" ").append(displayDate).append(" (unfinished)").toString() : (new StringBuffer()).append("#").append(tourId).append(" ").append(displayDate).append(" ").append(scoreText).toString();
                if(i >= 1)
                    sb.append(",");
                hasFinished = true;
                byte tourButtonId = (byte)(80 + i);
                currentItem = createTextItem(tourLabel, tourButtonId, (byte)6, screenCenterX, yPos);
                yPos += currentItem.height + 1;
                sb.append(tourButtonId);
            }

            placeItemPair((byte)11, rightSoftKeyX, softKeyY);
            backScreenId = 60;
            if(hasFinished)
            {
                showScreen(true, true, true, sb.toString(), (byte)80);
                placeItemPair((byte)12, leftSoftKeyX, softKeyY);
            } else
            {
                showScreen(true, true, false, null, (byte)-1);
            }
        } else
        {
            currentItem = createTextItem("No Tours Completed Yet", (byte)-1, (byte)3, screenCenterX, yPos);
            placeItemPair((byte)11, rightSoftKeyX, softKeyY);
            backScreenId = 60;
            showScreen(true, true, false, null, (byte)-1);
        }
    }

    /**
     * Menu entries depend on tour state: Resume for tourStatus 2, Upload when a finished score
     * awaits upload, and View Scores only when none does.
     */
    private void showTourMenu()
    {
        int yPos = infoY;
        StringBuffer sb = new StringBuffer();
        if(ClassicGolf.tourStatus == 2)
        {
            currentItem = createTextItem("Resume Tour", (byte)17, (byte)6, screenCenterX, yPos);
            yPos += currentItem.height + 1;
            sb.append("17,");
        }
        if(ClassicGolf.scoreToUpload.length() > 0)
        {
            currentItem = createTextItem("Upload Latest Score", (byte)64, (byte)6, screenCenterX, yPos);
            yPos += currentItem.height + 1;
            sb.append("64,");
        }
        currentItem = createTextItem("Start Tour", (byte)62, (byte)6, screenCenterX, yPos);
        yPos += currentItem.height + 1;
        sb.append("62");
        if(ClassicGolf.scoreToUpload.length() < 1)
        {
            currentItem = createTextItem("View Scores", (byte)65, (byte)6, screenCenterX, yPos);
            sb.append(",65");
        }
        // saveSlot 2 makes games started or resumed from here tour games.
        saveSlot = 2;
        placeItemPair((byte)11, rightSoftKeyX, softKeyY);
        backScreenId = 13;
        showScreen(true, true, true, sb.toString(), (byte)62);
    }

    private void showRankings()
    {
        int yPos = infoY;
        // rankingsReply holds the reply of the last get-scores or post-scores step.
        String rankings[] = splitString(ClassicGolf.rankingsReply, ",");
        currentItem = createTextItem("Rankings", (byte)-1, (byte)3, screenCenterX, yPos);
        yPos += currentItem.height + 1;
        for(int i = 0; i < rankings.length; i++)
        {
            // Each ranking is '|'-separated: field 0 is the rank, 2 the name and 4 the score.
            String spec[] = splitString(rankings[i], "|");
            String rank = spec[0];
            String rankedName = spec[2];
            String score = spec[4];
            currentItem = createTextItem((new StringBuffer()).append("#").append(rank).toString(), (byte)-1, (byte)3, 20, yPos);
            // The LEFT, HCENTER and RIGHT anchors place rank, name and score as three columns of
            // one row, and only the last item's height advances the row.
            currentItem.anchor = Graphics.TOP | Graphics.LEFT;
            currentItem = createTextItem(rankedName, (byte)-1, (byte)3, screenCenterX, yPos);
            currentItem.anchor = Graphics.TOP | Graphics.HCENTER;
            currentItem = createTextItem(score, (byte)-1, (byte)3, screenWidth - 20, yPos);
            currentItem.anchor = Graphics.TOP | Graphics.RIGHT;
            yPos += currentItem.height + 1;
        }

        placeItemPair((byte)11, rightSoftKeyX, softKeyY);
        backScreenId = 60;
        showScreen(true, true, false, null, (byte)-1);
    }

    private void showMatchedPlayers()
    {
        // Continue (id 30) opens the name editor for one player. returnScreen 63 makes its Back
        // come back here, and saveSlot 2 makes the game a tour game.
        int yPos = infoY;
        currentItem = createTextItem("You will have been matched", (byte)-1, (byte)3, screenCenterX, yPos);
        yPos += currentItem.height + 1;
        currentItem = createTextItem("with the following players:", (byte)-1, (byte)3, screenCenterX, yPos);
        yPos += currentItem.height + 1;
        yPos += 5;
        for(int i = 0; i < ClassicGolf.matchedPlayers.length; i++)
        {
            currentItem = createTextItem(splitString(ClassicGolf.matchedPlayers[i], ":")[0], (byte)-1, (byte)3, screenCenterX, yPos);
            currentItem.fontIndex = 2;
            yPos += currentItem.height + 1;
        }

        StringBuffer sb = new StringBuffer();
        currentItem = createTextItem("Continue", (byte)30, (byte)6, screenCenterX, yPos + 5);
        sb.append(30);
        playerCount = 1;
        editedPlayerIndex = 0;
        returnScreen = 63;
        saveSlot = 2;
        placeItemPair((byte)11, rightSoftKeyX, softKeyY);
        backScreenId = 13;
        showScreen(true, true, true, sb.toString(), (byte)30);
    }

    private void showProductList()
    {
        // Products are ad records in space 30 with content type 3; the first '|' field of their
        // data is the caption.
        Vector matchingRecords = new Vector();
        AdResource.findRecords((new StringBuffer()).append("adSpaceId=").append(30).toString(), matchingRecords);
        int productCount = 0;
        AdResource ads[] = new AdResource[matchingRecords.size()];
        for(int i = 0; i < matchingRecords.size(); i++)
        {
            ads[i] = (AdResource)matchingRecords.elementAt(i);
            // Only items of content type 3 are counted and loaded. The caption loop indexes
            // ads[0..productCount-1], so those items must come first in the matched list.
            if(ads[i].contentType == 3)
            {
                productCount++;
                ads[i].loadResource();
            }
        }

        productRecordIds = new int[productCount];
        int loadedCount = 0;
        byte firstButtonId = 0;
        int yPos = infoY;
        StringBuffer sb = new StringBuffer();
        // The loop walks backwards, so the last matched item is listed first. productRecordIds[k] keeps
        // the record id behind button 80+k.
        for(int i = productCount - 1; i >= 0; i--)
        {
            String fields[] = splitString(new String(ads[i].data), "|");
            byte buttonId = (byte)(80 + loadedCount);
            String caption = fields[0];
            productRecordIds[loadedCount] = ads[i].recordId;
            currentItem = createTextItem(caption, buttonId, (byte)6, screenCenterX, yPos);
            yPos += currentItem.height + 2;
            loadedCount++;
            if(i == productCount - 1)
                firstButtonId = buttonId;
            if(i < productCount - 1)
                sb.append(",");
            sb.append(buttonId);
        }

        placeItemPair((byte)11, rightSoftKeyX, softKeyY);
        addMenuAd();
        backScreenId = 20;
        showScreen(true, false, true, sb.toString(), firstButtonId);
    }

    private void showCourseManager()
    {
        // Lists installed courses as items 80 and up, with each store's size on the right and
        // Delete on the left key; selecting a course opens dialog 102.
        RecordStoreManager.loadCourseIndex();
        int freeKB = RecordStoreManager.getAvailableSpace() / 1000;
        int yPos = 5;
        currentItem = createTextItem("Course Manager", (byte)-1, (byte)3, screenCenterX, yPos);
        currentItem.anchor = Graphics.TOP | Graphics.HCENTER;
        yPos += currentItem.height + 2;
        currentItem = createTextItem((new StringBuffer()).append("Space Available ").append(freeKB).append("K").toString(), (byte)-1, (byte)3, screenCenterX, yPos);
        currentItem.anchor = Graphics.TOP | Graphics.HCENTER;
        int rightAlignX = screenWidth - 5;
        int rowCount = RecordStoreManager.courseCount;
        StringBuffer sb = new StringBuffer();
        yPos = 45;
        for(int i = 0; i < rowCount; i++)
        {
            byte buttonId = (byte)(80 + i);
            String courseLabel = RecordStoreManager.courseNames[i];
            currentItem = createTextItem(courseLabel, buttonId, (byte)6, 15, yPos);
            currentItem.anchor = Graphics.TOP | Graphics.LEFT;
            yPos += currentItem.height + 2;
            if(i >= 1)
                sb.append(",");
            sb.append(buttonId);
        }

        yPos = 45;
        for(int i = 0; i < rowCount; i++)
        {
            // Each size is read from the record store named for that course.
            int storeSize = RecordStoreManager.getStoreSize(RecordStoreManager.findStoreName(RecordStoreManager.courseNames[i]));
            int sizeKB = storeSize / 1000;
            String sizeLabel = (new StringBuffer()).append(sizeKB).append("K").toString();
            currentItem = createTextItem(sizeLabel, (byte)-1, (byte)6, rightAlignX, yPos);
            currentItem.anchor = Graphics.TOP | Graphics.RIGHT;
            yPos += currentItem.height + 2;
        }

        placeItemPair((byte)11, rightSoftKeyX, softKeyY);
        placeItemPair((byte)74, leftSoftKeyX, softKeyY);
        addMenuAd();
        screenId = 99;
        showScreen(false, false, true, sb.toString(), (byte)80);
        backScreenId = 98;
    }

    private void showProfileForm(byte formAction)
    {
        // Switches the display to a one-field Form: item 118 edits the user name (up to 10
        // characters) and item 119 the phone (up to 12).
        String fieldLabel = "";
        String fieldValue = "";
        int maxLength = -1;
        if(formAction == 118)
        {
            fieldLabel = "User Name";
            fieldValue = ClassicGolf.userName;
            maxLength = 10;
        } else
        if(formAction == 119)
        {
            fieldLabel = "Phone";
            fieldValue = ClassicGolf.phoneNumber;
            maxLength = 12;
        }
        Form formScreen = new Form("");
        inputField = new TextField(fieldLabel, fieldValue, maxLength, TextField.ANY);
        // The press is delivered to this canvas's commandAction.
        Command backCommand = new Command("Back", Command.BACK, 1);
        formScreen.append(inputField);
        formScreen.addCommand(backCommand);
        formScreen.setCommandListener(this);
        // The canvas is now hidden, but hideNotify leaves the sound alone because a Form is
        // current.
        Display.getDisplay(midlet).setCurrent(formScreen);
    }

    private void showMessageList(byte backScreen, String messages[])
    {
        // Shows each message in font slot 1, 8 pixels apart, with Back to backScreen.
        int xPos = itemCenterX;
        int yPos = infoY;
        for(int i = 0; i < messages.length; i++)
        {
            currentItem = createTextItem(messages[i], (byte)-1, (byte)3, xPos, yPos);
            currentItem.fontIndex = 1;
            yPos += currentItem.height + 8;
        }

        placeItemPair((byte)11, rightSoftKeyX, softKeyY);
        showScreen(true, false, false, null, (byte)-1);
        backScreenId = backScreen;
    }

    private void startCourseFetch()
    {
        // This is a one-step sequence: step 7 fetches the course whose id is in downloadCourseId.
        requestSteps = new byte[1];
        requestSteps[0] = 7;
        stepIndex = 0;
        // beginUpdate starts step 7 at once, and gameState 39 installs the course when it
        // succeeds.
        beginUpdate();
    }

    private void beginRequestSequence(byte featureCode)
    {
        // Builds a sequence's step list and opens the name entry screen (111). Step 1 waits there
        // until Continue; later steps run on the request thread. Sequences 1 to 4 run register (2)
        // and ad update (4), then 5, 8, 9 or 10 respectively; sequence 5 runs register, then
        // opt-in (11).
        requestSequence = featureCode;
        if(requestSequence == 1)
        {
            requestSteps = new byte[4];
            requestSteps[0] = 1;
            requestSteps[1] = 2;
            requestSteps[2] = 4;
            requestSteps[3] = 5;
            stepIndex = 0;
            updateAborted = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        if(requestSequence == 2)
        {
            requestSteps = new byte[4];
            requestSteps[0] = 1;
            requestSteps[1] = 2;
            requestSteps[2] = 4;
            requestSteps[3] = 8;
            stepIndex = 0;
            updateAborted = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        if(requestSequence == 3)
        {
            requestSteps = new byte[4];
            requestSteps[0] = 1;
            requestSteps[1] = 2;
            requestSteps[2] = 4;
            requestSteps[3] = 9;
            stepIndex = 0;
            updateAborted = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        if(requestSequence == 4)
        {
            requestSteps = new byte[4];
            requestSteps[0] = 1;
            requestSteps[1] = 2;
            requestSteps[2] = 4;
            requestSteps[3] = 10;
            stepIndex = 0;
            updateAborted = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        if(requestSequence == 5)
        {
            requestSteps = new byte[3];
            requestSteps[0] = 1;
            requestSteps[1] = 2;
            requestSteps[2] = 11;
            stepIndex = 0;
            updateAborted = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        // Sequence 6 only sets a single ad-update step and leaves the screen as it is.
        if(requestSequence == 6)
        {
            requestSteps = new byte[1];
            requestSteps[0] = 4;
            stepIndex = 0;
            updateAborted = false;
        }
    }

    public static void performRequest()
    {
        // Runs the current step on the request thread. It builds a request body for the step code,
        // sends it through a new ScoreService and, on status 0, stores what that step returns.
        // Each outcome sets gameState 39 unless updateAborted is already set, and the game loop
        // then starts the next step or ends the sequence.
        String requestBody = null;
        try
        {
            serverRequest = new ScoreService();
            // Step 2 registers: ADDUSR for a new user, MODUSR for a changed one.
            if(requestSteps[stepIndex] == 2)
            {
                if(ClassicGolf.registered)
                {
                    // With the user already registered and no settings change, the register step ends the
                    // sequence without sending anything.
                    if(!settingsChanged)
                    {
                        statusLines = new String[1];
                        statusLines[0] = "Update Complete";
                        if(!updateAborted)
                            setGameState((byte)39);
                        return;
                    }
                    // Rewriting the step to 3 in place keeps a MODUSR reply from being stored as
                    // the user id. Only the ADDUSR path leaves the code at 2, and only that path
                    // saves the reply and marks the user registered.
                    requestSteps[stepIndex] = 3;
                    requestBody = ScoreService.buildRegisterRequest("MODUSR", ClassicGolf.phoneNumber, "", ClassicGolf.userName, new Hashtable());
                } else
                {
                    requestBody = ScoreService.buildRegisterRequest("ADDUSR", ClassicGolf.phoneNumber, "", ClassicGolf.userName, new Hashtable());
                }
            } else
            if(requestSteps[stepIndex] == 4)
            {
                // Step 4 sends the ad package state. It counts as complete without sending when
                // hoursBetween, from the expiry to now, is negative.
                String expDate = AdResource.getExpiryDate();
                long expTime = AdResource.parseDate(expDate).getTime();
                System.out.println((new StringBuffer()).append("AD_PACKAGE expDate=").append(expDate).append(" hours to expiration=").append(AdResource.hoursBetween(expTime, System.currentTimeMillis())).toString());
                if(AdResource.hoursBetween(expTime, System.currentTimeMillis()) < 0)
                {
                    statusLines = new String[1];
                    statusLines[0] = "Update Complete";
                    if(!updateAborted)
                        setGameState((byte)39);
                    return;
                }
                String packageId = AdResource.packageId;
                String lastUpdate = AdResource.lastUpdate;
                String gamesPlayed = String.valueOf(AdResource.gamesPlayed);
                String records[] = AdResource.getSummaries();
                String phone = ClassicGolf.phoneNumber;
                String userId = "";
                String userName = ClassicGolf.userName;
                Hashtable miscPayload = new Hashtable();
                String adInfo[] = new String[7];
                adInfo[0] = "ADUPDATE";
                adInfo[1] = packageId;
                adInfo[2] = lastUpdate;
                adInfo[3] = phone;
                adInfo[4] = userId;
                adInfo[5] = userName;
                adInfo[6] = gamesPlayed;
                requestBody = ScoreService.buildAdUpdateRequest(adInfo, records, miscPayload);
            } else
            if(requestSteps[stepIndex] == 5)
            {
                Hashtable miscPayload = new Hashtable();
                // Step 5 asks for the course list.
                requestBody = ScoreService.buildGetRezRequest("GetCourseList", miscPayload);
            } else
            if(requestSteps[stepIndex] == 7)
            {
                Hashtable miscPayload = new Hashtable();
                // Step 7 asks for one course, by the id taken from the remote list.
                miscPayload.put("CourseId", downloadCourseId);
                requestBody = ScoreService.buildGetRezRequest("GetCourse", miscPayload);
            } else
            if(requestSteps[stepIndex] == 11)
            {
                // Step 11 opts in to the product on show.
                String packageId = AdResource.packageId;
                Hashtable miscPayload = new Hashtable();
                miscPayload.put("action", "optin");
                miscPayload.put("clientId", productClientId);
                miscPayload.put("adSpaceId", productAdSpaceId);
                requestBody = ScoreService.buildAdRequest(packageId, miscPayload);
            } else
            if(requestSteps[stepIndex] == 8)
            {
                Hashtable miscPayload = new Hashtable();
                // Step 8 enters a contest; the reply names the matched players.
                requestBody = ScoreService.buildGetRezRequest("EnterContest", miscPayload);
            } else
            if(requestSteps[stepIndex] == 10)
            {
                // Step 10 fetches rankings for the tour picked on the completed-tours screen.
                String tourRecords = finishedTourRecords();
                byte selectedId = Byte.parseByte(ClassicGolf.selectedTourItemId);
                // selectedTourItemId is cleared once read. Running this step again without a new pick
                // fails to parse and lands in the exception path.
                ClassicGolf.selectedTourItemId = "";
                String records[] = splitString(tourRecords, ",");
                // selectedTourItemId holds the id of the button picked on the completed-tours screen.
                // Ids start at 80, so id 82 selects the third record.
                String spec[] = splitString(records[selectedId - 80], ":");
                int maxCount = ClassicGolf.maxRankingCount;
                String levels[] = new String[1];
                // The level sent is field 4 of that record, and its tee time goes in the payload.
                levels[0] = spec[4];
                long teeTime = Long.parseLong(spec[1]);
                Hashtable miscPayload = new Hashtable();
                miscPayload.put("teeTime", String.valueOf(teeTime));
                miscPayload.put("maxCount", String.valueOf(maxCount));
                requestBody = ScoreService.buildGetScoresRequest(levels, maxCount, miscPayload);
            } else
            if(requestSteps[stepIndex] == 9)
            {
                // scoreToUpload has the layout written by recordScore,
                // tourNo:teeTime:score:playerNames[0]:tourCourse. So spec[2] is the score and
                // spec[4] is the tour course.
                String spec[] = splitString(ClassicGolf.scoreToUpload, ":");
                String delimiter = "|";
                int tourNo = Integer.parseInt(spec[0]);
                long teeTime = Long.parseLong(spec[1]);
                int score = Integer.parseInt(spec[2]);
                int maxPlayers = ClassicGolf.maxRankingCount;
                String tourCourse = spec[4];
                // There is room for the player's own record plus three matched players. A fourth
                // entry in ClassicGolf.matchedPlayers overflows the array and ends in the Code(57)
                // message.
                String records[] = new String[4];
                long scoreTime = -1L;
                // Fields are joined with '|': user id, name, course, score, -1 and tee time. Rows
                // for matched players start with an empty user id.
                records[0] = (new StringBuffer()).append(ScoreService.userId).append(delimiter).append(ClassicGolf.userName).append(delimiter).append(tourCourse).append(delimiter).append(String.valueOf(score)).append(delimiter).append(String.valueOf(scoreTime)).append(delimiter).append(String.valueOf(teeTime)).toString();
                for(int i = 0; i < ClassicGolf.matchedPlayers.length; i++)
                {
                    String parts[] = splitString(ClassicGolf.matchedPlayers[i], ":");
                    records[i + 1] = (new StringBuffer()).append(delimiter).append(parts[0]).append(delimiter).append(tourCourse).append(delimiter).append(parts[1]).append(delimiter).append(String.valueOf(scoreTime)).append(delimiter).append(String.valueOf(teeTime)).toString();
                }

                Hashtable miscPayload = new Hashtable();
                miscPayload.put("maxCount", String.valueOf(maxPlayers));
                requestBody = ScoreService.buildPostScoresRequest(records, miscPayload);
            }
            // Progress moves once before and once after the blocking send.
            stepProgress();
            serverRequest.sendRequest(requestBody);
            stepProgress();
            if(serverRequest.status == 0)
            {
                // Status 0: only a new registration (code 2, not rewritten to 3) stores the reply
                // as the user id.
                if(requestSteps[stepIndex] == 2)
                {
                    ClassicGolf.userId = new String(serverRequest.responseBody);
                    ClassicGolf.registered = true;
                    RecordStoreManager.saveSettings();
                } else
                if(requestSteps[stepIndex] != 3)
                {
                    if(requestSteps[stepIndex] == 4)
                    {
                        // The ad reply is imported, and the user id is copied for later requests.
                        AdResource.importData(serverRequest.responseBody);
                        ScoreService.userId = ClassicGolf.userId;
                    } else
                    if(requestSteps[stepIndex] == 5)
                        RecordStoreManager.saveRemoteList(serverRequest.responseBody);
                    else
                    if(requestSteps[stepIndex] != 7)
                    {
                        if(requestSteps[stepIndex] == 11)
                        {
                            statusLines = new String[1];
                            statusLines[0] = "Thank you";
                            if(!updateAborted)
                                setGameState((byte)39);
                            return;
                        }
                        if(requestSteps[stepIndex] == 8)
                        {
                            // The reply is a comma list of names. Each gets ':0' as its score,
                            // tourStatus becomes 1, and a new unfinished tour record is appended.
                            ClassicGolf.matchedPlayers = splitString(new String(serverRequest.responseBody), ",");
                            ClassicGolf.tourStatus = 1;
                            for(int i = 0; i < ClassicGolf.matchedPlayers.length; i++)
                                ClassicGolf.matchedPlayers[i] = (new StringBuffer()).append(ClassicGolf.matchedPlayers[i]).append(":0").toString();

                            appendTourRecord();
                            RecordStoreManager.saveSettings();
                        } else
                        if(requestSteps[stepIndex] == 9 || requestSteps[stepIndex] == 10)
                        {
                            // The reply feeds showRankings. Clearing scoreToUpload removes Upload
                            // Latest Score from the tour menu and brings back View Scores.
                            ClassicGolf.rankingsReply = new String(serverRequest.responseBody);
                            ClassicGolf.tourStatus = -1;
                            ClassicGolf.scoreToUpload = "";
                            RecordStoreManager.saveSettings();
                        }
                    }
                }
                statusLines = new String[1];
                statusLines[0] = "Update Complete";
                if(!updateAborted)
                    setGameState((byte)39);
                return;
            }
            if(serverRequest.status == 26)
            {
                // Host Not Found jumps stepIndex to the last step of the sequence, since
                // every remaining step would need the same host.
                stepIndex = requestSteps.length - 1;
                statusLines = new String[2];
                statusLines[0] = "Host Not Found";
                statusLines[1] = (new StringBuffer()).append("Code(").append(serverRequest.status).append(")").toString();
            } else
            {
                // Any other non-zero status is reported with its code.
                statusLines = new String[2];
                statusLines[0] = "Commication Error";
                statusLines[1] = (new StringBuffer()).append("Code(").append(serverRequest.status).append(")").toString();
            }
            // Only the first failure raises state 39, which then ends the sequence with the
            // message.
            if(!updateAborted)
            {
                updateAborted = true;
                setGameState((byte)39);
            }
        }
        catch(Exception exception)
        {
            // Any exception, from a bad parse to a full records array, is reported as Code(57).
            statusLines = new String[2];
            statusLines[0] = "Commication Error";
            statusLines[1] = "Code(57)";
            if(!updateAborted)
            {
                updateAborted = true;
                setGameState((byte)39);
            }
        }
    }
	
	/**
	 * Shows the progress screen for the current step, configures ScoreService from ClassicGolf's
	 * server settings, and starts performRequest on a new thread. gameState 38 is set before the
	 * thread starts, so this call cannot overwrite the thread's later gameState 39.
	 */
	private void beginUpdate() {
		
		// stepIndex + 1 is the one-based step number, and requestSteps.length is the total.
		String message = " step (" + (stepIndex + 1) + " of " + requestSteps.length + ")";
		showPrompt(0, 2, "Updating" + message, "");
		
		// Mode 2 makes gameState 38 animate the progress.
		setProgressMode(2, 0, 0);
		
		// The splash and course logo are shown again from the pool behind the prompt.
		currentItem = findSpriteById(spritePool, (byte) 5);
		currentItem.visible = true;
		addItem(currentItem);
		
		currentItem = findSpriteById(spritePool, (byte) 73);
		currentItem.visible = true;
		addItem(currentItem);

		screenId = 110;
		commitScreen(true);
		sortSprites();
		
		ScoreService.host = ClassicGolf.SERVER_HOST;
		ScoreService.port = ClassicGolf.SERVER_PORT;
		ScoreService.path = ClassicGolf.SERVER_PATH;
		ScoreService.locale = ClassicGolf.adLocale;
		ScoreService.gameId = ClassicGolf.gameId;
		ScoreService.gameVersion = "1.0";
		ScoreService.userId = ClassicGolf.userId;		
		Thread thread = new Thread() {
			public final void run() {
				performRequest();
			}
		};
		
		// In state 38, key 0 cancels the update.
		setGameState((byte) 38);
		thread.start();
	}
	
	/**
	 * Shows the user name and phone form.
	 * @param backScreen the screen to return to
	 */
	private void showNameEntry(int backScreen) {
		// Items 118 and 119 show the current name and phone and open the edit form when selected;
		// Continue (76) resumes the waiting request sequence. gameState 34 keeps input in menu
		// navigation.
		int x = itemCenterX;
		int y = 0;
		
		StringBuffer activeSet = new StringBuffer();
		currentItem = createTextItem("Please enter you name and", (byte) -1, (byte) 6, x, (y += 20));
		currentItem.fontIndex = 3;
		
		currentItem = createTextItem("telephone number to opt", (byte) -1, (byte) 6, x, (y += currentItem.height + 2));
		currentItem.fontIndex = 3;
		
		currentItem = createTextItem("and register into our", (byte) -1, (byte) 6, x, (y += currentItem.height + 2));
		currentItem.fontIndex = 3;
		
		currentItem = createTextItem("online database.", (byte) -1, (byte) 6, x, (y += currentItem.height + 2));
		currentItem.fontIndex = 3;
		
		currentItem = createTextItem("User Name", (byte) -1, (byte) 6, x, (y += currentItem.height + 8));
		currentItem.fontIndex = 2;
		
		currentItem = createTextItem(ClassicGolf.userName, (byte) 118, 
				(byte) 6, x, (y += currentItem.height + 3));
		
		
		currentItem = createTextItem("Phone", (byte) -1, (byte) 6, x, (y += currentItem.height + 8));
		currentItem.fontIndex = 2;
		
		currentItem = createTextItem(ClassicGolf.phoneNumber, (byte) 119, (byte) 6, x, (y += currentItem.height + 3));
		
		
		currentItem = createTextItem("Continue", (byte) 76, (byte) 6, x, y + currentItem.height + 14);
		
		 
		activeSet.append(118);
        activeSet.append(",");
        activeSet.append(119);
        activeSet.append(",");
        activeSet.append(76);
       
		placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
		
		placeItemPair((byte) 12, leftSoftKeyX, softKeyY);
  
		addMenuAd();
		
		backScreenId = backScreen;
		showScreen(false, false, true, activeSet.toString(), (byte) 118);
		setGameState((byte) 34);
	}
	  
	/**
	 * Joins all names into <code>ClassicGolf.joinedPlayerNames</code>
	 */
	private static void joinPlayerNames() {
		// Always joins exactly four names, so playerNames must have four slots.
		StringBuffer source = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			
			/* insert a comma between each entry */
			if (i >= 1) {
				source.append(",");
			}
			
			/* insert the next array string */
			source.append(playerNames[i]);
		}
		
		/* store the constructed string */
		ClassicGolf.joinedPlayerNames = source.toString();
	}
	
	/**
	 * Creates the items of the player name entry screen.
	 */
	private void showPlayerNameEntry() {
		
		/* if we are on the first player */
		if (editedPlayerIndex == 0) {
			
			/* allocate space for all four players */
			playerNames = new String[4];
			
			/* if we do not have a pre-defined string, start with a default entry */
			if (ClassicGolf.joinedPlayerNames.equals("")) {
				 
				/* create the string array from scratch */
				for (int i = 0; i < 4; i++) {
					// Defaults are "Player1" to "Player4".
					playerNames[i] = "Player" + (i + 1);
				}
				
				/* join all names into a comma-delimited string */
				joinPlayerNames();
			}

			/* split the compound string into its string array equivalent */
			String[] names = splitString(ClassicGolf.joinedPlayerNames, ",");
			
			/* copy the number of entries required only */
			for (int i = 0; i < playerCount; i++) {
				// The saved list must hold at least playerCount names.
				playerNames[i] = names[i];
			}
		}
		
		int x = itemCenterX;
		int y = infoY;
		
		currentItem = createTextItem("Player #" + (editedPlayerIndex + 1) + " " + "Name", (byte) -1, (byte) 6, x, y);
		
		/* place one character item every 15 px */
		final int CELL_SPACING = 15;
		y += currentItem.height + 8;
		
		/* center the row of characters */
		int rowSpan = (columnCount - 1) * CELL_SPACING;
		// Centers the row. With 6 columns the span is 75 px, so on a 176 px screen the first
		// character starts at x 50.
		int baseX = (screenWidth - rowSpan) / 2;
		
		/* list the characters and store their sprite IDs */
		StringBuffer activeSet = new StringBuffer();
		// The cells are sprites 80 to 85, 15 pixels apart. Left and right move between them; up
		// and down change the letter.
		for (int i = 0; i < columnCount; i++) {
			byte cellId = (byte) (80 + i);
			
			/* text for this character */
			String text = playerNames[editedPlayerIndex].substring(i, i + 1);
			// Only the first six characters become cells, and cycleLetter rebuilds the name from
			// all six. So "Player1" with its first letter stepped up becomes "Qlayer".
			currentItem = createTextItem(text, cellId, (byte) 6, baseX, y);
			
			if (i >= 1) {
				activeSet.append(",");
			}
			
			/* put this ID into the set */
			activeSet.append(cellId);
			
			/* add horizontal offset */
			baseX += CELL_SPACING;
		}
		
		
		currentItem = createSprite((byte) 97, (byte) 11, null, null, -1, -1, (byte) 9, Graphics.HCENTER | Graphics.VCENTER);
		currentItem.visible = true;
		addItem(currentItem);
		
		// Returning from screen 63 keeps 63 as the back target. returnScreen is cleared so this
		// applies only once.
		if (returnScreen == 63) {
			backScreenId = 63;
		} else {
			backScreenId = 18;
		}
		returnScreen = -1;
		
		placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
		
		placeItemPair((byte) 70, leftSoftKeyX, softKeyY);
		
		addMenuAd();
		
		showScreen(true, true, false, activeSet.toString(), (byte) 80);
		setSpriteVisible((byte) 11, true);
	}
	
	
	/**
	 * Sets the string text of the item from a Java <code>String</code> object, and breaks
	 * it up into an array of strings using the same font as the item.
	 * 
	 * @param sprite the target <code>Sprite</code> for appending the string
	 * @param text the string to append into the item
	 */
	private static void setItemText(Sprite sprite, String text) {
		
		/*
		 * wrap the text into lines of the item width
		 */
		sprite.items = textRenderers[sprite.fontIndex].wrapText(text, sprite.width);
		sprite.text = null;
		
		/*
		 * set the starting offset and the number of lines. also set the
		 * pixel height of each line and calculate how many lines can be displayed at one time.
		 */
		lineStart = 0;
		lineCount = sprite.items.size();
		lineHeight = textRenderers[sprite.fontIndex].getFontHeight() + 2;
		// A height of 200 with font height 12 gives lineHeight 14 and 14 lines per page.
		linesPerPage = sprite.height / lineHeight;
	}
	
	/**
	 * Loads the text resource file for the supplied screen type.
	 * @param screenType the About, Controls or Rules screen id
	 */
	private static void showTextScreen(byte screenType) {
		// Errors are swallowed, which leaves the previous screen in place.
		try {
			
			String filename = null;
			int spriteId = 0;
			
			if (screenType == 35) {
				filename = GameStrings.helpFiles[0];
				// About uses sprite 51, with Back to the Pro Shop menu (20). Controls (sprite 50)
				// and Rules (sprite 51) go back to Help (34).
				spriteId = 51;
				backScreenId = 20;
			} else if (screenType == 39) {
				filename = GameStrings.helpFiles[1];
				spriteId = 50;
				backScreenId = 34;
			} else if (screenType == 40) {
				filename = GameStrings.helpFiles[2];
				spriteId = 51;
				backScreenId = 34;
			}	
			
			String source = new String(loadPakEntry("text.pak", filename));
			
			/* append a version string to the about text */
			if (screenType == 35) {
				source += "\n\n" + "Version: " + ClassicGolf.version;
			}
			
			currentItem = createSprite((byte) spriteId, (byte) 4, null, null, screenCenterX, 0, (byte) 10, Graphics.TOP | Graphics.HCENTER);
			
		    currentItem.width = contentWidth;
		    
		    currentItem.height = contentHeight;
		    
		    setItemText(currentItem, source);
			
			currentItem.visible = true;
	      	addItem(currentItem);
	      	
	      	/* add the Back button */
	      	placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
	      	
	      	commitScreen(true);

	      	sortSprites();
			// gameState 26 makes up and down page through the text.
			setGameState((byte) 26);
			
		} catch (Exception e) { }
	}
	
	/**
	 * Builds a menu screen from its id. Most ids either list buttons, whose ids are the screens
	 * they open, or hand off to a builder and return. List screens end by stacking their buttons
	 * from infoY down and calling showScreen.
	 */
	private void changeScreen(byte screenType) {
		setGameState((byte) 34);
		
		// The previous screen becomes the default back target. Most branches then overwrite
		// backScreenId with a fixed parent, and screen 13 sets it to -1.
		backScreenId = screenId;
		screenId = screenType;
		
		String[] buttonLabels = null;
		byte[] buttonIds = null;
		int textY = 0;
		int focusId = -1;
		boolean bAds = true;
		
		if (screenType == 13) {
			focusId = 14;
			backScreenId = -1;
			
			buttonLabels = new String[] { "Tee Time", "Course", "Online Tour", "Quit" };
			buttonIds = new byte[] { 14, 15, 60, 16 };
			// saveSlot 1: games started from these menus use the ordinary save.
			saveSlot = 1;
			
		} else if (screenType == 14) {
			String[] labelsWithResume = { "Resume", "New Game", "High Score", "Pro Shop" };
			String[] labelsWithoutResume = { "New Game", "High Score", "Pro Shop" };
			
			focusId = 18;
			backScreenId = 13;
			
			byte[] idsWithoutResume = { 18, 19, 20 };
			byte[] idsWithResume = { 17, 18, 19, 20 };
			
			
			// Resume and its ID 17 appear only while ClassicGolf.savedGameFlags[0] is set. The label and ID
			// arrays must stay the same length. Focus stays on New Game (18) either way.
			buttonLabels = ClassicGolf.savedGameFlags[0] ? labelsWithResume : labelsWithoutResume;
			buttonIds = ClassicGolf.savedGameFlags[0] ? idsWithResume: idsWithoutResume;
			saveSlot = 1;
			
			placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
			
		} else if (screenType == 18) {
			focusId = 21;
			backScreenId = 14;
			
			buttonLabels = new String[] { "Single Player", "Tour","Four Some" };
			buttonIds = new byte[] { 21, 22, 23 };
			
			placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
		} else if (screenType == 19) {
			// Three columns of six rows: names at the left edge, scores left-aligned 33 pixels
			// left of centre, and course names at the right edge.
			int y = infoY  - 50;
			currentItem = createTextItem("High Scores", (byte) -1, (byte) 3, itemCenterX, y);
			currentItem.updateSize();
			
			int top = y + currentItem.height;
			int rowY = top;
		    
		    for (int i = 0; i < 6; i++) {
		      currentItem = createTextItem(highScoreNames[i], (byte) -1, (byte) 3, 5, rowY);
		      currentItem.anchor = Graphics.TOP | Graphics.LEFT;
		      currentItem.updateSize();
		
		      rowY += currentItem.height;
		
		    }
		    
		    rowY = top;
		    
		    int courseRowY = top;
		    
		    int x = screenWidth - 1;
		    
		    for(int i = 0; i < 6; i++) {
		    	currentItem = createTextItem(String.valueOf(highScores[i]), (byte) -1, (byte) 3, screenCenterX - 33, rowY);
		        currentItem.anchor = Graphics.TOP | Graphics.LEFT;
		        currentItem.updateSize();
		        currentItem.fontIndex = 2;
		        
		        rowY += currentItem.height;
		    }
		    for (int i = 0; i < 6; i++) {
		        currentItem = createTextItem(String.valueOf(highScoreCourses[i]), (byte) -1, (byte) 3, x, courseRowY);
		        currentItem.anchor = Graphics.TOP | Graphics.RIGHT;
		        currentItem.updateSize();
		        
		        courseRowY += currentItem.height;
		    }
		
		    // bAds false leaves out the ad bar sprite (73).
		    bAds = false;
			
			placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
		} else if (screenType == 20) {
			focusId = 32;
			backScreenId = 14;
			
			buttonLabels = new String[] { "Products", "Options", "Help", "About" };
			buttonIds = new byte[] { 32, 33, 34, 35 };
			
			placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
		
		} else if(screenType == 32) {
			
			showProductList();
			return;
			
		} else if(screenType == 33) {
			showSettingsMenu();
			return;
		} else if (screenType == 36 || screenType == 37 || screenType == 38) {
			
			/* toggle the sound flag */
			if (screenType == 36) {
				// The sound item is updated in place, without rebuilding the screen.
				ClassicGolf.soundOn = !ClassicGolf.soundOn;
				currentItem = findActiveSprite((byte) 36);
				currentItem.text = "Sound: " + ClassicGolf.soundOn;
				currentItem.updateSize();
				
				/* save the changed setup data */
				RecordStoreManager.saveSettings();
				
				backScreenId = 20;
				if (ClassicGolf.soundOn) {
					playSound(2, true);
					return;
				}
				stopSound(2);
				return;
			}
			
			/* toggle the vibrate flag */
			if (screenType == 37) {
				// ClassicGolf.vibrationEnabled is shown and saved as the Vibrate setting.
				ClassicGolf.vibrationEnabled = !ClassicGolf.vibrationEnabled;
				currentItem = findActiveSprite((byte) 37);
				currentItem.text = "Vibrate: " + ClassicGolf.vibrationEnabled;
				currentItem.updateSize();
				
				/* save the changed setup data */
				RecordStoreManager.saveSettings();
				
				return;
			}
			
			if (screenType == 38) {
				showDialog(38);
				return;
			}
			return;
		} else if(screenType == 34) {
			focusId = 39;
			backScreenId = 20;
			
			buttonLabels = new String[] {"Controls", "Rules"};
			buttonIds = new byte[] { 39, 40 };
			placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
		} else if(screenType == 39 || screenType == 40 || screenType == 35) {
			showTextScreen(screenType);
			return;
		} else if(screenType == 23) {
			focusId = 24;
			backScreenId = 18;
			
			buttonLabels = new String[] { "Two Players", "Three Players","Four Players" };
			buttonIds = new byte[] { 24, 25, 26 };

			
			placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
		} else if(screenType == 22) {
			
			// Caps remainingCourses at 3, so five stored courses give 3 and two give 2.
			if(RecordStoreManager.courseCount < 3) {
				remainingCourses = RecordStoreManager.courseCount;
			} else {
				remainingCourses = 3;
			}
			
		    // A tour starts with no courses played and one player.
		    courseList = "";
		    
		    playerCount = 1;
		    editedPlayerIndex = 0;
		    
		    // Name entry follows every player-count choice.
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 21) {
		    
		    playerCount = 1;
		    editedPlayerIndex = 0;
		    
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 24) {
			
		    playerCount = 2;
		    editedPlayerIndex = 0;
		    
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 25) {
			
		    playerCount = 3;
		    editedPlayerIndex = 0;
		    
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 26) {
			
		    playerCount = 4;
		    editedPlayerIndex = 0;		
		    
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 30) {
			
			showPlayerNameEntry();
			return;
		} else if(screenType == 96) {
			
			showCourseInfo();
			return;
		} else if(screenType == 15) {
			
		    // The last course name matching ClassicGolf.currentCourseName wins. With no match,
		    // courseIndex keeps its previous value.
		    for (int i = 0; i < RecordStoreManager.courseCount; i++) {
		      if (RecordStoreManager.courseNames[i].equals(ClassicGolf.currentCourseName)) {
		        courseIndex = i;
		      }
		    }
		    
		    String messageString = new StringBuffer().append(RecordStoreManager.courseNames[courseIndex]).append(" (").append(
		        courseIndex + 1).append(" of ").append(RecordStoreManager.courseCount).append(")").toString();
		    /* create the course header */
	
		    currentItem = createTextItem(messageString, (byte) 120, (byte) 6, itemCenterX, infoY);
		    currentItem.fontIndex = 2;
		    currentItem.updateSize();
	
		    /* start listing entries below the header */
		    textY = currentItem.height + 4;
		    backScreenId = 13;
			bAds = false;		
			buttonLabels = new String[] { "Next Course","Course Manager" };
			buttonIds = new byte[] { 96, 98 };
			focusId = 96;
			
			placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
			
		}else if(screenType == 98) {
		    backScreenId = 15;
			bAds = false;		
			buttonLabels = new String[] { "Installed Courses", "Available Courses" };
			buttonIds = new byte[] { 99, 100 };
			focusId = 99;
			
			placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
		}else if(screenType == 99) {
			
			showCourseManager();
			return;	
		}else if(screenType == 100) {
			beginRequestSequence((byte) 1);
			return;
		} else if(screenType == 101) {
			showCourseList();
			return;
		} else if(screenType == 31) {
			// Starts a game at gameState 41 of the play states.
			setAppState((byte) 3);
			setGameState((byte) 41);
			// tourStatus 1 (contest entered) moves on to 2 (round under way), and any other value
			// is kept.
			if(ClassicGolf.tourStatus == 1) {
				ClassicGolf.tourStatus = 2;
			}
			return;
		}else if (screenType == 76) {
		    	  // Only a pending entry equal to 1 starts the next update step. stepIndex is
		    	  // advanced before beginUpdate builds its prompt, so from stepIndex 0 with four
		    	  // entries the prompt reads "step (2 of 4)". Any other value falls through to the
		    	  // shared code with no buttons.
		    	  if(requestSteps != null && requestSteps[stepIndex] == 1) {
		    		  stepIndex++;
		    		  beginUpdate();
		    		  return;
		    	  }
		 }else if (screenType == 111) {
		          showNameEntry(13);
		          return;
		        } else if ((screenType == 118) || (screenType == 119)) {
		          showProfileForm(screenType);
		          return;
		        } else if (screenType == 110) {
		         System.out.println("WARNING NOTHING PROGRAMMED RIGHT NOW");
		         return;
		        
		        } else if (screenType == 60) {
		          showTourMenu();
		          return;
		        } else if (screenType == 62) {
		          beginRequestSequence((byte) 2);
		          return;
		        } else if (screenType == 64) {
		            beginRequestSequence((byte) 3);
		            return;
		        } else if (screenType == 63) {
		          showMatchedPlayers();
		          return;
		        } else if (screenType == 65) {
		         showCompletedTours();
		          return;
		        } else if (screenType == 67) {
		            showRankings();
		            return;
		        } else if (screenType == 17) {
		          setAppState((byte) 3);
		          setGameState((byte) 45);
		          return;
		        }  else if (screenType == 16) {
		          // Quit ends the MIDlet. If that throws, the shared code below runs with no
		          // buttons.
		          try
		          {
		            midlet.destroyApp(true);
		            return;
		          }
		          catch (Exception e)
		          {
		          }
		        } else {
			
			/* the rest of the screens are just place holders */
			buttonLabels = new String[] { "[Place Holder]" };
			// -128 is the placeholder's own id, so selecting it rebuilds the same placeholder
			// screen.
			buttonIds = new byte[] { -128 };
			focusId = -128;
			backScreenId = 13;
			
			placeItemPair((byte) 11, rightSoftKeyX, softKeyY);
		        }
		
		/* copy the button list */
    	StringBuffer optionList = new StringBuffer();
    	boolean hasButtons = false;
    	
		/* create all buttons and store their IDs */
		if (buttonLabels != null && buttonLabels.length > 0) {

		    int x = itemCenterX;
		    int y = infoY + textY;
			// buttonIds needs at least as many entries as buttonLabels. Items stack by each one's
			// height, and their IDs join into a list such as "14,15,60,16" for screen 13.
			for (int i = 0; i < buttonLabels.length; i++) {
				
				currentItem = createTextItem(buttonLabels[i], buttonIds[i], (byte) 6, x, y);
				
				if (i >= 1) {
					optionList.append(",");
				}
				
				optionList.append(buttonIds[i]);
				y += currentItem.height;
			}
			hasButtons = true;
		}
		
		// Select goes on the left key of every list screen.
		placeItemPair((byte) 12, leftSoftKeyX, softKeyY);
		
		addMenuAd();
		
		showScreen(true, bAds, hasButtons, optionList.toString(), (byte) focusId);
	}
	
	/**
	 * Returns the ad space ID for the current screen.
	 * @return the ad space ID or -1 if none is used
	 */
	private static int getAdSpaceId() {
		
		// Screens 20, 32 and 33 share space 18. In appState 3, gameState 50 picks the space by
		// playState, and any other gameState uses 10.
		if (appState == 2) {
			switch (screenId) {
				case 13: return 13;
				case 14: return 14;
				case 15: return 19;
				case 18: return 15;
				case 19: return 20;
				case 20:
				case 33: return 18;
				case 23: return 16;
				case 30: return 17;
				case 32: return 18;
				case 98: return 12;
				case 109: return 11;
				default: return -1;
			}
		}
		
		if (appState == 3) {
			if (gameState == 50) {
				switch (playState) {
				case 3:
				case 4: return 4;
				case 7: return 3;		
				case 10:
				case 11:
				case 12:
				case 13:
				case 14: return 3;	
				case 16: return 1;
				case 17: return 5;
				default: return -1;
				}
			}
			return 10;
		}
		
		return -1;
	}
	
	/**
	 * Returns the layout style of the current screen, which selects the ad's vertical position.
	 * @return the style or -1 if the screen has none
	 */
	private static int getMenuType() {
		switch(screenId) {
		case 13:
		case 14:
		case 18:
		case 19:
		case 20:
		case 23:
		case 30:
		case 33: return 2;
		case 15: return 1;
		case 32:
		case 98: return 1;
		case 108:
		case 109: return 3;
		default: return -1;
		}
	}
	
	/**
	 * Chooses the play-view ad for the current states. A found record has its priority raised and
	 * saved; no ad space or no record clears both references.
	 */
	private static void selectAdOverlay() {
		int adSpaceId = getAdSpaceId();
		if (adSpaceId != -1) {
			activeOverlay = createAdSprite(adSpaceId, 0, 0);
			if (activeOverlay != null) {
				currentRecord.priority++;
				currentRecord.saveRecord();
				return;
			}
			currentRecord = null;
			activeOverlay = null;
			return;
		}
		currentRecord = null;
		activeOverlay = null;
	}
	
	
	
	private static void addMenuAd() {
		int style = getMenuType();
		
		// An ad is placed only when the screen has both a layout style and an ad space. Style 1
		// uses upperAdY, 2 uses lowerAdY and 3 uses middleAdY.
		if (style != -1) {
			int x = screenCenterX;	
			int y = -1;
			if (style == 1) {
				y = upperAdY;
			} else if (style == 2) {
				y = lowerAdY;
			} else if (style == 3) {
				y = middleAdY;
			}
			
			int adSpaceId = getAdSpaceId();
			
			if (adSpaceId == -1) {
				return;
			}
			
			
			// createAdSprite already adds the sprite to the screen.
			currentItem = createAdSprite(adSpaceId, x, y);
			if (currentItem != null) {
				currentItem.adResource.priority++;
				currentItem.adResource.saveRecord();
			}
		}
	}
		
	/**
	 * Defines the main screen layout being used.
	 * @param backgroundAndLogo add the sprites with ids 5 and 126
	 * @param ads add the ad bar and raise the priority of the client's ad record
	 * @param arrows add the sprites with ids 8 and 9
	 * @param optionList the comma-separated IDs of the selectable items
	 * @param focusId the ID of the item to select
	 */
	private static void showScreen(boolean backgroundAndLogo, boolean ads, boolean arrows, String optionList, byte focusId) {
		
		if (backgroundAndLogo) {
			currentItem = findSpriteById(spritePool, (byte) 5);
			currentItem.visible = true;
			addItem(currentItem);
			
			currentItem = findSpriteById(spritePool, (byte) 126);
			currentItem.visible = true;
			addItem(currentItem);
		}
		
		/* ad bar */
		if (ads) {
			currentItem = findSpriteById(spritePool, (byte) 73);
			currentItem.visible = true;
			addItem(currentItem);
			
			
			try {
				
				// The course's ad client id is read once from the course store and cached in
				// ClassicGolf.courseAdClientId.
				if (ClassicGolf.courseAdClientId == -1) {
					ClassicGolf.courseAdClientId = fetchAdClientId(ClassicGolf.currentCourseStoreName);
				}
				
				Vector vResults = new Vector();
				AdResource.findRecords("clientId=" + ClassicGolf.courseAdClientId, vResults);
				// With no ad bound to the course's client, the first client-1 record is rebound to
				// that client and saved.
				if (vResults.size() == 0) {
					
					/* nothing bound for this client, fall back to client 1 */
					AdResource.findRecords("clientId=1", vResults);
					if (vResults.size() != 0) {
						AdResource record = (AdResource) vResults.elementAt(0);
						record.clientId = (short) ClassicGolf.courseAdClientId;
						
						/* increase the displaying priority */
						record.priority++;
						record.saveRecord();
					}
				} else {
					AdResource record = (AdResource) vResults.elementAt(0);
				
					/* increase the displaying priority */
					record.priority++;
					record.saveRecord();
				}
			} catch (Exception e) {}
		}
		
		if (arrows) {
			
			currentItem = findSpriteById(spritePool, (byte) 8);
			currentItem.visible = true;
			addItem(currentItem);
			
			currentItem = findSpriteById(spritePool, (byte) 9);
			currentItem.visible = true;
			addItem(currentItem);
		}
		
		// Sprites are committed and sorted before the option list is set. The list is set before
		// selectOption looks up focusId in it. A screen without one clears the previous list.
		commitScreen(true);

	    sortSprites();
		
	    setArrows(true);
		
    	if (optionList != null && optionList.length() > 0) {	
    		setOptionList(optionList);
    		selectOption(focusId);
    	} else {
    		setOptionList(null);
    	}
	}
	
	
	
	/**
	 * Creates a text <code>Sprite</code> using the specified coordinates.
	 * @param text the string text for this item
	 * @param spriteId the numerical ID of this item
	 * @param type the sprite type
	 * @param x the horizontal position of this item on the screen
	 * @param y the vertical position of this item on the screen
	 * @return an initialized <code>Sprite</code> 
	 */
	private static Sprite createTextItem(String text, byte spriteId, byte type, int x, int y) {
		currentItem = new Sprite(spriteId, type);
		currentItem.text = text;
		currentItem.updateSize();
		// Text items are centred on (x, y); callers that need another anchor set it afterwards.
		currentItem.anchor = Graphics.HCENTER | Graphics.VCENTER;
		currentItem.setPosition(x, y);
		// drawOrder 10 puts text above backgrounds (0) and below the pool buttons and arrows
		// (127).
		currentItem.drawOrder = 10;
		addItem(currentItem);
		return currentItem;
	}
	
	/**
	 * Creates an image or text sprite from the ad record of the specified space.
	 * @param adSpaceId the identifier to search
	 * @param x the horizontal position
	 * @param y the vertical position
	 * @return the created sprite or <code>null</code> if no record was found
	 */
	private static Sprite createAdSprite(int adSpaceId, int x, int y) {
		currentRecord = AdResource.findBySpace(adSpaceId);
		if (currentRecord != null) {
			
			// Content type 1 is an image; any other type is shown as text.
			if (currentRecord.contentType == 1) {
				currentItem = new Sprite((byte) 117 , (byte) 1);
				currentRecord.loadResource();
				currentItem.image = Image.createImage(currentRecord.data, 0, currentRecord.data.length);
				currentRecord.data = null;
				currentItem.updateSize();
			} else {
				currentItem = new Sprite((byte) 117 , (byte) 3);
				currentRecord.loadResource();
				currentItem.text = new String(currentRecord.data);
				currentRecord.data = null;
				currentItem.updateSize();
			}
				
			currentItem.adResource = currentRecord;
			
			currentItem.anchor = Graphics.HCENTER | Graphics.VCENTER;
			currentItem.setPosition(x, y);

			// drawOrder 126 keeps ads under the prompt lines and buttons, which are at 127.
			currentItem.drawOrder = 126;
			
			addItem(currentItem);
			
			return currentItem;
			
		} else {
			return null;
		}
	}
    
    
    /**
     * Both sprites must already be in spritePool, since the results of findSpriteById are
     * used without a null check.
     */
    private static void placeItemPair(byte itemId, int x, int y) {
        // Place the item, then the soft-key arrow matching its anchor:
        currentItem = findSpriteById(spritePool, itemId);
        currentItem.setPosition(x, y);
        currentItem.visible = true;
        currentItem.updateSize();
        addItem(currentItem);

        int savedAnchor = currentItem.anchor;

        int arrowId = 0;
        // A BOTTOM | LEFT anchor takes arrow sprite 71 and any other anchor takes 72. The arrow
        // copies the button's anchor and sits at y + arrow height - 2. For example, y = 300 with
        // an 8-pixel arrow puts it at 306.
        if (currentItem.anchor == (Graphics.BOTTOM | Graphics.LEFT))
            arrowId = 71;
        else
            arrowId = 72;

        currentItem = findSpriteById(spritePool, (byte) arrowId);

        int arrowY = y + currentItem.height;
        arrowY -= 2;

        currentItem.anchor = savedAnchor;
        currentItem.setPosition(x, arrowY);
        currentItem.visible = true;
        addItem(currentItem);

    }

    private static void setOptionList(String list) {
        // selectedOptionIndex -1 means no option selected yet. A null list clears the options.
        if (list == null) {
            optionIds = null;
            selectedOptionIndex = -1;
        } else {
            optionIds = splitString(list, ",");
            selectedOptionIndex = -1;
        }
    }

    /**
     * Tries the shown sprites first, then queuedSprites. selectedOptionIndex is left unchanged if no id parses to
     * spriteId. optionIds must be set before this is called.
     */
    private static void selectOption(byte spriteId) {
        activeItem = findActiveSprite(spriteId);
        if (activeItem == null) {
            activeItem = findSpriteById(queuedSprites, spriteId);
        }
        // The found sprite is used without a null check, so spriteId must be in one of the two
        // lists.
        activeItem.visible = true;

        for (int i = 0; i < optionIds.length; i++) {
            if (spriteId == Byte.parseByte(optionIds[i])) {
                selectedOptionIndex = i;
                return;
            }
        }

    }

    private static void setArrows(boolean visible) {
        setSpriteVisible((byte) 8, visible);
        setSpriteVisible((byte) 9, visible);
    }

    /**
     * Runs on the display's event thread; tickGame picks up the key on the next tick.
     */
    public final void keyPressed(int key) {
        // currentKeyCode holds the code of the key being pressed. keyReleased sets it to -999 to mean no
        // key.
        currentKeyCode = key;
        // Any key leaves gameState 19 (the state set in startGame).
        if (gameState == 19) {
            setGameState((byte) 20);
        }
        // Each new press restarts the letter repeat at its slow rate.
        keyRepeatDelay = 20;
    }

    /**
     * Clearing keyHeld and the repeat countdown stops held-key repeats at once.
     */
    public final void keyReleased(int key) {
        currentKeyCode = -999;
        
        //reset hold pressed
        keyHeld = false;
        keyRepeatCountdown = -1;
    }

    /**
     * Maps key codes to the game's own action codes
     * (1 left, 2 right, 3 up, 4 down; in menus 5 select and 6 back,
     * in state 3 7 fire and 8/9 the soft keys).
     */
    public final int getGameAction(int key) {
    	
        // States 1 and 2 are menus and state 3 is play. In play the soft keys map to 8/9 and fire
        // maps to 7 instead of 5/6.
        if (appState == 1 || appState == 2) {
            switch (key) {
                //soft keys
                case -7:
                case KEY_NUM0:
                    return 6;
                case -6:
                case -5:
                case KEY_NUM5:
                    return 5;
                case KEY_NUM2:
                    return 3;
                case KEY_NUM4:
                    return 1;
                case KEY_NUM6:
                    return 2;
                case KEY_NUM8:
                    return 4;
            }
            // Keys not listed fall back to MIDP game actions, and anything else maps to -1.
            int action = super.getGameAction(key);

            if (action == LEFT) {
                return 1;
            } else if (action == RIGHT) {
                return 2;
            } else if (action == UP) {
                return 3;
            } else if (action == DOWN) {
                return 4;
            } else if (action == FIRE) {
                return 5;
            } else {
                return -1;
            }

        }else if(appState == 3) {
            switch (key) {
                case -7:
                    return 9;
                case -6:
                    return 8;
                case KEY_NUM5:
                case -5:
                    return 7;
                case KEY_NUM2:
                    return 3;
                case KEY_NUM4:
                    return 1;
                case KEY_NUM6:
                    return 2;
                case KEY_NUM8:
                    return 4;
            }
            int gameAction = super.getGameAction(key);

            switch (gameAction) {
                case LEFT:
                    return 1;
                case RIGHT:
                    return 2;
                case UP:
                    return 3;
                case DOWN:
                    return 4;
                case FIRE:
                    return 7;
            }

            // In play, an unmapped game action is returned unchanged.
            return gameAction;

        }else{
            return super.getGameAction(key);
        }
    }


    private static void setKeyHeld(boolean held) {
      keyHeld = held;
    }

    /**
     * Routes the pending key by appState: loading, the download cancel, menu navigation or text
     * paging, play, or ending the app from the error screen.
     */
    private void handleInput() throws Exception {

        // Before the menus exist (state 0), only the first key press counts: it moves to state 22
        // once, and introKeyPressed blocks repeats.
        if (appState == 0) {
            if (!introKeyPressed) {
                introKeyPressed = true;
                setGameState((byte) 22);
            }
            return;
        }

        // While gameState is 38, key 0 cancels the download and shows the cancel
        // message in state 39.
        if (gameState == 38 && currentKeyCode == KEY_NUM0) {
            updateAborted = true;
            statusLines = new String[1];
            statusLines[0] = "Update Cancelled";
            setGameState((byte) 39);
            // stepIndex is moved to the last step so that gameState 39 does not start another.
            stepIndex = requestSteps.length - 1;
            return;
        }

        if (appState == 1 || appState == 2) {

            int action = getGameAction(currentKeyCode);

            if (action != -1) {
                if (gameState == 34
                        || gameState == 31
                        || gameState == 35
                        || gameState == 36
                        || gameState == 37) {
                    handleNavigation(action);
                } else if (gameState == 26) {
                    // Screen 116 (product detail) uses navigation instead of paging.
                    if (screenId == 0x74) {
                        handleNavigation(action);
                    } else {
                        handleScroll(action);
                    }
                }
            }
        }else if (appState==3) {
        	// Play always passes the key as a press (type 1).
        	handleKeyEvent(getGameAction(currentKeyCode), 1);
        }else  if (appState == -2) {
            midlet.destroyApp(true);
        }

    }

    /**
     * Acts on Yes (6) or No (7) for the dialog of the current gameState: 31 sound, 35 reset, 36
     * delete, 37 download.
     */
    private void handleItemAction(Sprite item) throws Exception {

        if (gameState == 31) {

            if (item.itemId == 6) {

                ClassicGolf.soundOn = true;
                // Sounds load only once sound is chosen; after No, the players stay empty.
                loadSounds();
            } else {
                ClassicGolf.soundOn = false;
            }

            // 0x0d is screen 13, the main menu.
            screenId = 0x0d;
            setAppState((byte) 2);
            changeScreen(screenId);
            setGameState((byte) 34);
            playSound(2, true);

        } else if (gameState == 35) {

            if (item.itemId == 6) {
                setAppState((byte) 2);
                setGameState((byte) 33);
            } else {
                setAppState((byte) 2);
                // No returns to the options screen (33).
                screenId = 0x21;
                changeScreen(screenId);
                setGameState((byte) 34);

            }

        } else if (gameState == 36) {

            if (item.itemId == 6) {
                deleteSelectedCourse();
            }

            // Either answer returns to the installed-course list (99).
            setAppState((byte) 2);
            screenId = 0x63;
            changeScreen(screenId);
            setGameState((byte) 34);

        } else if (gameState == 37) {
            if (item.itemId == 6) {
                setAppState((byte) 2);
                setGameState((byte) 34);
                // Yes fetches the course in downloadCourseId; No returns to the available-course
                // list (101).
                startCourseFetch();
            } else {
                setAppState((byte) 2);
                screenId = 0x65;
                changeScreen(screenId);
                setGameState((byte) 34);
            }
        }

    }


    /**
     * Deletes the selected course unless it is the default one.
     * If the deleted course was the current one, the default course is selected again.
     */
    private static void deleteSelectedCourse() {

        if (selectedCourse != null &&
                !selectedCourse.equals(ClassicGolf.defaultCourse)) {

            //find the record store
            String storeName=RecordStoreManager.findStoreName(selectedCourse);
            RecordStoreManager.deleteCourse(storeName);
            RecordStoreManager.loadCourseIndex();

            //Check if the course being deleted is the current loaded one.
            if (selectedCourse.equals(ClassicGolf.currentCourseName)) {
                //reload the original
                ClassicGolf.currentCourseName = ClassicGolf.defaultCourse;
                // The default course's store and ad client are looked up again.
                ClassicGolf.currentCourseStoreName=RecordStoreManager.
                            findStoreName(ClassicGolf.currentCourseName);

                ClassicGolf.courseAdClientId=fetchAdClientId(ClassicGolf.currentCourseStoreName);
            }
        }

    }

    /**
     * Moves to the next or previous course (by browseDirection) and shows its details.
     */
    private void showCourseInfo() {
        // backScreenId is the screen that Back (key 6) returns to, so Back from course info goes to
        // screen 13.
        backScreenId = 13;
        //check for index bounds 
        courseIndex += browseDirection;
        if (courseIndex >= RecordStoreManager.courseCount) {
            courseIndex = 0;
        } else if (courseIndex < 0) {
            courseIndex = RecordStoreManager.courseCount - 1;
        }

        ClassicGolf.currentCourseName =
                RecordStoreManager.courseNames[courseIndex];

         ClassicGolf.currentCourseStoreName=RecordStoreManager.findStoreName(ClassicGolf.currentCourseName);

         ClassicGolf.courseAdClientId=fetchAdClientId(ClassicGolf.currentCourseStoreName);

        // A course that fails to load still gets its title and course logo updated below, and the
        // settings are still saved.
        try {
            loadCourse(false);
        } catch (Exception ex) {
            //ignore
        }
        String title = RecordStoreManager.courseNames[courseIndex] + " (" +
                 (courseIndex + 1) + " of " +
                 RecordStoreManager.courseCount + ")";
        

        currentItem = findActiveSprite((byte) 120);
        currentItem.text = title;
        currentItem.updateSize();
        

        // Sprite 73 takes the new course's logo.
        currentItem = findSpriteOrPending((byte) 73, true);
        currentItem.image = courseLogoImage;
        currentItem.updateSize();


        RecordStoreManager.saveSettings();

    }

    /**
     * Steps the selected cell's character up for action 3 and down otherwise, wrapping between '0'
     * and 'z', so 'z' stepped up gives '0'. The name is then rebuilt from all cells and joined
     * again.
     */
    private static void cycleLetter(int dir) {
        //Get current letter
        char letter = activeItem.text.charAt(0);

        //step the letter, wrapping between '0' and 'z'
        if (dir == 3) {
            letter += 0x1;
        } else {
            letter -= 0x1;
        }

        if (letter < 0x30) {
            letter = 0x7a;
        } else if (letter > 0x7a) {
            letter = 0x30;
        }
        activeItem.text = String.valueOf(letter);
        
        StringBuffer cachedName=new StringBuffer();
        for (int i=0;i< columnCount;i++) {
            //get the cell to char and append to a buffer
            currentItem=findActiveSprite((byte) (80 + i));
            cachedName.append(currentItem.text.charAt(0));

        }
        playerNames[editedPlayerIndex]=cachedName.toString();
        joinPlayerNames();
        
    }

    /**
     * Called by the Form's Back command. A changed name or phone is stored and sets
     * settingsChanged, and gameState 40 then saves and returns to the name entry screen.
     */
    public final void commandAction(Command c, Displayable d) {
        if(inputField!= null){
            // get the TextField label:
            if (inputField.getLabel().equals("User Name")) {
                if (!ClassicGolf.userName.equals
                        (inputField.getString())) {

                    ClassicGolf.userName 	= (inputField.getString());
                    settingsChanged = true;
                }
            } else if (inputField.getLabel().equals("Phone")) {

                if (!ClassicGolf.phoneNumber.equals
                        (inputField.getString())) {

                    ClassicGolf.phoneNumber=(inputField.getString());

                    settingsChanged = true;
                }
            }

            setGameState((byte) 40);
        }




    }


    /**
     * Returns the entries whose course name (first comma-separated field)
     * is not in the local course list.
     * @param entries
     * @return
     */
    private static String[] excludeKnown(String[] entries) {

        // Entries keep their order, and the course index is reloaded first so the comparison uses
        // the stored list.
        boolean found = false;

        RecordStoreManager.loadCourseIndex();
        Vector unknownEntries = new Vector();
        for (int i = 0; i < entries.length; i++) {
            String[] parts = splitString(entries[i], ",");
            String entryCourseName = parts[0];
            //check if the course exist
            for (int j = 0; j < RecordStoreManager.courseCount; j++) {
                if (entryCourseName.equals(RecordStoreManager.courseNames[j])) {
                    found = true;
                }
            }
            if (!found) {
                unknownEntries.addElement(entries[i]);
            }
            //reset the flag
            found = false;
        }


        String[] result = new String[unknownEntries.size()];
        for (int i = 0; i < unknownEntries.size(); i++) {
            result[i] = (String) unknownEntries.elementAt(i);
        }

        return result;
    }


     /**
      * Menu key handling. In dialogs (appState 1), fire answers and up or down moves the
      * selection. In menus, fire opens the selected item's screen or acts on the special screens,
      * Back returns, up or down moves, and left or right browses on the course screens. The name
      * editor (screen 30) has its own keys.
      */
     private void handleNavigation(int action) throws Exception {
        if (appState==1) {
            if (optionIds != null && optionIds.length > 0) {

                // Keys 3 and 4 cycle selectedOptionIndex through optionIds with wraparound. Afterwards activeItem
                // is looked up again from optionIds[selectedOptionIndex], whatever key was pressed.
                if (action == 5) {
                    handleItemAction(activeItem);
                    return;
                } else if (action == 4) {
                    selectedOptionIndex--;
                    if (selectedOptionIndex < 0) {
                        selectedOptionIndex = optionIds.length - 1;
                    }

                    selectedOptionId= Byte.parseByte(optionIds[selectedOptionIndex]);
                    activeItem = findActiveSprite(selectedOptionId);
                } else if (action == 3) {
                    selectedOptionIndex++;
                    if (selectedOptionIndex >= optionIds.length) {
                        selectedOptionIndex = 0;
                    }

                    selectedOptionId= Byte.parseByte(optionIds[selectedOptionIndex]);
                    activeItem = findActiveSprite(selectedOptionId);

                }
                // optionIds entries are sprite ids written as decimal numbers.
                activeItem = findActiveSprite((byte) Integer.parseInt(optionIds[selectedOptionIndex].trim()));
                return;
            }
        }else if(appState==2) {

            // Name editor: fire confirms, Back leaves, left and right pick a cell, up and down
            // change its letter.
            if (screenId == 30) {

                if (action == 5) {
                    // Key 5 confirms this row and moves on. From the last row (playerCount - 1) the
                    // row is clamped and screen 31 opens instead of another screen 30.
                    editedPlayerIndex++;

                    if (editedPlayerIndex > playerCount - 1) {
                        editedPlayerIndex = playerCount - 1;
                        changeScreen((byte) 31);
                        return;
                    }

                    changeScreen((byte) 30);
                    return;
                } else if (action == 6) {
                    changeScreen((byte)backScreenId);
                    return;
                } else if (action == 1) {
                    selectedOptionIndex--;
                    if (selectedOptionIndex < 0) {
                        selectedOptionIndex = optionIds.length - 1;
                    }

                    selectedOptionId= Byte.parseByte(optionIds[selectedOptionIndex]);
                    activeItem = findActiveSprite(selectedOptionId);
                    return;
                } else if (action == 2) {
                    selectedOptionIndex++;
                    if (selectedOptionIndex >= optionIds.length) {
                        selectedOptionIndex = 0;
                    }

                    selectedOptionId= Byte.parseByte(optionIds[selectedOptionIndex]);
                    activeItem = findActiveSprite(selectedOptionId);
                    return;

                } else if (action == 3 || action == 4) {

                    // While 3 or 4 stays held, keyRepeatCountdown counts down one per pass and the
                    // letter steps only when it reaches 0. keyRepeatDelay starts at 20 on each
                    // press and drops by 10 per step, never below 0. So a press steps at once,
                    // waits 10 passes, then steps on every pass. keyReleased sets keyRepeatCountdown
                    // to -1 so the next press steps immediately.
                    if (keyRepeatCountdown <= 0) {
                        //repeat faster while the key is held
                        keyRepeatDelay-=10;
                        if (keyRepeatDelay < 0) {
                            keyRepeatDelay = 0;
                        }
                        keyRepeatCountdown = keyRepeatDelay;

                        cycleLetter(action);
                        setKeyHeld(true);
                        return;
                    } else {
                        setKeyHeld(true);
                        --keyRepeatCountdown;
                        return;
                    }

                }


            } else if (optionIds != null || action == 6) {
                // A screen with no option list handles only Back.
                if (action == 5) {
                    // 0x20 is the product list (32); fire opens the product detail.
                    if (screenId == 0x20) {
                        showProductDetail(-1);
                        return;
                    }
                    // 0x74 is the product detail (116).
                    if(screenId==0x74){
                        beginRequestSequence((byte)5);
                        return;
                    }

                    // 0x41 is the completed-tours list (65).
                    if (screenId == 0x41) {
                        ClassicGolf.selectedTourItemId=
                                String.valueOf(activeItem.itemId);
                        beginRequestSequence((byte)4);
                        return;
                    }


                    // 0x63 is the installed-course list (99).
                    if (screenId == 0x63) {

                        selectedCourse = activeItem.text;
                        showDialog(0x66);
                        return;
                    } else if (screenId == 0x65) {

                        // 0x65 is the available-course list (101).
                        downloadCourseName = activeItem.text;
                        downloadCourseId = null;

                        String[] remoteCourseList=
                                RecordStoreManager.loadRemoteList();
                        //find the entry for the selected course
                        for (int i = 0; i < remoteCourseList.length; i++) {
                            String[] parts = splitString(remoteCourseList[i], ",");
                            // Field 3 of the remote entry is its course id. It stays null when no
                            // entry matches.
                            if (parts[0].equals(downloadCourseName)) {
                                downloadCourseId =parts[3];
                                break;
                            }
                        }
                        
                        showDialog(0x67);
                        return;
                    }
                    
                     // browseDirection = 1 makes a screen that browses courses (showCourseInfo) start on
                     // the next course.
                     browseDirection = 1;
                     changeScreen(activeItem.itemId);
                    return;
                } else if (action == 6) {

                    // 0x6f is the name entry screen (111). Back leaves the request sequence for
                    // the screen it started from.
                    if (screenId == 0x6f) {
                        if (requestSequence == 1) {
                            changeScreen((byte) 98);
                            return;
                        } else if (requestSequence == 5) {
                            showProductDetail(selectedProductItemId);
                            return;
                        } else if (requestSequence == 2 ||
                                requestSequence == 4 ||
                                requestSequence == 3) {
                            changeScreen((byte) 60);
                        }
                        return;
                    }
                    // Back works only where the Back button (11) is on screen.
                    if (findActiveSprite((byte) 11) != null) {
                        changeScreen((byte)backScreenId);
                        return;
                    }
                } else if (action == 3) {
                    selectedOptionIndex--;
                    if (selectedOptionIndex < 0) {
                        selectedOptionIndex = optionIds.length - 1;
                    }

                    selectedOptionId= Byte.parseByte(optionIds[selectedOptionIndex]);
                    activeItem = findActiveSprite(selectedOptionId);
                    return;
                } else if (action == 4) {
                    selectedOptionIndex++;
                    if (selectedOptionIndex >= optionIds.length) {
                        selectedOptionIndex = 0;
                    }

                    selectedOptionId= Byte.parseByte(optionIds[selectedOptionIndex]);
                    activeItem = findActiveSprite(selectedOptionId);
                    return;
                } else if (action == 1) {

                    // On screens 0x0f and 0x60, left/right re-enter the current item's screen with
                    // browseDirection -1 or +1 to browse courses.
                    if (screenId==0x0f ||  screenId==0x60){
                        browseDirection=-1;
                        changeScreen(activeItem.itemId);
                        return;
                    }

                } else if (action == 2) {
                    if (screenId==0x0f ||  screenId==0x60){
                        browseDirection=1;
                        changeScreen(activeItem.itemId);
                        return;
                    }
                }

            }
        }

    }


    /**
     * Pages a text screen by whole pages. lineStart may equal lineCount (10 with lineCount 10 and
     * 5 lines per page); only a step past lineCount is undone.
     */
    private void handleScroll(int action) throws Exception {
        if (action == 4) {
            int previousLineStart = lineStart;
            //Add delta
            lineStart += linesPerPage;
            //Prevent scrolling past the limit
            if (lineStart > lineCount) {
                lineStart = previousLineStart;
            }

        } else if (action == 3) {
            //Scrolling up
            lineStart -= linesPerPage;
            //Prevent scrolling out of array bounds
            if (lineStart < 0) {
                lineStart = 0;
            }
        } else if (action == 6) {
            setGameState((byte) 34);
            changeScreen((byte)backScreenId);
        }

    }

   /**
     * Updates the two message lines.
     * If a message is null that line is left untouched.
     * @param msg
     * @param info
     * @param update repaint afterwards
     */
    public static void showMessageAndRepaint(String msg,
            String info,
            boolean update) {

        // Once ClassicGolf.loaded is set, the prompt helpers do nothing.
        if (ClassicGolf.loaded) {
            return;
        }


        if (msg != null) {
            currentItem = findSpriteById(spritePool, (byte) 2);
            currentItem.text = msg;
            currentItem.updateSize();
        }

        if (info != null) {
            currentItem = findSpriteById(spritePool, (byte) 3);
            currentItem.text = info;
            currentItem.updateSize();
        }

        if (update) {
            // repaint asks the display to paint on its own thread, which lets progress show while
            // the game thread is busy loading.
            instance.repaint();
        }
    }
    
    public static void showMessage(String msg,
            String info) {

		if (ClassicGolf.loaded) {
			return;
		}

        
        showMessageAndRepaint(msg,info, true);
       
    }

    private static void setProgressMode(int mode, int value, int total) {
        if (ClassicGolf.loaded) {
            return;
        }

        // Mode 1 restarts the progress at value/total. Mode 2 also counts progressAnimationStep in
        // stepProgress. Mode 3 hides the message lines and the progress item and skips the
        // repaint.
        if (mode == 0x1) {
            progressValue = (short) value;
            progressTotal = (short) total;
            progressMode = 1;
        } else if (mode == 0x2) {
           
            progressMode = 0x2;
            progressAnimationStep = 0;
            
        } else if (mode == 0x3) {
            

            // Mode 3 uses findActiveSprite, so the three items must be on the committed screen.
            currentItem=findActiveSprite((byte) 2);
            
            currentItem.visible=false;
           
            currentItem=findActiveSprite((byte) 3);
            
            currentItem.visible=false;

            currentItem=findActiveSprite((byte) 1);

            currentItem.visible=false;
            return;
        }
        

    
        instance.repaint();
    }

    /**
     * Shows the two message lines and the progress item below them.
     */
    private static void showPrompt(int value, int total, String text, String info) {
    	// Resets the progress and places the two message lines and the progress item around
    	// bottomY, queued for the next commit.
    	if(ClassicGolf.loaded){
    	return;
    	}
        
        progressValue = (short) value;
        progressTotal = (short) total;
        
        progressMode = 0x1;
        progressAnimationStep = 0x0;
        
        currentItem = findSpriteById(spritePool,(byte) 2);
        currentItem.text = text;
        currentItem.setPosition(screenCenterX,bottomY - currentItem.height - 4);
        currentItem.drawOrder = 127;
        addItem(currentItem);

        currentItem = findSpriteById(spritePool,(byte) 3);
        currentItem.text=info;
        currentItem.setPosition(screenCenterX,bottomY);
        currentItem.drawOrder = 127;
        addItem(currentItem);


        currentItem = findSpriteById(spritePool,(byte) 1);
        currentItem.width = progressBarWidth;
        currentItem.height = progressBarHeight;
        
        currentItem.setPosition(screenCenterX,bottomY + currentItem.height + 4);
        currentItem.drawOrder = 127;
        addItem(currentItem);
    }

    public static void stepProgress(
            ) {
        
        if(ClassicGolf.loaded){
            return;
        }

        // Called from the loaders and from the request thread alike.
        progressValue++;
        if (progressMode == 0x2) {
            progressAnimationStep++;
            
        }

        instance.repaint();
    }

    private static void initPromptItems() {

        // add items only once:
        if (findSpriteById(spritePool, (byte) 1) == null) {

            currentItem = new Sprite((byte) 1, (byte) 5);
            currentItem.anchor = Graphics.HCENTER | Graphics.VCENTER;
            currentItem.drawOrder = 127;

            // Kept in the pool so showPrompt can fetch them on any screen.
            deferSprite(currentItem);

            // the two message lines
            currentItem = new Sprite((byte) 2, (byte) 3);
            currentItem.text = "";
            currentItem.anchor = Graphics.HCENTER | Graphics.VCENTER;
            currentItem.drawOrder = 127;
            currentItem.updateSize();
            deferSprite(currentItem);

            currentItem = new Sprite((byte) 3, (byte) 3);
            currentItem.text = "";
            currentItem.anchor = Graphics.HCENTER | Graphics.VCENTER;
            currentItem.drawOrder = 127;
            currentItem.updateSize();
            deferSprite(currentItem);

        }

        progressMode = 1;
    }

    /**
     * Fills spritePool with the menu sprites shared by all screens, one progress step each:
     * background 5, logo 126, course logo 73, arrows 9 and 8, soft-key arrows 71 and 72, and the
     * soft-key buttons.
     */
    private static void buildMainMenu()throws Exception {


        if (findSpriteById(spritePool, (byte) 1) == null) {
            initPromptItems();
        }

        // Background image
        currentItem = createSprite((byte) 5, (byte) 1, bgImage, null, screenCenterX, screenCenterY, (byte) 0, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);
        stepProgress();

        // logo
        loadedImage = loadImageFromPak("hgc_logo.png");
        currentItem = createSprite((byte) 126, (byte) 1, loadedImage, null, screenCenterX, logoY, (byte) 0, Graphics.TOP | Graphics.HCENTER);
        deferSprite(currentItem);
        stepProgress();

        currentItem = createSprite((byte) 73, (byte) 1, courseLogoImage, null, screenCenterX, titleY, (byte) 0, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);
        stepProgress();


        // setup right arrow
        loadedImage = loadImageFromPak("select-arrow.png");
        currentItem = createSprite((byte) 9, (byte) 7, loadedImage, null, -1, -1, (byte) 127, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);
        stepProgress();


        // setup left arrow
        currentItem = createSprite((byte) 8, (byte) 7, transformImage(loadedImage, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR), null, -1, -1, (byte) 127, Graphics.HCENTER | Graphics.VCENTER);
        // The left arrow (8) is the right arrow mirrored.
        deferSprite(currentItem);
        stepProgress();

        //Arrow softButton
        loadedImage = loadImageFromPak("softkey-arrow.png");
        currentItem = createSprite((byte) 71, (byte) 1, loadedImage, null, -1, -1, (byte) 127, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);

        currentItem = createSprite((byte) 72, (byte) 1, loadedImage, null, -1, -1, (byte) 127, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);
        stepProgress();


        bottomArrowImage = loadedImage;

        // topArrowImage is derived from the soft-key arrow image, which both sprites 71 and 72
        // also use.
        topArrowImage = transformImage(bottomArrowImage, javax.microedition.lcdui.game.Sprite.TRANS_ROT180);

        // Screens place these buttons with placeItemPair.
        byte[] buttons =
                new byte[]{12, 6, 11, 7, 70, 74, 75, 76, 77};

        for (int i = 0; i < buttons.length; i++) {
            //Text button
            currentItem = createSprite(buttons[i], (byte) 6, null, null, -1, -1, (byte) 127,  -1);

            byte itemId=buttons[i];
            if (itemId == 12) {
                currentItem.text = "Select";
                // Left-soft-key buttons use BOTTOM | LEFT and right-soft-key buttons BOTTOM | RIGHT,
                // and placeItemPair picks the arrow from this value.
                currentItem.anchor = Graphics.BOTTOM | Graphics.LEFT;
            } else if (itemId == 6) {
                currentItem.text = "Yes";
                currentItem.anchor = Graphics.BOTTOM | Graphics.LEFT;
            } else if (itemId == 7) {
                currentItem.text = "No";
                currentItem.anchor = Graphics.BOTTOM | Graphics.RIGHT;
            } else if (itemId == 11) {
                currentItem.text = "Back";
                currentItem.anchor = Graphics.BOTTOM | Graphics.RIGHT;
            } else if (itemId == 70) {
                currentItem.text = "Next";
                currentItem.anchor = Graphics.BOTTOM | Graphics.LEFT;
            } else if (itemId == 74) {
                currentItem.text = "Delete";
                currentItem.anchor = Graphics.BOTTOM | Graphics.LEFT;
            } else if (itemId == 75) {
                currentItem.text = "Download";
                currentItem.anchor = Graphics.BOTTOM | Graphics.LEFT;
            } else if (itemId == 76) {
                currentItem.text = "Continue";
                currentItem.anchor = Graphics.BOTTOM | Graphics.RIGHT;
            } else if (itemId == 77) {
                currentItem.text = "Contact Me";
                currentItem.anchor = Graphics.BOTTOM | Graphics.LEFT;
            }

            currentItem.updateSize();
            deferSprite(currentItem);
            stepProgress();
        }


    }


    /**
     * The game is being started here.
     */
    public final void startGame() {
       // gameState 19 gives one white frame before loading starts, and the new thread runs run().
       setAppState((byte) 0);
       setGameState((byte) 19);

        
        Thread clockThread = new Thread(this);
        clockThread.start();

    }
   
    /**
     * This must stay in step with sizeChanged, which repeats the same layout. For 240x320: center
     * 120/160, titleY 135, infoY 161, middleAdY 169, bottomY 295, contentWidth 235, marginX 2
     * (integer halving of 5), lowerAdY 285.
     */
    private void layoutScreen() {
        screenWidth = getWidth();

        screenHeight = getHeight();

        // middle position
        screenCenterX = screenWidth / 2;
        screenCenterY = screenHeight / 2;

        itemCenterX = screenCenterX;


        leftSoftKeyX = 2;
        rightSoftKeyX = screenWidth - 2;
        softKeyY = screenHeight - 3;
        bottomY = (short) (screenHeight - 25);

        contentWidth =  (screenWidth - 5);
        contentHeight =  (screenHeight - 22);

        marginX = ((screenWidth - contentWidth) / 2);

        marginY =  5;
        logoY = 7;

        titleY = screenCenterY - 25;
        infoY = screenCenterY + 1;


        upperAdY = titleY;
        middleAdY = infoY + 8;
        lowerAdY = screenHeight - 5 - 30;
    }

    /**
     * Also sets viewWidth and canvasHeight for play, which layoutScreen leaves alone; initGame
     * sets them again.
     */
    public final void sizeChanged(int width,int height) {
        System.out.println("size change " + width + "," + height);
        viewWidth = width;
        canvasHeight = height;
        
        screenWidth = width;
        screenHeight = height;

        screenCenterX = screenWidth / 2;
        screenCenterY = screenHeight / 2;

        itemCenterX = screenCenterX;

        leftSoftKeyX = 2;
        rightSoftKeyX = screenWidth - 2;
        softKeyY = screenHeight - 3;
        bottomY = (short) (screenHeight - 25);

        contentWidth =  (screenWidth - 5);
        contentHeight =  (screenHeight - 22);

        marginX = ((screenWidth - contentWidth) / 2);

        marginY =  5;
        logoY = 7;

        titleY = screenCenterY - 25;
        infoY = screenCenterY + 1;

        upperAdY = titleY;
        middleAdY = infoY + 8;
        lowerAdY = screenHeight - 5 - 30;
    }

    public final void hideNotify() {
        // A Form is current only while the profile form is open, so editing keeps the sound and
        // the game going.
        if (Display.getDisplay(midlet).getCurrent() != this
                && !(Display.getDisplay(midlet).getCurrent() instanceof Form)) {
            stopAllSounds();
            themeNeedsRestart = true;
            ClassicGolf.canvasHidden = true;
        }

    }

    public final void showNotify() {
        super.showNotify();
        if (ClassicGolf.canvasHidden && ClassicGolf.soundOn && themeNeedsRestart) {
            playSound(2, true);
        }
        ClassicGolf.canvasHidden = false;
       
    }

    private static void reportError(Exception e, String msg, int lastAppState, int lastGameState) {
        error = e;
        errorMessage = msg;
        errorAppState = lastAppState;
        errorGameState = lastGameState;
        System.out.println("-----------------------------------");
        System.out.println("");
        System.out.println(errorMessage);
        System.out.println("");
        if (error != null) {
            System.out.println("Exception->" + error.toString());
            error.printStackTrace();
        } else {
            System.out.println("Unexpected Condition");
        }
        System.out.println("lastAppState=" + errorAppState);
        System.out.println("lastGameState=" + errorGameState);
        System.out.println("-----------------------------------");
        setAppState((byte) -2);
    }

    private static void setGameState(byte newState) {
        gameState = newState;
    }

    /**
     * A state of -1 leaves any pending action unchanged; the deadline is stored exactly as given.
     */
    private static void setPendingState(byte state, long deadline) {
        if (state != -1) {
            pendingGameState = state;
            actionDeadline = deadline;
        }
    }

    private static void setAppState(byte newState) {
        appState = newState;
    }

    //*********************
    // start of sprite code
    //*********************

    private static Sprite createSprite(byte spriteId, byte type, Image image,
            String text, int x, int y,
            byte drawOrder, int anchor) {
        // Not added to any list; callers defer or add it themselves.
        currentItem = new Sprite(spriteId, type);
        currentItem.image = image;
        currentItem.text = text;
        currentItem.anchor = anchor;
        currentItem.setPosition(x, y);
        currentItem.drawOrder = drawOrder;
        currentItem.updateSize();
        return currentItem;
    }

    private static void clearSprites() {
        sortNeeded = true;
        sortedSprites = null;
        activeSprites = null;
        queuedSprites.removeAllElements();
        spritePool.removeAllElements();
    }

    /**
     * Replaces the screen with the queued sprites, optionally making them all visible, and sorts
     * them. Sprites not added again drop out of view.
     */
    private static void commitScreen(boolean visible) {
        sortedSprites = null;
        activeSprites = new Sprite[queuedSprites.size()];
        for (int i = 0; i < queuedSprites.size(); i++) {
            activeSprites[i] = (Sprite) queuedSprites.elementAt(i);
            if (visible) {
                activeSprites[i].visible = true;
            }
        }
        queuedSprites.removeAllElements();
        sortNeeded = true;
        sortSprites();
    }

    private static void deferSprite(Sprite item) {
        spritePool.addElement(item);
    }

    private static void addItem(Sprite item) {
        queuedSprites.addElement(item);
    }

    private static Sprite findSpriteById(Vector list, byte spriteId) {
        // Returns the first match in list order, or null; null slots are skipped.
        for (int i = 0; i < list.size(); i++) {
            Sprite item = (Sprite) list.elementAt(i);
            if (item != null && item.itemId == spriteId) {
                return item;
            }
        }
        return null;
    }

    private static void setSpriteVisible(byte spriteId, boolean visible) {
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i].itemId == spriteId) {
                activeSprites[i].visible = visible;
            }
        }
    }

    /**
     * Looks in the committed screen first, then, when pending is true, in the queue and finally
     * the pool.
     */
    private static Sprite findSpriteOrPending(byte spriteId, boolean pending) {
        Sprite item = findActiveSprite(spriteId);
        if (pending && item == null) {
            if ((item = findSpriteById(queuedSprites, spriteId)) == null) {
                item = findSpriteById(spritePool, spriteId);
            }
        }
        return item;
    }

    private static Sprite findActiveSprite(byte spriteId) {
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i].itemId == spriteId) {
                return activeSprites[i];
            }
        }
        return null;
    }

    // Copies the active sprites and bubble-sorts the copy by drawOrder
    private static void sortSprites() {
        // sortNeeded works here as the flag that a sort is due; it is cleared after every call,
        // so the sort runs once per commitScreen or clearSprites.
        if (sortNeeded && activeSprites != null) {
            int n = activeSprites.length;
            if (sortedSprites == null || sortedSprites.length < n) {
                sortedSprites = new Sprite[n];
            }
            // commitScreen and clearSprites set sortedSprites to null first, so after them a fresh
            // array of exactly n is made.
            System.arraycopy(activeSprites, 0, sortedSprites, 0, sortedSprites.length);
            if (n >= 2) {
                // The bubble sort only swaps on a strictly greater drawOrder, so sprites with equal
                // drawOrder keep their commit order.
                for (int i = n - 1; i >= 0; i--) {
                    for (int j = 1; j <= i; j++) {
                        Sprite current = sortedSprites[j];
                        Sprite previous = sortedSprites[j - 1];
                        if (previous.drawOrder > current.drawOrder) {
                            sortedSprites[j - 1] = current;
                            sortedSprites[j] = previous;
                        }
                    }
                }
            }
        }
        sortNeeded = false;
    }

    /**
     * Pass 0 sets up font slots 0-1, and any other value sets up slots 2-7, so textRenderers needs at
     * least eight entries.
     */
    private static void initFonts(int pass) throws Exception {
        if (pass == 0) {
            initFontSlot(0, GameStrings.fontFiles[0]);
            initFontSlot(1, GameStrings.fontFiles[1]);
            textRenderers[1].font = boldFont;
            textRenderers[1].color = 16777215;
            textRenderers[1].shadowColor = 0;
        } else {
            initFontSlot(2, GameStrings.fontFiles[2]);
            initFontSlot(3, GameStrings.fontFiles[3]);
            initFontSlot(4, GameStrings.fontFiles[4]);
            initFontSlot(5, GameStrings.fontFiles[5]);
            initFontSlot(6, GameStrings.fontFiles[6]);
            initFontSlot(7, GameStrings.fontFiles[7]);
            textRenderers[2].font = boldFont;
            textRenderers[2].color = 16737894;
            textRenderers[2].shadowColor = 0;
            textRenderers[3].font = boldFont;
            textRenderers[3].color = 39321;
            textRenderers[3].shadowColor = 0;
            textRenderers[4].font = plainFont;
            textRenderers[4].color = 0;
            textRenderers[4].shadowColor = -1;
            textRenderers[5].font = plainFont;
            textRenderers[5].color = 0;
            textRenderers[5].shadowColor = -1;
            textRenderers[6].font = plainFont;
            textRenderers[6].color = 0;
            textRenderers[6].shadowColor = -1;
            textRenderers[7].font = plainFont;
            textRenderers[7].color = 0;
            textRenderers[7].shadowColor = -1;
        }
    }

    /**
     * Slots 0 (club strike) and 1 (putt) play at launch, 2 is the theme looped in menus, 3 plays
     * when the ball is holed, and 4 plays on entering states 14 and 15.
     */
    private static void loadSounds() throws Exception {
        createPlayer(0, loadPakEntry("audio.pak", "golf club strike2.wav"));
        createPlayer(1, loadPakEntry("audio.pak", "golf putt.wav"));
        createPlayer(2, loadPakEntry("audio.pak", "HGC Theme midi.mid"));
        createPlayer(3, loadPakEntry("audio.pak", "ball in cup.mid"));
        createPlayer(4, loadPakEntry("audio.pak", "hit ball from tee.mid"));
    }

    /**
     * Slots 2 to 4 are declared as MIDI. Any failure is swallowed and soundPlayers[slot] keeps its old value,
     * so playSound treats that slot as silent.
     */
    private static void createPlayer(int slot, byte[] soundData) {
        try {
            String type = "audio/x-wav";
            if (slot >= 2) {
                type = "audio/midi";
            }
            Player p = Manager.createPlayer(new ByteArrayInputStream(soundData), type);
            p.realize();
            p.prefetch();
            soundPlayers[slot] = p;
        } catch (Exception e) {
        }
    }

    public static void stopAllSounds() {
        // Each player is stopped separately, so one failure does not skip the rest.
        for (int i = 0; i < soundPlayers.length; i++) {
            try {
                Player p = (Player) soundPlayers[i];
                if (p != null) {
                    p.stop();
                }
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Passing -1 stops whatever sound is active; activeSoundSlot is reset only when a player exists in
     * that slot.
     */
    private static void stopSound(int slot) {
        if (slot == -1 && activeSoundSlot > -1) {
            slot = activeSoundSlot;
        }
        if (slot == -1) {
            return;
        }
        try {
            Player p = (Player) soundPlayers[slot];
            if (p != null) {
                p.stop();
                activeSoundSlot = -1;
            }

        } catch (MediaException e) {
        }
    }

    private static void playSound(int slot, boolean loop) {
        // The theme is not restarted while it is the active slot.
        if (activeSoundSlot == 2 && slot == 2) {
            return;
        }
        if (ClassicGolf.soundOn) {
            try {
                Player p = (Player) soundPlayers[slot];
                if (p != null) {
                    if (loop) {
                        // A loop count of -1 repeats until stopped.
                        p.setLoopCount(-1);
                    } else {
                        p.setLoopCount(1);
                    }
                    p.start();
                    activeSoundSlot = slot;
                }
            } catch (MediaException e) {
            }
        }
    }

    private static void initFontSlot(int slot, String fontFile) throws Exception {
        textRenderers[slot] = new TextRenderer(slot);
    }

    private static Image transformImage(Image source, int transform) {
        // transform is a MIDP Sprite transform constant, and the copy always covers the whole
        // source image.
        return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), transform);
    }

    // -----------------------------------------------------------------
    // Resource loader: reads a full stream into a byte[] and closes it
    // -----------------------------------------------------------------
    public static byte[] readResource(String path) throws Exception {
        // Reads a bundled resource completely, in 512-byte chunks.
        InputStream is = midlet.getClass().getResourceAsStream("/rezs60dp20/" + path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int count;
        while ((count = is.read(buf)) >= 0) {
            bos.write(buf, 0, count);
        }
        is.close();
        return bos.toByteArray();
    }

    private static Image loadImageFromPak(String name) throws Exception {
        byte[] imageData = loadPakEntry("image.pak", name);
        if (imageData == null) {
            throw new Exception(name + " not found in pak " + "image.pak");
        }
        return Image.createImage(imageData, 0, imageData.length);
    }

    // -----------------------------------------------------------------
    // Pak file reader:
    //   Format: int header | int fileCount | [int nameLen, chars name, int offset]...
    //   followed, after skipping offset bytes, by int dataLen | bytes
    // -----------------------------------------------------------------
    private static byte[] extractPakEntry(InputStream is, String entryName) throws Exception {
        // The directory is read in full, and the last matching name wins. The stream is then
        // skipped forward by that entry's offset, counted from the end of the directory, and the
        // length-prefixed data is read.
        DataInputStream dis = new DataInputStream(is);
        int targetOffset = -1;
        int header = dis.readInt();
        int fileCount = dis.readInt();
        String[] names = new String[fileCount];
        int[] offsets = new int[fileCount];
        byte[] result = null;
        for (int i = 0; i < fileCount; i++) {
            int nameLen = dis.readInt();
            char[] nameChars = new char[nameLen];
            for (int k = 0; k < nameLen; k++) {
                // Names are stored as 2-byte chars.
                nameChars[k] = dis.readChar();
            }
            names[i] = new String(nameChars);
            offsets[i] = dis.readInt();
            if (entryName.equals(names[i])) {
                targetOffset = offsets[i];
            }
        }
        if (targetOffset < 0) {
            dis.close();
            return null;
        }
        long skipped = is.skip(targetOffset);
        long remaining = targetOffset - skipped;
        // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
        while (remaining > 0) {
            remaining -= is.skip(remaining);
        }
        int dataLen = dis.readInt();
        byte[] data = new byte[dataLen];
        for (int i = 0; i < dataLen; i++) {
            data[i] = dis.readByte();
        }
        dis.close();
        return data;
    }

    private static byte[] loadPakEntry(String pakName, String entryName) throws Exception {
        InputStream is = midlet.getClass().getResourceAsStream("/rezs60dp20/" + pakName);
        return extractPakEntry(is, entryName);
    }

    // -----------------------------------------------------------------
    // Pak entry extraction from a byte-array buffer
    // -----------------------------------------------------------------
    public static byte[] extractPakEntryFromBytes(byte[] buffer, String entryName) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        return extractPakEntry(bais, entryName);
    }

    // -----------------------------------------------------------------
    // Split a string on a single-character delimiter
    // -----------------------------------------------------------------
    public static String[] splitString(String buffer, String delimiter) {
        // The delimiter must be one character, since the search resumes one past each match.
        // "a,,b" gives three parts with an empty middle one, and "" gives a single empty part.
        Vector parts = new Vector();
        int pos = 0;
        int index;
        while ((index = buffer.indexOf(delimiter, pos)) > -1) {
            parts.addElement(buffer.substring(pos, index));
            pos = index + 1;
        }
        parts.addElement(buffer.substring(pos));
        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            result[i] = parts.elementAt(i).toString();
        }
        return result;
    }

    // -----------------------------------------------------------------
    // Stream reader: reads an InputStream into a byte[] with progress
    // -----------------------------------------------------------------
    public static final byte[] readStream(InputStream is, boolean showProgress, String lengthStr) {
        // Reads the stream in 10-byte chunks, adding to bytesRead when showProgress is set so that
        // gameState 38 can show it. Any error returns null.
        try {
            if (showProgress && lengthStr != null) {
                // The length string becomes the progress total.
                downloadSize = Integer.parseInt(lengthStr);
                setProgressMode(1, 0, downloadSize);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[10];
            int count;
            while ((count = is.read(buf)) >= 0) {
                bos.write(buf, 0, count);
                if (showProgress) {
                    bytesRead += count;
                }
            }
            is.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // Parse key=value pairs from a string buffer
    public static Hashtable parseKeyValues(String text, String pairSep, String kvSep) {
        // Blank pairs are skipped, and a pair without kvSep throws. "a = 1\nb=2" gives a mapped to
        // 1 and b mapped to 2.
        Hashtable table = new Hashtable();
        String[] pairs = splitString(text, pairSep);
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].trim().length() > 0) {
                String[] kv = splitString(pairs[i], kvSep);
                table.put(kv[0].trim(), kv[1].trim());
            }
        }
        return table;
    }

    private static int fetchAdClientId(String storeName) {
        try {
            // Record 8 of a course store holds key=value lines. Its ad-client-id gives the client;
            // a missing key or any error gives -1.
            byte[] recordData = RecordStoreManager.readRecord(8, storeName);
            String str = new String(recordData);
            Hashtable props = parseKeyValues(str, "\n", "=");
            String clientIdStr;
            if ((clientIdStr = (String) props.get("ad-client-id")) == null) {
                return -1;
            }
            return Integer.parseInt(clientIdStr.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    // Puts each player's total into the first high score slot it beats
    private static void updateHighScores() {
        // A total above an entry takes its place. With scores 90, 80 and 70 and a total of 85, it
        // becomes second, and 80 and 70 move down.
        for (int i = 0; i < playerCount; i++) {
            int total = holeTotals[i][2];
            for (int k = 0; k < 6; k++) {
                if (total > highScores[k]) {
                    // The beaten entry and those below it move down a place; the last drops out.
                    for (int m = 5; m > k; m--) {
                        highScoreNames[m] = highScoreNames[m - 1];
                        highScores[m] = highScores[m - 1];
                        highScoreCourses[m] = highScoreCourses[m - 1];
                    }
                    highScoreNames[k] = playerNames[i];
                    highScores[k] = holeTotals[i][2];
                    highScoreCourses[k] = ClassicGolf.currentCourseName;
                    break;
                }
            }
        }
        RecordStoreManager.saveSettings();
    }

    private void finishGame() {
        // Images are released before the state changes to the results screen.
        releaseImages();
        setAppState((byte) 2);
        setGameState((byte) 30);
        screenId = 109;
        returningFromGame = true;
    }

    private void classifyShot() {
        // Takes the high 32 bits of the long from distanceAndAngle and scales them by two thirds,
        // so 90 becomes 60.
        int distance = (int) ((distanceAndAngle(ball.x, ball.y, hole.x, hole.y) >> 32) * 2L) / 3;
        // Only a fairway lie (12), from the shot type or the current state, gets a distance code.
        if (shotTypes[activeBallIndex] != 12 && playState != 12) {
            if (shotTypes[activeBallIndex] == 13) {
                shotActions[activeBallIndex] = 58;
                return;
            }
            shotActions[activeBallIndex] = -1;
            return;
        }
        if (distance <= 45) {
            shotActions[activeBallIndex] = 56;
            return;
        }
        shotActions[activeBallIndex] = 57;
    }

    /**
     * Picks the club for the next shot: the putter on a near-green lie, the sand wedge from a
     * bunker, and otherwise a club by distance that is never the putter or the sand wedge.
     * Distance 100 gives target 150, which the pitching wedge (about 148 after initGame's scaling)
     * is just under.
     */
    private void selectClub() {
        int best = -1;
        int distance = (int) ((distanceAndAngle(ball.x, ball.y, hole.x, hole.y) >> 32) * 2L) / 3;
        if (shotActions[activeBallIndex] == 56) {
            rollSlope();
            clubIndex = 0;
            return;
        }
        if (shotActions[activeBallIndex] == 58) {
            clubIndex = 1;
            return;
        }
        // target range is the distance plus half of it, in 16.16 fixed point
        int target = distance + (FixedPoint.multiplyFixed(distance << 16, FixedPoint.parseFixed("0.5000")) >> 16);
        // Picks the last index in array order whose yardage is under target, not the longest such
        // club, so the order of clubs decides the result.
        for (int i = 0; i < clubs.length; i++) {
            if (clubs[i].yardage < target) {
                best = i;
            }
        }
        if (best < 0) {
            clubIndex = 2;
        } else {
            clubIndex = best;
        }
        if (clubIndex == 0) {
            clubIndex = 2;
        }
        if (clubIndex == 1) {
            clubIndex = 2;
        }
    }

    /**
     * With courses left, draws random course indexes until one is not in courseList, loads it and
     * restarts play at gameState 41. Otherwise it clears the resume flag and finishes.
     */
    private void startNextCourse() {
        if (remainingCourses <= 0) {
            ClassicGolf.savedGameFlags[0] = false;
            finishGame();
            return;
        }
        String[] played = splitString(courseList, ",");
        String name = null;
        while (name == null) {
            int pick = FixedPoint.randomUpTo(RecordStoreManager.courseCount - 1);
            name = RecordStoreManager.courseNames[pick];
            for (int i = 0; i < played.length; i++) {
                if (name.equals(played[i])) {
                    name = null;
                    break;
                }
            }
        }
        ClassicGolf.currentCourseName = name;
        ClassicGolf.currentCourseStoreName = RecordStoreManager.findStoreName(ClassicGolf.currentCourseName);
        ClassicGolf.courseAdClientId = fetchAdClientId(ClassicGolf.currentCourseStoreName);
        try {
            loadCourse(false);
        } catch (Exception e) {
        }
        RecordStoreManager.saveSettings();
        setAppState((byte) 3);
        setGameState((byte) 41);
    }

    // Front nine, back nine and overall totals for each of the four players
    private static void computeTotals() {
        // Recomputed from scratch: 4 strokes on hole 1 and 5 on hole 10 give a front nine of 4, a
        // back nine of 5 and a total of 9.
        for (int i = 0; i < 4; i++) {
            holeTotals[i][0] = 0;
            holeTotals[i][1] = 0;
            holeTotals[i][2] = 0;
            for (int k = 0; k < 9; k++) {
                holeTotals[i][0] = holeTotals[i][0] + playerStrokes[i][k];
            }
            for (int k = 9; k < 18; k++) {
                holeTotals[i][1] = holeTotals[i][1] + playerStrokes[i][k];
            }
            holeTotals[i][2] = holeTotals[i][0] + holeTotals[i][1];
        }
    }

    // Steps through a sequence of (frame, duration) pairs; -128 marks its end
    private void advanceSequence() {
        // Each call counts down the current pair and moves two bytes on when the count runs out.
        // For the row 0,3,1,3,-128,2, frame 0 shows for 3 calls, frame 1 for 3, then track 2 takes
        // over.
        golferFrame = animationTracks[trackIndex][seqOffset];
        if (golferFrame != -128) {
            seqCountdown--;
            if (seqCountdown <= 0) {
                seqOffset += 2;
                seqCountdown = animationTracks[trackIndex][seqOffset + 1];
                return;
            }
        } else {
            // At the -128 marker the row either restarts at its first pair or hands the byte after
            // the marker to setTrack, with negative values clamped to 0; trackEnded is set
            // in both cases.
            if (loopTrack) {
                seqOffset = 0;
                seqCountdown = animationTracks[trackIndex][seqOffset + 1];
                golferFrame = animationTracks[trackIndex][seqOffset];
            } else {
                setTrack(animationTracks[trackIndex][seqOffset + 1] < 0
                        ? 0
                        : animationTracks[trackIndex][seqOffset + 1], true);
            }
            trackEnded = true;
        }
    }

    // type 1 is a key press, type 2 a key release
    private void handleKeyEvent(int action, int type) {
        // Key 9 toggles pause and pause cannot start on states 16 to 18; while paused only key 8,
        // which ends the game, is acted on, and on state 18 key 9 ends the game instead, while fire
        // goes on to the next course.
        if (type == 1) {
            if (playState == 18) {
                if (action == 9) {
                    finishGame();
                    return;
                }
            }
            // key 9 toggles pause
            if (action == 9) {
                if (paused) {
                    paused = false;
                    courseRedrawNeeded = true;
                } else {
                    if (playState != 18 && playState != 17 && playState != 16) {
                        paused = true;
                    }
                }
                return;
            }
            if (action == 8 && paused) {
                finishGame();
                courseRedrawNeeded = true;
                return;
            }
            if (paused) {
                return;
            }
            switch (playState) {
                case 1:
                    // looking around the hole: keys 1-4 move the view, 7 starts aiming
                    setKeyHeld(true);
                    switch (action) {
                        case 1:
                            setViewTarget(cameraX - animStep, cameraY);
                            break;
                        case 2:
                            setViewTarget(cameraX + animStep, cameraY);
                            break;
                        case 3:
                            setViewTarget(cameraX, cameraY - animStep);
                            break;
                        case 4:
                            setViewTarget(cameraX, cameraY + animStep);
                            break;
                        case 7:
                            courseRedrawNeeded = true;
                            animStep = 3;
                            ball.variant = 1;
                            // The aim starts toward the hole; the low word of distanceAndAngle is
                            // the angle.
                            aimAngle = (int) distanceAndAngle(ball.x, ball.y, hole.x, hole.y);
                            // Track for the aim direction: aimAngle 100 gives (100 + 45) / 90 = 1,
                            // so track 2.
                            setTrack(floorMod(floorMod(aimAngle + 45, 360) / 90, 4) * 2, true);
                            setPanTarget(ball.x + (clubs[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.y + (clubs[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            setPlayState(2);
                            setKeyHeld(false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // aiming: keys 1/2 turn, keys 3/4 change the club
                    setKeyHeld(true);
                    switch (action) {
                        case 1:
                            aimAngle -= animStep;
                            // % keeps aimAngle within -359 to 359; floorMod and sinDeg handle the
                            // negative angles.
                            aimAngle = aimAngle % 360;
                            setTrack(floorMod(floorMod(aimAngle + 45, 360) / 90, 4) * 2, true);
                            setViewTarget(ball.x + (clubs[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.y + (clubs[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            break;

                        case 2:
                            aimAngle += animStep;
                            aimAngle = aimAngle % 360;
                            setTrack(floorMod(floorMod(aimAngle + 45, 360) / 90, 4) * 2, true);
                            setViewTarget(ball.x + (clubs[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.y + (clubs[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            break;

                        case 3:
                            // The club index stays within 0..9, the ten entries of clubs.
                            if (clubIndex < 9) {
                                clubIndex += 1;
                            }
                            setPanTarget(ball.x + (clubs[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.y + (clubs[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            setKeyHeld(false);
                            break;

                        case 4:
                            if (clubIndex > 0) {
                                clubIndex -= 1;
                            }
                            setPanTarget(ball.x + (clubs[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.y + (clubs[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            setKeyHeld(false);
                            break;

                        case 7:
                            // The putter (club 0) makes a rolling putt.
                            courseRedrawNeeded = true;
                            shotPower = 13;
                            animStep = 3;
                            ball.variant = 1;
                            if (clubIndex == 0) {
                                isPutt = true;
                            } else {
                                isPutt = false;
                            }
                            setPlayState(3);
                            setKeyHeld(false);
                            break;

                        case 8:
                            setPlayState(1);
                            break;

                        default:
                            break;
                    }
                    break;

                case 3:
                    if (action == 7) {
                        courseRedrawNeeded = true;
                        sideSpin = 0;
                        animStep = 3;
                        ball.variant = 1;
                        setPlayState(4);
                        setKeyHeld(false);
                    }
                    break;
                case 4:
                    if (action == 7) {
                        // The swing track is the aim track plus one and plays once, then hands
                        // over to the track named after its end marker.
                        setTrack(trackIndex + 1, false);
                        sideSpin /= 3;
                        courseRedrawNeeded = true;
                        ball.variant = 1;
                        // The wind components saved by rollWind are copied back before the
                        // stroke is chosen and launched.
                        windX = savedWindX;
                        windY = savedWindY;
                        classifyShot();
                        launchBall(false);
                        setPlayState(5);
                        setKeyHeld(false);
                        stepCounter = 0;
                    }
                    break;
                case 16:
                    // score screen
                    switch (action) {
                        case 1:
                            if (currentHoleStart > firstHole) {
                                currentHoleStart -= 1;
                            }
                            break;

                        case 2:
                            if (currentHoleStart < lastHoleStart) {
                                currentHoleStart += 1;
                            }
                            break;

                        case 3:
                            if (scrollLimit > 0) {
                                scrollLimit -= 4;
                            }
                            break;

                        case 4:
                            if (scrollLimit < 0) {
                                scrollLimit += 4;
                            }
                            break;
                        case 7:
                            // More holes remain while the next index is below holeCount; every
                            // player's shot action is set to -1 before moving on.
                            if (currentHoleIndex + 1 < holeCount) {
                                for (int q = 0; q < playerCount; q++) {
                                    shotActions[q] = -1;
                                }
                                nextHole();
                                setPlayState(17);
                                break;
                            }
                            // last hole: finish the round
                            if (courseList != null && courseList.length() > 1) {
                                courseList = courseList + ",";
                            }
                            courseList = courseList + ClassicGolf.currentCourseName;

                            updateHighScores();
                            remainingCourses -= 1;

                            setPlayState(18);
                            // tourStatus 2 records the first player's total from column 2 of holeTotals.
                            if (ClassicGolf.tourStatus == 2) {
                                recordScore("" + holeTotals[0][2]);
                            }
                            // The round is complete, so the resume flag is cleared before saving.
                            ClassicGolf.savedGameFlags[0] = false;

                            RecordStoreManager.saveGame(this, saveSlot);
                            RecordStoreManager.saveSettings();
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    switch (action) {
                        // Fire on the hole card starts play and picks a club.
                        case 7:
                            setPlayState(1);
                            selectClub();
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    // Fire on the round summary moves to the next tour course, or finishes.
                    if (action == 7) {
                        startNextCourse();
                    }
                    break;
                default:
                    break;
            }
        } else if (type == 2) {
            // Releasing a key stops any continuous scroll.
            switch (playState) {
                case 1:
                    setPan(0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    private void loadLevel(int holeIndex) throws Exception {
        // Level files are numbered from 1, so hole index 0 reads level1.MAP.
        DataLoader.data = extractPakEntryFromBytes(RecordStoreManager.readRecord(2, ClassicGolf.currentCourseStoreName), "level" + (holeIndex + 1) + ".MAP");
        DataLoader.dataLength = DataLoader.data.length;

        markerCount = 0;
        // Slots 0 and 1 are the ball and hole, which allocMarker skips because of their types 2
        // and 3.
        markers = new Padding[100];
        markers[0] = ball;
        markers[1] = hole;

        // map header: width and height in tiles, then the rows
        mapRows = DataLoader.data[1] & 0xFF;
        mapColumns = DataLoader.data[0] & 0xFF;

        tileMap = new byte[mapRows][mapColumns];
        int src = 2;

        for (int row = 0; row < mapRows; row++) {
            System.arraycopy(DataLoader.data, src, tileMap[row], 0, mapColumns);
            src += mapColumns;
        }

        // special tiles place objects and are replaced by plain ground tiles
        for (int row = 0; row < mapRows; row++) {
            for (int column = 0; column < mapColumns; column++) {
                try {
                    int tile = tileMap[row][column] & 0xFF;
                    // Tiles 168..170 place bushes of variant 0..2 and tiles 171..175 trees of
                    // variant 0..4; positions are tile index times 16, so column 3, row 2 gives
                    // (48, 32).
                    if (tile > 167 && tile < 171) {
                        addBush(column * 16, row * 16, (tile - 167) - 1);
                        tileMap[row][column] = (byte) 32;
                    } else if (tile > 167 && tile < 176) {
                        addTree(column * 16, row * 16, tile - 171);
                        tileMap[row][column] = (byte) 32;
                    } else if (tile == 167) {
                        // In gameState 46 the ball is not put on the tee; selectNextBall supplies
                        // its position, the view is centred on it, and it is stored as the active
                        // player's ball, not yet in play.
                        if (gameState == 46) {
                            selectNextBall();
                            placeBall(ball.x, ball.y, false);
                            setViewTarget(ball.x - (viewWidth >> 1), ball.y - (canvasHeight >> 1));
                            ballXs[activeBallIndex] = ball.x;
                            ballYs[activeBallIndex] = ball.y;
                            holeCompleted[activeBallIndex] = false;
                        } else {
                            // Tee: the ball is placed 9 pixels into the tile and 2 above it, and
                            // every player starts there.
                            placeBall(column * 16 + 9, (row * 16) - 2, true);
                        }
                        // Tee and start tiles become tile 96, and the hole tile becomes 33.
                        tileMap[row][column] = (byte) 96;
                    } else if (tile == 166) {
                        tileMap[row][column] = (byte) 96;
                    } else if (tile == 176) {
                        setHole(column * 16, row * 16);
                        tileMap[row][column] = (byte) 33;
                    }
                } catch (Exception e) {
                }
            }
        }

        randomScale(128);
        randomScale(128);
    }

    // installs the bundled course when the record store holds none
    private static void installDefaultCourse() {
        try {
            RecordStoreManager.loadCourseIndex();
            stepProgress();
            if (RecordStoreManager.courseCount < 1) {
                // The index is reloaded after installing so RecordStoreManager.courseCount reflects
                // the new course; any failure is swallowed here and loadCourse throws if no course
                // can then be resolved.
                byte[] pak = readResource("default-course.pak");
                stepProgress();
                RecordStoreManager.installCourse(pak);
                RecordStoreManager.loadCourseIndex();
                stepProgress();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the current course's images and per-hole tables from its record store, first
     * installing and choosing the default course when none is set. Records used: 4 tile sheet, 10
     * splash, 9 logo, 5 and 6 yardages, 7 pars, 3 terrain codes.
     */
    private void loadCourse(boolean showProgress) throws Exception {
        RecordStoreManager.loadCourseIndex();
        if (ClassicGolf.currentCourseStoreName == null) {
            if (showProgress) {
                showPrompt(0, 16, "Initializing", "Installing Course");
            }
            if (RecordStoreManager.courseCount < 1) {
                stepProgress();
                installDefaultCourse();
            }
            ClassicGolf.currentCourseName = ClassicGolf.defaultCourse;
            ClassicGolf.currentCourseStoreName = RecordStoreManager.findStoreName(ClassicGolf.currentCourseName);
            ClassicGolf.courseAdClientId = fetchAdClientId(ClassicGolf.currentCourseStoreName);
        }
        if (ClassicGolf.currentCourseStoreName != null) {
            if (showProgress) {
                showPrompt(0, 7, "Initializing", "Loading Active Course");
            }
            // course images fall back to the bundled ones
            byte[] tiles = RecordStoreManager.readRecord(4, ClassicGolf.currentCourseStoreName);
            if (tiles != null && tiles.length != 0) {
                tileSheetImage = Image.createImage(tiles, 0, tiles.length);
            } else {
                tileSheetImage = loadImageFromPak("tile-map.png");
            }
            stepProgress();
            byte[] splash = RecordStoreManager.readRecord(10, ClassicGolf.currentCourseStoreName);
            if (splash != null && splash.length != 0) {
                bgImage = Image.createImage(splash, 0, splash.length);
            } else {
                bgImage = loadImageFromPak("course-splash.png");
            }
            stepProgress();
            byte[] icon = RecordStoreManager.readRecord(9, ClassicGolf.currentCourseStoreName);
            // The logo record has no fallback, so it must exist.
            courseLogoImage = Image.createImage(icon, 0, icon.length);
            stepProgress();

            // per-hole tables are stored as comma separated numbers
            byte[] championData = RecordStoreManager.readRecord(5, ClassicGolf.currentCourseStoreName);
            // The yardage tables are parsed without trimming, so their entries must not contain
            // spaces; the par tables below are trimmed.
            String[] championLengths = splitString(new String(championData), ",");
            championYardages = new short[championLengths.length];
            for (int i = 0; i < championLengths.length; i++) {
                championYardages[i] = Short.parseShort(championLengths[i]);
            }
            stepProgress();
            byte[] regularData = RecordStoreManager.readRecord(6, ClassicGolf.currentCourseStoreName);
            String[] regularLengths = splitString(new String(regularData), ",");
            regularYardages = new short[regularLengths.length];
            for (int i = 0; i < regularLengths.length; i++) {
                regularYardages[i] = Short.parseShort(regularLengths[i]);
            }
            stepProgress();
            byte[] parData = RecordStoreManager.readRecord(7, ClassicGolf.currentCourseStoreName);
            String[] pars = splitString(new String(parData), ",");
            holePar = new byte[pars.length];
            for (int i = 0; i < pars.length; i++) {
                holePar[i] = Byte.parseByte(pars[i].trim());
            }
            stepProgress();
            byte[] terrainData = RecordStoreManager.readRecord(3, ClassicGolf.currentCourseStoreName);
            String[] terrainCodes = splitString(new String(terrainData), ",");
            terrainTypes = new byte[terrainCodes.length];
            for (int i = 0; i < terrainCodes.length; i++) {
                terrainTypes[i] = Byte.parseByte(terrainCodes[i].trim());
            }
            stepProgress();
            return;
        }
        throw new Exception("currentCourseRmsName still not assigned, major error");
    }

    /**
     * Drops the play images and per-game objects before the menus load; initGame creates them
     * again for the next game.
     */
    private void releaseImages() {
        ballImage = null;
        ballShadowImage = null;
        aimMarkerImage = null;
        angleMeterTabImage = null;
        powerMeterTabImage = null;
        flagImage = null;
        powerMeterImage = null;
        angleMeterImage = null;
        imgWindArrow = null;
        imgBushes = null;
        imgTrees = null;
        golferImage = null;
        scorecardTileImage = null;
        imgSoftKeyArrow = null;

        random = null;
        clubs = null;
        hole = null;
        ballXs = null;
        ballYs = null;
        holeCompleted = null;
        currentItem = null;
        loadedImage = null;
        currentRecord = null;
        activeOverlay = null;
    }

    /**
     * Sets up one game: view size, ball and hole, tables, tracks, wind, images and the ten clubs,
     * then the nine-hole pars and empty score tables.
     */
    private void initGame() {
        stepProgress();
        random = new Random();
        random.setSeed(System.currentTimeMillis());

        viewWidth = getWidth();
        canvasHeight = getHeight();
        centerX = viewWidth >> 1;
        centerY = canvasHeight >> 1;
        hole = new Padding();
        ball = new Padding();
        hole.type = 3;
        ball.type = 2;
        playerStrokes = new int[4][18];

        hudLabels = new String[8];

        hudValues = new int[8];
        stepProgress();
        for (int i = 0; i < 8; i++) {
            hudLabels[i] = "player " + i;
            hudValues[i] = 0;
        }
        new DataLoader();
        scrollOffset = 0;
        scrollLimit = 0;
        // loadTables must run before anything calls sinDeg or distanceAndAngle.
        loadTables();
        ballXs = new int[4];
        ballYs = new int[4];
        holeCompleted = new boolean[4];
        shotTypes = new int[4];
        shotActions = new byte[4];
        // placeBall and setHole at (0, 0) give valid objects until the first hole loads.
        placeBall(0, 0, true);
        setHole(0, 0);
        loadTrackData();
        stepProgress();

        lastState = 1;
        courseRedrawNeeded = true;

        pickWindStrengthRange();
        rollWind();
        ball.variant = 1;

        tileCountY = 0;
        // -1000 marks the aim angle as not yet set
        aimAngle = -1000;
        animStep = 6;

        stepProgress();

        try {
            // Load the sprites
            stepProgress();
            ballImage = loadImageFromPak("frisbeesmall.png");
            ballShadowImage = loadImageFromPak("frisbeeshadow.png");
            aimMarkerImage = loadImageFromPak("target.png");

            // Power bar
            stepProgress();
            angleMeterTabImage = loadImageFromPak("tabrotated.png");
            powerMeterTabImage = loadImageFromPak("Metertab.png");
            flagImage = loadImageFromPak("basket.png");

            // Angle meter and wind meter
            stepProgress();
            powerMeterImage = loadImageFromPak("powermete.png");
            angleMeterImage = loadImageFromPak("anglemeter.png");
            imgWindArrow = loadImageFromPak("windmeterarrow.png");

            stepProgress();
            imgBushes = loadImageFromPak("bushes.png");
            imgTrees = loadImageFromPak("trees_1.png");
            golferImage = loadImageFromPak("player_1.png");

            stepProgress();
            scorecardTileImage = loadImageFromPak("scorecardtiles.png");
            imgSoftKeyArrow = loadImageFromPak("softkey-arrow.png");

            // club table, values in 16.16 fixed point where scaled
            clubs = new ScoreRecord[10];
            courseRedrawNeeded = true;
            clubs[0] = new ScoreRecord();
            clubs[0].clubName = "Putter";
            clubs[0].yardage = 50;
            clubs[0].loft = 256;
            clubs[0].power = 4096;
            clubs[0].strokes = 128;
            clubs[1] = new ScoreRecord();
            clubs[1].clubName = "Sand Wedge";
            clubs[1].yardage = 75;
            clubs[1].loft = FixedPoint.multiplyFixed(512 << 16, FixedPoint.parseFixed("5.5000")) >> 16;
            clubs[1].power = FixedPoint.multiplyFixed(4096 << 16, FixedPoint.parseFixed("0.1300")) >> 16;
            clubs[1].strokes = 128;
            clubs[1].yardage = 68;
            clubs[1].roughPenalty = 0;
            clubs[2] = new ScoreRecord();
            clubs[2].clubName = "Pitching Wedge";
            clubs[2].loft = FixedPoint.multiplyFixed(512 << 16, FixedPoint.parseFixed("5.1000")) >> 16;
            clubs[2].power = FixedPoint.multiplyFixed(4096 << 16, FixedPoint.parseFixed("0.2000")) >> 16;
            clubs[2].strokes = 128;
            clubs[2].yardage = 99;
            clubs[2].roughPenalty = 0;
            clubs[3] = new ScoreRecord();
            clubs[3].clubName = "9 Iron";
            clubs[3].loft = FixedPoint.multiplyFixed(512 << 16, FixedPoint.parseFixed("4.4000")) >> 16;
            clubs[3].power = FixedPoint.multiplyFixed(4096 << 16, FixedPoint.parseFixed("0.3500")) >> 16;
            clubs[3].strokes = 128;
            clubs[3].yardage = 141;
            clubs[3].roughPenalty = 0;
            clubs[4] = new ScoreRecord();
            clubs[4].clubName = "7 Iron";
            clubs[4].loft = FixedPoint.multiplyFixed(512 << 16, FixedPoint.parseFixed("4.2000")) >> 16;
            clubs[4].power = FixedPoint.multiplyFixed(4096 << 16, FixedPoint.parseFixed("0.4000")) >> 16;
            clubs[4].strokes = 128;
            clubs[4].yardage = 164;
            clubs[4].roughPenalty = 0;
            clubs[5] = new ScoreRecord();
            clubs[5].clubName = "5 Iron";
            clubs[5].loft = FixedPoint.multiplyFixed(512 << 16, FixedPoint.parseFixed("3.7000")) >> 16;
            clubs[5].power = FixedPoint.multiplyFixed(4096 << 16, FixedPoint.parseFixed("0.4800")) >> 16;
            clubs[5].strokes = 128;
            clubs[5].yardage = 174;
            clubs[5].roughPenalty = 3;
            clubs[6] = new ScoreRecord();
            clubs[6].clubName = "3 Iron";
            clubs[6].loft = FixedPoint.multiplyFixed(512 << 16, FixedPoint.parseFixed("3.2000")) >> 16;
            clubs[6].power = FixedPoint.multiplyFixed(4096 << 16, FixedPoint.parseFixed("0.7000")) >> 16;
            clubs[6].strokes = 128;
            clubs[6].yardage = 219;
            clubs[6].roughPenalty = 5;
            clubs[7] = new ScoreRecord();
            clubs[7].clubName = "5 Wood";
            clubs[7].loft = FixedPoint.multiplyFixed(512 << 16, FixedPoint.parseFixed("3.1000")) >> 16;
            clubs[7].power = FixedPoint.multiplyFixed(4096 << 16, FixedPoint.parseFixed("0.7500")) >> 16;
            clubs[7].strokes = 128;
            clubs[7].yardage = 226;
            clubs[7].roughPenalty = 20;
            clubs[8] = new ScoreRecord();
            clubs[8].clubName = "3 Wood";
            clubs[8].loft = FixedPoint.multiplyFixed(512 << 16, FixedPoint.parseFixed("3.1000")) >> 16;
            clubs[8].power = FixedPoint.multiplyFixed(4096 << 16, FixedPoint.parseFixed("0.8500")) >> 16;
            clubs[8].strokes = 128;
            clubs[8].yardage = 256;
            clubs[8].roughPenalty = 20;
            clubs[9] = new ScoreRecord();
            clubs[9].clubName = "Driver";
            clubs[9].loft = FixedPoint.multiplyFixed(512 << 16, FixedPoint.parseFixed("2.9000")) >> 16;
            clubs[9].power = FixedPoint.multiplyFixed(4096 << 16, FixedPoint.parseFixed("1.0000")) >> 16;
            clubs[9].strokes = 128;
            clubs[9].yardage = 282;
            clubs[9].roughPenalty = 20;
            if (aimAngle == -1000) {
                aimAngle = (int) distanceAndAngle(ball.x, ball.y, hole.x, hole.y);
            }
            // every club carries half again as far
            for (int i = 0; i < clubs.length; i++) {
                int yardage = clubs[i].yardage;
                clubs[i].yardage = yardage + (FixedPoint.multiplyFixed(clubs[i].yardage << 16, FixedPoint.parseFixed("0.5000")) >> 16);
            }
            stepProgress();
        } catch (Exception e) {
        }
        // holePar must hold 18 entries.
        nineHolePars[0] = nineHolePars[1] = 0;
        for (int i = 0; i < 9; i++) {
            nineHolePars[0] += holePar[i];
        }
        for (int i = 9; i < 18; i++) {
            nineHolePars[1] += holePar[i];
        }
        playerStrokes = new int[4][18];

        holeTotals = new int[4][3];
        paused = false;
    }

    // maps an angle in degrees to one of the eight arrow frames (1..8)
    private static int windGraphicOffset(int angle) {
        // Each entry covers its angle minus 22 up to its angle plus 21, so 90 covers 68 to 111 and
        // returns frame 5. An angle outside every range returns 7.
        int[] frameAngles = {270, 315, 0, 45, 90, 135, 180, 225};
        for (int i = 0; i < frameAngles.length; ++i) {
            int lowAngle = frameAngles[i] - (360/frameAngles.length/2);
            int highAngle = frameAngles[i] + (360/frameAngles.length/2);
            if (angle >= lowAngle && angle < highAngle) {
                System.out.println("********wind grapics offset " + (i + 1));
                return i + 1;
            }
        }
        System.out.println("*********wind grapics offset -1");
        return frameAngles.length - 1;
    }

    private void rollSlope() {
        // A random direction and a strength from 0 to 10.
        int newAngle = randomBetween(0, 359);
        int[] vectors = computeVector(newAngle, randomBetween(0, 10));
        slopeX = vectors[0] >> 16;
        slopeY = vectors[1] >> 16;
        slopeFrame = windGraphicOffset(newAngle);
    }

    private void pickWindStrengthRange() {
        int tableLength = windStrengthRanges.length;
        // The index picks one of the five windStrengthRanges bands, which then bound the wind strength
        // rolled in rollWind.
        int chosenIndex = FixedPoint.randomUpTo(tableLength - 1);
        windStrengthRange = windStrengthRanges[chosenIndex];
    }

    private void rollWind() {
        windDirection = randomBetween(0, 359);
        windStrength = randomBetween(windStrengthRange[0], windStrengthRange[1]);
        setWind();
    }

    // The wind's vector and arrow frame, from its angle (windDirection) and strength (windStrength).
    private void setWind() {
        int[] vectors = computeVector(windDirection, windStrength);
        // The wind's x and y components, in whole units, are stored in savedWindX and
        // savedWindY, and state 4 copies them back into windX and windY before every shot.
        windX = savedWindX = vectors[0] >> 16;
        windY = savedWindY = vectors[1] >> 16;
        windFrame = windGraphicOffset(windDirection);
    }

    // x/y components in 16.16 fixed point, with angle 0 pointing up
    private int[] computeVector(int theta, int magnitude) {
        // Shifts the angle by -90 so that 0 points up. Theta 0 becomes 270 and theta 90 becomes 0,
        // which points right in screen coordinates.
        int transformed = (theta < 90) ? theta + 270 : theta - 90;
        int[] vector = new int[2];
        vector[0] = magnitude * cosDeg(transformed);
        vector[1] = magnitude * sinDeg(transformed);
        return vector;
    }

    private void setPlayState(int state) {

        lastState = playState = state;

        if (playState == 6) {
            if (clubIndex == 0) {
                playSound(1, false);
            } else {
                playSound(0, false);
            }
        } else if (playState == 10) {
            playSound(3, false);
        } else if (playState == 14 || playState == 15) {
            playSound(4, false);
        }

        // Entering any of these states saves progress first; state 16 loads
        // scorecardStepCounterStart into stepCounter and other states load stepCounterStart, each
        // with a time two seconds ahead, while
        // state 1 sets the time to -1.
        if (playState == 6
                || playState == 10
                || playState == 11
                || playState == 12
                || playState == 13
                || playState == 14
                || playState == 15
                || playState == 1
                || playState == 16
        ) {
            RecordStoreManager.saveGame(this, saveSlot);
            if (playState == 16) {
                stepCounter = scorecardStepCounterStart;
                playStateDeadline = System.currentTimeMillis() + 2000L;
            } else if (playState != 1) {
                stepCounter = stepCounterStart;
                playStateDeadline = System.currentTimeMillis() + 2000L;
            } else {
                playStateDeadline = -1L;
            }
        }

        // Every state change chooses the ad overlay again for the new state.
        selectAdOverlay();
    }

    private boolean selectNextBall() {
        // Stores the active ball, then hands play to the unholed ball farthest from the hole, with
        // ties keeping the lower index. Returns whether any ball is still unholed; with one player
        // it only stores the ball and returns false.
        boolean anyBallLeft = false;
        ballXs[activeBallIndex] = ball.x;
        ballYs[activeBallIndex] = ball.y;
        if(playerCount > 1) {
            int best = 0;
            long farthestDistance = distanceAndAngle(ballXs[0], ballYs[0], hole.x, hole.y) >> 32;
            if(!holeCompleted[0])
                anyBallLeft = true;
            for(int i = 1; i < playerCount; i++) {
                if(holeCompleted[i])
                    continue;
                anyBallLeft = true;
                long distance = distanceAndAngle(ballXs[i], ballYs[i], hole.x, hole.y) >> 32;
                if(farthestDistance < distance) {
                    best = i;
                    farthestDistance = distance;
                }
            }

            activeBallIndex = best;
            ball.x = ballXs[activeBallIndex];
            ball.y = ballYs[activeBallIndex];
        }
        return anyBallLeft;
    }

    private void refreshHoleState() {
        try {
            loadLevel(currentHoleIndex);
        }
        catch(Exception exception) {
            // load errors are ignored
        }
    }

    private void nextHole() {
        activeBallIndex = 0;
        currentHoleIndex++;
        // Load errors are swallowed, so the game save still runs.
        refreshHoleState();
        RecordStoreManager.saveGame(this, saveSlot);
    }

    /**
     * mapColumns is the map width and mapRows the map height in 16-pixel tiles. A negative target
     * becomes 0 and a target past the far edge becomes that edge. Current and target are both set,
     * so the view jumps instead of easing.
     */
    private void setViewTarget(int x, int y)
    {
        // A 40-column map is 640 pixels wide, so on a 240-pixel view maxX is 400: x 450 becomes
        // 400 and x -5 becomes 0.
        int maxX = mapColumns * 16 - viewWidth;
        int maxY = mapRows * 16 - canvasHeight;
        cameraX = x >= 0 ? maxX >= x ? x : maxX : 0;
        cameraY = y >= 0 ? maxY >= y ? y : maxY : 0;
        cameraTargetX = cameraX;
        cameraTargetY = cameraY;
    }

    private void setPanTarget(int x, int y)
    {
        // Like setViewTarget but sets only the target, so updateView eases toward it.
        int maxX = mapColumns * 16 - viewWidth;
        int maxY = mapRows * 16 - canvasHeight;
        cameraTargetX = x >= 0 ? maxX >= x ? x : maxX : 0;
        cameraTargetY = y >= 0 ? maxY >= y ? y : maxY : 0;
    }

    private void updateView()
    {
        // Moves a quarter of the way each tick: from 0 toward 100 the camera goes to 25, then 43,
        // then 57.
        if(cameraTargetX != cameraX)
            cameraX = (3 * cameraX + cameraTargetX) >> 2;
        if(cameraTargetY != cameraY)
            cameraY = (3 * cameraY + cameraTargetY) >> 2;
        if(panX > 0)
            setViewTarget(cameraX + animStep, cameraY);
        if(panX < 0)
            setViewTarget(cameraX - animStep, cameraY);
        if(panY > 0)
            setViewTarget(cameraX, cameraY + animStep);
        if(panY < 0)
            setViewTarget(cameraX, cameraY - animStep);
    }

    private static void setPan(int directionX, int directionY)
    {
        panX = directionX;
        panY = directionY;
    }

    private static int floorMod(int value, int divisor)
    {
        // Negative values give divisor - (-value % divisor) - 1, so -10 with 360 gives 349; other
        // values give the plain remainder.
        if(value < 0)
            return (divisor - -value % divisor) - 1;
        else
            return value % divisor;
    }

    private void checkHoleProximity()
    {
        // The squared distance below 0x900 (2304) means the ball is within 48 pixels of the hole.
        int dx = hole.x - ball.x;
        int dy = hole.y - ball.y;
        // Check if ball is very close to hole (nearly holed out)
        if((int)((long)dx * dx + (long)dy * dy) < 0x900) {
            // Only a ball in flight enters the close-up.
            if(lastState == 6) {
                long toHole = distanceAndAngle(ball.x, ball.y, hole.x, hole.y);
                approachAngle = (int)(90 + toHole);
                ballOffsetAlong = 0;
                ballOffsetAcross = (int)(toHole >> 32);
                setPlayState(7);
                courseRedrawNeeded = true;
                approachCos = cosDeg(approachAngle);
                approachSin = sinDeg(approachAngle);
                dx = ball.x - hole.x;
                dy = ball.y - hole.y;
                // The offsets are the ball-to-hole vector rotated into the approach frame.
                ballOffsetAlong = (int)((long)dx * approachCos + (long)dy * approachSin) >> 16;
                ballOffsetAcross = (int)((long)dy * approachCos - (long)dx * approachSin) >> 16;
            }
        } else if(lastState == 7) {
            // Leaving the 48-pixel circle from the close-up returns to normal flight.
            setPlayState(6);
            courseRedrawNeeded = true;
        }
    }

    private static void setTrack(int track, boolean loop) {
        // The sequence restarts only when the track changes or trackEnded forces it. Each row
        // holds pairs of frame and count.
        if(trackIndex != track || trackEnded) {
            trackEnded = false;
            trackIndex = track;
            seqOffset = 0;
            seqCountdown = animationTracks[trackIndex][seqOffset + 1];
            golferFrame = animationTracks[trackIndex][seqOffset];
        }
        loopTrack = loop;
    }

    private void handleTerrain() {
        int terrain;
        int tileX = ball.x / 16;
        int tileY = ball.y / 16;
        if(tileX < 0 || tileY < 0 || tileX >= mapColumns || tileY >= mapRows)
            terrain = 4;
        else {
            // A ball at (37, 42) is on tile (2, 2) with offsets 5 and 10, so it is in quadrant 1,
            // bits 2 to 3.
            int offsetY = ball.y % 16;
            int offsetX = ball.x % 16;
            int quadrant = 0;
            if(offsetY > 8)
                quadrant = 1;
            if(offsetX > 8)
                quadrant |= 2;
            // terrainTypes holds four 2-bit terrain codes per tile id, one per quadrant. Example:
            // quadrant 3 reads bits 6..7.
            terrain = (terrainTypes[tileMap[tileY][tileX] & 0xff] >> quadrant * 2) & 3;
        }
        // Shifts codes 0..4 into play states 11..15.
        terrain += 11;
        switch(terrain) {
        case 11: 
            shotPower = shotPower / 4;
            launchBall(true);
            if(velocityHeight > 3L) {
                ballHeight = 1;
                ballFixedHeight = ballHeight << 16;
                return;
            }
            setPlayState(terrain);
            courseRedrawNeeded = true;
            ballXs[activeBallIndex] = ball.x;
            ballYs[activeBallIndex] = ball.y;
            shotTypes[activeBallIndex] = 11;
            lastShotType = 11;
            return;

        case 12: 
            shotPower = shotPower / 3;
            launchBall(true);
            if(velocityHeight > 3L) {
                ballHeight = 1;
                ballFixedHeight = ballHeight << 16;
                return;
            }
            lastState = terrain;
            setPlayState(terrain);
            courseRedrawNeeded = true;
            ballXs[activeBallIndex] = ball.x;
            ballYs[activeBallIndex] = ball.y;
            shotTypes[activeBallIndex] = 12;
            lastShotType = 12;
            return;

        default:
            setPlayState(terrain);
            courseRedrawNeeded = true;
            ballXs[activeBallIndex] = ball.x;
            ballYs[activeBallIndex] = ball.y;
            break;
        }
    }

    private void checkHazards()
    {
        for(int i = 0; i < markerCount; i++)
        {
            switch(markers[i].type)
            {
            case 3:
                if(absInt(ball.x - markers[i].x) < 4 && absInt(ball.y - markers[i].y) < 4 && (isPutt || ballHeight <= 2) && clubIndex == 0)
                {
                    if(!ballHidden)
                    {
                        // On first contact the ball is hidden and snapped onto the hole, with a
                        // countdown of 20 calls held in holeOutCountdown.
                        ballHidden = true;
                        holeOutCountdown = 20;
                        ballXs[activeBallIndex] = hole.x;
                        ballYs[activeBallIndex] = hole.y;
                        ball.x = hole.x;
                        ball.y = hole.y;
                        ballFixedX = ball.x << 16;
                        ballFixedY = ball.y << 16;
                        velocityX = 0L;
                        velocityY = 0L;
                    } else
                    if(ballHidden && holeOutCountdown < 0)
                    {
                        courseRedrawNeeded = true;
                        stepCounter = 50;
                        ballXs[activeBallIndex] = hole.x;
                        ballYs[activeBallIndex] = hole.y;
                        ball.x = hole.x;
                        ball.y = hole.y;
                        ballFixedX = ball.x << 16;
                        ballFixedY = ball.y << 16;
                        holeCompleted[activeBallIndex] = true;
                        setPlayState(10);
                        ballHidden = false;
                    }
                    holeOutCountdown--;
                }
                break;

            case 5:
                if(absInt(ball.x - markers[i].x) < 3 && absInt(ball.y - markers[i].y) < 3 && ballHeight < 64)
                {
                    velocityX = -velocityX / 5L;
                    velocityY = -velocityY / 5L;
                    setPlayState(8);
                    courseRedrawNeeded = true;
                    stepCounter = 10;
                }
                break;

            case 6:
                if(absInt(ball.x - markers[i].x) < 12 && absInt(ball.y - markers[i].y) < 12 && ballHeight < 24)
                {
                    velocityX = -velocityX / 5L;
                    velocityY = -velocityY / 5L;
                    setPlayState(9);
                    courseRedrawNeeded = true;
                    stepCounter = 10;
                }
                break;
            }
        }

    }

    private Padding allocMarker() {
        // Slots whose type is 2 or 3 are skipped so they are never overwritten. Any other existing
        // slot is reused. markers must have room for index 99.
        if(markerCount < 100) {
            do {
                if(markers[markerCount] == null || markers[markerCount].type != 2 && markers[markerCount].type != 3)
                    break;
                markerCount++;
            } while(markerCount < 99);
        }
        if(markers[markerCount] == null)
            markers[markerCount] = new Padding();
        Padding marker = markers[markerCount];
        markerCount++;
        return marker;
    }

    private void addBush(int x, int y, int variant) {
        Padding marker = allocMarker();
        marker.x = x;
        marker.y = y;
        marker.type = 6;
        marker.variant = variant;
    }

    private void addTree(int x, int y, int variant) {
        Padding marker = allocMarker();
        marker.x = x;
        marker.y = y;
        marker.type = 5;
        marker.variant = variant;
    }

    private void setHole(int x, int y) {
        hole.x = x;
        hole.y = y;
        hole.type = 3;
        hole.variant = 1;
    }

    private void placeBall(int x, int y, boolean resetAllBalls) {
        // A true resetAllBalls resets every stored ball to this spot and marks none in play.
        if(resetAllBalls) {
            for(int k = 0; k < playerCount; k++) {
                ballXs[k] = x;
                ballYs[k] = y;
                holeCompleted[k] = false;
            }
        }
        ball.x = x;
        ball.y = y;
        ball.type = 2;
        ball.variant = 1;
        ballHeight = 0;
        setViewTarget(x - (viewWidth >> 1), y - (canvasHeight >> 1));
    }

    /**
     * A true bounce relaunches after a bounce, taking both speed and lift from shotPower and adding
     * no new spin, wind or gravity. A false bounce plays a fresh stroke.
     */
    private void launchBall(boolean bounce) {
        ballHidden = false;
        if(!bounce) {
            launchX = ball.x;
            launchY = ball.y;
            int speedScale = 80;
            int liftScale = shotPower;
            if(shotTypes[activeBallIndex] == 11)
                speedScale = 70 - clubs[clubIndex].roughPenalty;
            else
            if(shotTypes[activeBallIndex] == 13)
                liftScale -= 40;
            else
            if(clubIndex == 0)
            {
                if(distanceAndAngle(0, 0, slopeX, slopeY) <= 9L)
                    speedScale = 70;
                else
                    speedScale = 120;
            }
            long speed = clubs[clubIndex].power * speedScale;
            velocityX = speed * cosDeg(aimAngle) >> 16;
            velocityY = speed * sinDeg(aimAngle) >> 16;
            velocityHeight = clubs[clubIndex].loft * liftScale;
        } else {
            long speed = clubs[clubIndex].power * shotPower;
            velocityX = speed * cosDeg(aimAngle) >> 16;
            velocityY = speed * sinDeg(aimAngle) >> 16;
            velocityHeight = clubs[clubIndex].loft * shotPower;
        }
        ballFixedX = ball.x << 16;
        ballFixedY = ball.y << 16;
        ballFixedHeight = ballHeight << 16;
        if(!bounce) {
            long spin = clubs[clubIndex].yardage * absInt(sideSpin);
            // Side spin acts at right angles to the aim: +90 degrees for positive sideSpin,
            // otherwise -90.
            accX = spin * cosDeg(sideSpin <= 0 ? aimAngle - 90 : aimAngle + 90) >> 16;
            accY = spin * sinDeg(sideSpin <= 0 ? aimAngle - 90 : aimAngle + 90) >> 16;
            if(clubIndex == 0) {
                long slope = distanceAndAngle(0, 0, slopeX, slopeY);
                int slopeAngle = (int)slope;
                int slopeLength = (int)(slope >> 32);
                int drift;
                if(slope <= 8L)
                    drift = slopeLength / 7;
                else
                    drift = slopeLength / 2;
                int driftSpeed = clubs[clubIndex].yardage * absInt(drift);
                driftX = driftSpeed * cosDeg(slopeAngle) >> 16;
                driftY = driftSpeed * sinDeg(slopeAngle) >> 16;
            } else {
                long wind = distanceAndAngle(0, 0, (int)windX, (int)windY);
                int windAngle = (int)wind;
                int windLength = (int)(wind >> 32);
                int drift;
                if(clubIndex > 0 && clubIndex <= 3)
                    drift = windLength / 8;
                else
                    drift = windLength / 2;
                int driftSpeed = FixedPoint.multiplyFixed(clubs[clubIndex].yardage * absInt(drift) << 16, FixedPoint.parseFixed("0.7000")) >> 16;
                driftX = driftSpeed * cosDeg(windAngle) >> 16;
                driftY = driftSpeed * sinDeg(windAngle) >> 16;
            }
            accX += driftX;
            accY += driftY;
            accH = -3200L;
        }
    }

    private void moveBall() {
        animStep = 1;
        ballFixedX += velocityX;
        ballFixedY += velocityY;
        ballFixedHeight += velocityHeight;
        ball.x = (int)(ballFixedX >> 16);
        ball.y = (int)(ballFixedY >> 16);
        ballHeight = (int)(ballFixedHeight >> 16);
        shadowX = ball.x + ballHeight / 2;
        shadowY = ball.y + ballHeight / 2;
        if(clubIndex == 0) {
            velocityHeight += accH / 3L;
        } else {
            velocityX += accX;
            velocityY += accY;
            velocityHeight += accH;
        }
        if(lastState == 7) {
            int dx = ball.x - hole.x;
            int dy = ball.y - hole.y;
            ballOffsetAlong = (int)((long)dx * approachCos + (long)dy * approachSin) >> 16;
            ballOffsetAcross = (int)((long)dy * approachCos - (long)dx * approachSin) >> 16;
        }
        if(isPutt) {
            setViewTarget(ball.x - (viewWidth >> 1), ball.y - (canvasHeight >> 1));
        } else {
            setViewTarget(ball.x - (viewWidth >> 1), ball.y - ballHeight - (canvasHeight >> 1));
        }
    }

    private static void drawText(Graphics g, String text, int x, int y) {
        textRenderers[1].drawText(text, x, y, Graphics.TOP | Graphics.LEFT, g, textRenderers[1].color, textRenderers[1].shadowColor);
    }

    private static void drawTextAnchored(Graphics g, String text, int x, int y, int anchor) {
        textRenderers[1].drawText(text, x, y, anchor, g, textRenderers[1].color, textRenderers[1].shadowColor);
    }

    private static void drawTextFont(Graphics g, String text, int x, int y, int anchor, int fontIndex) {
        textRenderers[fontIndex].drawText(text, x, y, anchor, g, textRenderers[fontIndex].color, textRenderers[fontIndex].shadowColor);
    }

    // high 32 bits: distance, low bits: angle
    private long distanceAndAngle(int fromX, int fromY, int toX, int toY)
    {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int length = sqrt((long)dx * dx + (long)dy * dy);
        int angle = 0;
        if(length == 0)
            angle = 0;
        else
        if(dy < 0)
            angle = -(acosTable[512 + ((dx << 9) / length)] & 0xff);
        else
            angle = acosTable[512 + ((dx << 9) / length)] & 0xff;
        return ((long)length << 32) + angle;
    }

    private static int absInt(int i)
    {
        return i >= 0 ? i : -i;
    }

    // integer square root, one bit per step
    private static int sqrt(long value)
    {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do
        {
            long currentShift = shift;
            shift = currentShift - 1L;
            long step;
            // (2*root + bit) << shift equals (root+bit)^2 - root^2, so the bit is kept only if the
            // square still fits in what is left of value.
            if(value >= (step = (root << 1) + bit << (int)currentShift))
            {
                root += bit;
                value -= step;
            }
        } while((bit >>= 1) > 0L);

        return (int)root;
    }

    private int sinDeg(int degrees)
    {
        int sign = 1;
        degrees %= 360;
        if(degrees < 0)
        {
            sign = -1;
            degrees = -degrees;
        }
        if(degrees > 180)
        {
            sign = -sign;
            degrees = 360 - degrees;
        }
        if(degrees > 90)
            degrees = 180 - degrees;
        return sign * sineTable[degrees];
    }

    private int cosDeg(int degrees)
    {
        return sinDeg(90 + degrees);
    }

    private static final int randomScale(int value)
    {
        // Scales value by a random fraction of 0/256 to 255/256. Example: 100 with 128 gives 50.
        return value * (random.nextInt() & 0xff) >> 8;
    }

    private static final int randomBetween(int min, int max)
    {
        int value;
        while((value = FixedPoint.randomUpTo(max)) < min);
        return value;
    }

    private void loadTables()
    {
        DataLoader.setVariant(0);
        DataLoader.loadResource(0);
        sineTable = new int[DataLoader.dataLength / 4 + 1];
        for(int i = 0; i + 3 < DataLoader.dataLength; i += 4)
            sineTable[i / 4] = (DataLoader.data[i + 3] & 0xff) << 24 | (DataLoader.data[i + 2] & 0xff) << 16 | (DataLoader.data[i + 1] & 0xff) << 8 | DataLoader.data[i] & 0xff;

        DataLoader.release();
        DataLoader.loadResource(1);
        acosTable = DataLoader.data;
        DataLoader.release();
    }

    private static void loadTrackData()
    {
        DataLoader.setVariant(0);
        DataLoader.loadResource(6);
        int atMarker = 0;
        int rowLength = 0;
        int rows = 0;
        int maxLength = 0;
        for(int pos = 0; atMarker == 0 || DataLoader.data[pos] != -128; pos += 2)
            if(DataLoader.data[pos] == -128)
            {
                atMarker = 1;
                rows++;
                if(maxLength < rowLength)
                    maxLength = rowLength;
                rowLength = 0;
            } else
            {
                atMarker = 0;
                rowLength += 2;
            }

        animationTracks = new byte[rows][maxLength + 2];
        int row = 0;
        int column = 0;
        for(int pos = 0; atMarker == 0 || DataLoader.data[pos] != -128; pos += 2)
            if(DataLoader.data[pos] == -128)
            {
                atMarker = 1;
                row++;
                column = 0;
            } else
            if(atMarker != 0)
            {
                atMarker = 0;
                int offset = 0;
                byte second = 0;
                int tail;
                while(true)
                {
                    byte first = DataLoader.data[pos + offset];
                    animationTracks[row][column] = first;
                    if(second == -128)
                    {
                        tail = 1;
                        break;
                    }
                    column++;
                    second = DataLoader.data[pos + offset + 1];
                    animationTracks[row][column] = second;
                    offset++;
                    if(first == -128)
                    {
                        tail = 2;
                        break;
                    }
                }
                column++;
                byte last = DataLoader.data[pos + offset + tail];
                animationTracks[row][column] = last;
            }
    }}

