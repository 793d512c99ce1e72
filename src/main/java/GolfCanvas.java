import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class GolfCanvas extends GameCanvas implements Runnable,
	CommandListener {

    public static ClassicGolf midlet = null;
    public static GolfCanvas instance = null;
    public static long frameStartMillis = -1L;
    public static boolean busy = false;
    /**
     * At 20 ms per frame, run() draws at most 50 frames per second.
     */
    public static long frameIntervalMillis = 20L;
    public static int frameCount = 0;
    public static GameImage currentItem = null;
    public static GameImage ballSprite = null;
    public static GameImage ballSprite2 = null;
    public static Image backBuffer = null;
    public static Graphics graphics = null;
    public static int pressedKeyCode = -1;
    public static int releasedKeyCode = -1;
    public static int clipX = -1;
    public static int clipY = -1;
    public static int clipW = -1;
    public static int clipH = -1;
    public static Vector eventQueue = new Vector();
    public static Vector renderQueue = new Vector();
    public static GameImage[] gameImages = null;
    public static GameImage[] menuImages = null;
    public static boolean inputEnabled = true;
    public static TextRenderer[] textRenderers = null;
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Object[] resourceTable;
    public static int selectedIndex;
    public static boolean mapLoaded;
    public static byte ballState;
    public static short courseWidth;
    public static short cursorX3;
    public static short cursorY3;
    public static short cursorWidth;
    public static short currentCourseIndex;
    public static short bottomY;
    public static byte nextState;
    public static int frame;
    public static String[] labels;
    public static GameImage activeItem;
    public static byte lastParsedValue;
    public static int centerX2;
    public static int menuY2;
    public static int tick;
    public static int baseY;
    public static int bufferCount;
    public static boolean redrawNeeded;
    public static int cursor;
    public static int lineStart;
    public static int keyHeldCount;
    public static int lineCount;
    public static int contentWidth;
    public static int contentHeight;
    public static int marginX;
    public static int marginY;
    public static int lineHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX3;
    public static int animFrame;
    public static Exception error;
    public static String errorMessage;
    public static int appState;
    public static int cameraOffsetY;
    public static Font font;
    public static int delay;
    public static boolean firstPaint;
    public static byte appState2;
    public static byte drawMode;
    public static byte delayedAction;
    public static long actionDeadline;
    public static boolean hasUnsavedChanges;
    public static boolean quitRequested;
    public static int pageIndex;
    public static final int columnCount;
    public static int courseIndex;
    public static String selectedCourse;
    public static TextField inputField;
    public static int titleY;
    public static int infoY;
    public static int menuY;
    public static int cursorBaseY;
    public static int buttonY;
    public static int buttonBottomY;
    public static AdResource currentRecord;
    public static GameImage activeOverlay;
    public static String playerName;
    public static String courseName;
    public static int[] holeScores;
    public static int menuBottom;
    public static ScoreService downloadTask;
    public static boolean settingsChanged;
    public static byte musicTrack;
    public static byte[] resourceData;
    public static int lastIndex;
    public static String[] courseNames;
    public static int bytesRead;
    public static int adClientId;
    public static String helpText;
    public static String infoText;
    public static boolean ballMoving;
    public static int screenMode;
    private static Random random;
    public static long lastSaveTime;
    public static boolean paused;
    public int cursorX;
    public int cursorY;
    public byte[][] tileMap;
    public byte[] terrainTypes;
    public Padding[] balls;
    public int ballCount;
    public Padding hole;
    public ScoreRecord[] ballTypes;
    public int[] shotTypes = null;
    public int currentPlayer = -1;
    public static byte[] playerDone;
    public int aimEndX;
    public int aimEndY = 0;
    public Padding ball;
    public static int[] ballXs;
    public static int[] ballYs;
    public static boolean[] holeCompleted;
    public short[] holeX;
    public short[] holeY2;
    public byte[] holePar;
    public short[] frontNineScore = new short[2];
    public byte[] quarterSine;
    public int[] sineTable;
    public static int stepCounter;
    public static int mapViewWidth;
    public static int mapViewHeight;
    public int golferX;
    public int golferY;
    public static Image aimMarkerImage;
    public static Image imgTrees;
    public static Image imgBushes;
    public static Image ballImage;
    public static Image golferImage;
    public static Image flagImage;
    public static Image titleImage;
    public static Image logoImage;
    public static Image menuImage;
    public static Image powerImage;
    public static Image aimTargetImage;
    public static Image cursorImage;
    public static Image imgWindArrow;
    public static Image bgImage;
    public static Image arrowIcon;
    public static Image grassTileImage;
    public static Image imgSoftKeyArrow;
    public static Image arrowIconFlipped;
    public static Image bottomImage;
    public static Image[] tileCache;
    public static boolean tileCacheBuilt;
    public static int canvasHeight;
    public static int viewWidth;
    public static int centerX;
    public static int centerY;
    public static int cursorX2;
    public static int cursorY2;
    public static int holeX2;
    public static int holeY;
    public static int hitCount;
    public static int clubSwingIndex;
    public static int panY;
    private static String[] hudLabels;
    private static int[] hudValues;
    public static int[][] holeScores2;
    public static int[][] holeTotals;
    public static int courseCount;
    public static int[] highScores;
    public static String[] clubNames;
    public static String[] highScoreDates;
    public static int remainingCourses;
    public static String courseList;
    private static int scrollOffset;
    private static int scrollLimit;
    public static String[] cellTexts;
    private static int inIndex;
    private static int firstHole;
    private static int lastHoleIndex;
    private static int currentHoleStart;
    public static int activeBallIndex;
    public static int tileCountY;
    public static int ballCount2;
    public static int currentHoleIndex;
    public static int lastState;
    public static boolean menuOpen;
    public static boolean ballMoving2;
    public static int animStep;
    private static int aimAngle;
    private static int aimTimer;
    private static int swingPower;
    private static int swingDirection;
    private static int swingTimer;
    /**
     * Five consecutive 5-wide bands covering 0 to 25. Each band ends where the next one starts.
     */
    public final int[][] angleRanges = {
	    { 0, 5 },
	    { 5, 10 },
	    { 10, 15 },
	    { 15, 20 },
	    { 20, 25 } };
    public static int[] activeAngleRange;
    public static int ballPixelX;
    public static int ballPixelY;
    public static long lastRenderMillis;
    public static long lastInputMillis;
    public static int windFrame;
    public static int slopeStrength;
    public static int slopeX;
    public static int slopeY;
    private static int ballHeight;
    private static int shadowX;
    private static int shadowY;
    private static int aimX;
    private static int aimY;
    private static int lastAimX;
    private static int ballDirection;
    private static int ballVelocityX;
    private static int ballVelocityY;
    private static int aimAngle2;
    private static long lastUpdateMillis;
    private static long lastPhysicsMillis;
    private static long lastHudMillis;
    private static long lastDrawMillis;
    private static long accumulatedTime;
    private static long pausedMillis;
    private static long accX;
    private static long accY;
    private static long accH;
    private static long aimX2;
    private static long aimY2;
    private static int clubIndex;
    private static boolean aimingFromBall;
    private static int lastClubIndex;
    private static int seqOffset;
    private static int seqCountdown;
    private static byte[][] courseTerrain;
    private static int clubFrame;
    private static boolean ballOnGreen;
    private static boolean hasWindUpdated;
    public static boolean isPaused;
    public static int holeStrokes;
    public static byte lastSoftKey;
    public static int pendingShotIndex;
    public static int maxAimDistance;
    public static boolean ballHidden;
    public static int lastHoleScore;

    static {
	Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	resourceTable = null;
	selectedIndex = -1;
	mapLoaded = false;
	ballState = 1;
	courseWidth = 0;
	cursorX3 = -1;
	cursorY3 = -1;
	cursorWidth = 70;
	currentCourseIndex = 3;
	bottomY = 0;
	nextState = -1;
	frame = 0;
	labels = null;
	activeItem = null;
	lastParsedValue = -1;
	centerX2 = 0;
	menuY2 = 0;
	tick = 0;
	baseY = 0;
	bufferCount = 0;
	redrawNeeded = true;
	cursor = 1;
	lineStart = 0;
	keyHeldCount = 0;
	lineCount = 0;
	contentWidth = -1;
	contentHeight = -1;
	marginX = -1;
	marginY = -1;
	lineHeight = -1;
	screenWidth = 0;
	screenHeight = 0;
	centerX3 = 0;
	animFrame = 0;
	error = null;
	errorMessage = null;
	appState = 0;
	cameraOffsetY = 0;
	font = null;
	// run() resets delay to this same value after a failed frame.
	delay = -999;
	firstPaint = true;
	appState2 = -1;
	drawMode = -1;
	delayedAction = -1;
	actionDeadline = -1L;
	hasUnsavedChanges = false;
	quitRequested = false;
	pageIndex = 0;
	// This evaluates to 6.
	columnCount = "Player".length();
	courseIndex = 0;
	selectedCourse = null;
	inputField = null;
	titleY = -1;
	infoY = -1;
	menuY = -1;
	cursorBaseY = -1;
	buttonY = -1;
	buttonBottomY = -1;
	currentRecord = null;
	activeOverlay = null;
	playerName = "";
	courseName = "";
	holeScores = null;
	menuBottom = -1;
	downloadTask = null;
	settingsChanged = false;
	musicTrack = -1;
	resourceData = null;
	lastIndex = -1;
	courseNames = null;
	bytesRead = 0;
	adClientId = -1;
	helpText = null;
	infoText = null;
	ballMoving = false;
	screenMode = -1;
	random = null;
	lastSaveTime = -1L;
	paused = false;
	playerDone = null;
	stepCounter = 0;
	mapViewWidth = 160;
	mapViewHeight = 160;
	imgSoftKeyArrow = null;
	arrowIconFlipped = null;
	bottomImage = null;
	tileCache = null;
	tileCacheBuilt = false;
	clubSwingIndex = 0;
	panY = 0;
	courseCount = 18;
	highScores = null;
	clubNames = null;
	highScoreDates = null;
	courseList = null;
	inIndex = 3;
	firstHole = 0;
	// With inIndex 3, this evaluates to 15.
	lastHoleIndex = 18 - inIndex;
	currentHoleStart = firstHole;
	activeAngleRange = null;
	ballPixelX = 0;
	ballPixelY = 0;
	lastRenderMillis = 0L;
	lastInputMillis = 0L;
	windFrame = 0;
	slopeStrength = 0;
	slopeX = 0;
	slopeY = 0;
	isPaused = false;
	holeStrokes = 0;
	lastSoftKey = -1;
	pendingShotIndex = -1;
	maxAimDistance = 20;
	ballHidden = false;
	lastHoleScore = -1;
    }

    /**
     * Passing false keeps key events delivered to the canvas. Full-screen mode removes the title
     * and command area.
     */
    public GolfCanvas() {
	super(false);
	setFullScreenMode(true);
	instance = this;
    }

    /**
     * Repeats until busy is cleared. Each pass updates, draws to the off-screen buffer, then
     * flushes it to the display.
     */
    public final void run() {
	busy = true;
	while (busy) {
	    try {
		// While adsLoaded is set, no game frames run. The loop only rechecks once per second.
		if (ClassicGolf.adsLoaded) {
		    Thread.sleep(1000L);
		    continue;
		}
		frameStartMillis = System.currentTimeMillis();
		tickGame();
		paint(getGraphics());
		flushGraphics();
		// wait out the rest of the frame interval
		while (System.currentTimeMillis() - frameStartMillis < frameIntervalMillis) {
		    Thread.yield();
		}
	    } catch (Exception ex) {
		reportError(ex, "Error in main-thread.", appState2, drawMode);
		delay = -999;
	    }
	}
    }

    /**
     * Clears to black except in screenMode 3 and 4, which draw over the previous contents.
     * appState2 values outside -2..3 leave only that clear.
     */
    public final void paint(Graphics graphics) {
	// This assigns the static field, so every static draw helper uses the graphics of the latest
	// paint.
	this.graphics = graphics;
	if (screenMode != 3 && screenMode != 4) {
	    this.graphics.setColor(0);
	    this.graphics.fillRect(0, 0, getWidth(), getHeight());
	}

	clipX = this.graphics.getClipX();
	clipY = this.graphics.getClipY();
	clipW = this.graphics.getClipWidth();
	clipH = this.graphics.getClipHeight();

	switch (appState2) {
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

    private static void drawHeader() {
	for (int rowIndex = 0; rowIndex < 16; rowIndex++) {
	    int y = rowIndex * 16;
	    for (int colIndex = 0; colIndex < 16; colIndex++) {
		int x = colIndex * 16;
		graphics.setClip(0, 0, viewWidth - 0, canvasHeight - 0);
		graphics.clipRect(y, x, y + 16, x + 16);
		graphics.drawImage(grassTileImage, y - 16, x - 32, Graphics.LEFT | Graphics.TOP);
	    }
	}
	graphics.setColor(0, 0, 255);
	graphics.setClip(0, 0, viewWidth - 0, 24);
	graphics.fillRect(0, 0, viewWidth - 0, 24);
	// currentRecord must be non-null whenever activeOverlay is set, or this check throws.
	if (activeOverlay != null && currentRecord.adSpaceId != 4) {
	    graphics.setClip(0, 0, screenWidth, screenHeight);
	    graphics.drawImage(activeOverlay.image, centerX3, screenHeight - 10,
		    Graphics.BOTTOM | Graphics.HCENTER);
	}
    }

    /**
     * The 18x32 flag is clipped so its left edge is 3 pixels left of the hole and its bottom is 1
     * pixel below it. A negative ballDirection raises it 4 pixels, and the translate is restored
     * before returning.
     */
    private static void drawFlagMarker() {
	int flagX = 0 + centerX;
	int flagY = 0 + centerY;
	int sign;
	if ((sign = ballDirection) < 0) {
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

    private void drawCourseView() {
	// the grass background is rendered once into a screen-sized cache
	if (!tileCacheBuilt) {
	    tileCacheBuilt = true;
	    tileCache = new Image[1];
	    tileCache[0] = Image.createImage(screenWidth, screenHeight);
	    Graphics cg = tileCache[0].getGraphics();
	    int z_row = viewWidth / 16 + 1;
	    int z_col = canvasHeight / 16 + 1;
	    for (int tileY = 0; tileY < z_col; tileY++) {
		for (int tileX = 0; tileX < z_row; tileX++) {
		    cg.translate(tileX * 16, tileY * 16);
		    cg.setClip(0, 0, 16, 16);
		    // Drawing at y = -32 under a 16x16 clip shows the sheet cell at x 0, y 32.
		    cg.drawImage(grassTileImage, 0, 0 - 32, Graphics.LEFT | Graphics.TOP);
		    cg.translate(-tileX * 16, -tileY * 16);
		}
	    }
	}

	int startX = cursorX2 / 16;
	int startY = cursorY2 / 16;
	// The sub-tile remainder shifts the whole grid left and up. For example, cursorX2 = 37 gives
	// startX = 2 and offsetX = -5, so the first column is drawn at x = -5.
	int offsetX = -cursorX2 % 16;
	int offsetY = -cursorY2 % 16;
	int z_row = viewWidth / 16 + 1;
	int endY = startY + (canvasHeight / 16 + 1);
	int endX = startX + z_row;
	// Rows are capped at this.cursorX and columns at this.cursorY, so tileMap must have at least
	// that many rows and columns or the lookup below throws.
	endY = endY > this.cursorX ? this.cursorX : endY;
	endX = endX > this.cursorY ? this.cursorY : endX;
	// hitCount cycles 0, 1, 2, advancing once per drawn course frame.
	hitCount++;
	hitCount %= 3;
	graphics.drawImage(tileCache[0], 0, 0, Graphics.TOP | Graphics.LEFT);
	for (int tileY = startY, y_s = 0; tileY < endY; tileY++, y_s++) {
	    for (int tileX = startX, x_s = 0; tileX < endX; tileX++, x_s++) {
		// The mask reads the byte as 0..255. Index 32 is never drawn, so the cached grass shows
		// through there.
		int tempIndex = tileMap[tileY][tileX] & 0xFF;
		if (tempIndex != 32) {
		    int x = x_s * 16 + offsetX;
		    int y = y_s * 16 + offsetY;
		    // animated tiles step through three frames, six tiles apart
		    if (tempIndex >= 145) {
			tempIndex = 6 * hitCount + tempIndex;
		    }
		    // The sheet is 16 tiles wide. For example, index 37 maps to source x 80 and y 32. The
		    // 16x16 clip keeps only that tile visible.
		    int sx = tempIndex % 16 * 16;
		    int sy = tempIndex / 16 * 16;
		    graphics.setClip(x, y, 16, 16);
		    graphics.drawImage(grassTileImage, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		}
	    }
	}
	if (screenMode == 2) {
	    int lineX = ball.left - cursorX2;
	    int lineY = ball.top - cursorY2;
	    // The >> 16 treats cosDeg and sinDeg results as fixed point scaled by 65536. For example,
	    // yardage 100 with a factor of 65536 reaches 100 pixels. The end point is kept in screen
	    // coordinates because the camera is already subtracted.
	    aimEndX = ball.left + (ballTypes[clubIndex].yardage * cosDeg(aimAngle) >> 16) - cursorX2;
	    aimEndY = ball.top + (ballTypes[clubIndex].yardage * sinDeg(aimAngle) >> 16) - cursorY2;

	    graphics.setColor(255, 255, 255);
	    graphics.setClip(0, 0, viewWidth, canvasHeight);
	    graphics.drawLine(lineX, lineY, aimEndX, aimEndY);
	    graphics.drawImage(aimMarkerImage, aimEndX - 4, aimEndY - 4, Graphics.TOP | Graphics.LEFT);
	}
	for (int i = 0; i < ballCount; i++) {
	    int variant = balls[i].right;
	    int objX = balls[i].left;
	    int objY = balls[i].top;
	    switch (balls[i].btm) {
	    case 2:
		drawBallSprite();
		break;
	    case 3:
		graphics.setClip(balls[i].left - cursorX2 - 3, balls[i].top - cursorY2 - 31, 18, 32);
		graphics.drawImage(flagImage, balls[i].left - cursorX2 - 3, balls[i].top - cursorY2 - 31,
			Graphics.LEFT | Graphics.TOP);
		break;
	    case 5:
		// Trees use variants below 4 at 48 pixels wide, variant 4 at 34, and anything higher at
		// 87. The source offset is 48 per variant up to 4, then fixed at 226. For example, variant
		// 2 clips 48 pixels from sheet offset 96.
		graphics.setClip(objX - cursorX2 - 24, objY - cursorY2 - 67,
			variant < 4 ? 48 : variant == 4 ? 34 : 87, 96);
		graphics.drawImage(imgTrees, objX - cursorX2 - 24 - (variant < 5 ? 48 * variant : 226),
			objY - cursorY2 - 67, Graphics.LEFT | Graphics.TOP);
		break;
	    case 6:
		// Bushes are 47 pixels apart in the sheet. Variant 1 is clipped to 42 pixels wide, all
		// others to 48.
		graphics.setClip(objX - cursorX2 - 24, objY - cursorY2 - 18, variant == 1 ? 42 : 48, 48);
		graphics.drawImage(imgBushes, objX - cursorX2 - 24 - variant * 47, objY - cursorY2 - 18,
			Graphics.LEFT | Graphics.TOP);
		break;
	    default:
		break;
	    }
	}
	// the other players' balls, numbered
	for (int i = 0; i < ballCount2; i++) {
	    if (!holeCompleted[i] && i != activeBallIndex) {
		graphics.setClip(ballXs[i] - cursorX2 - 3, ballYs[i] - cursorY2, 5, 5);
		graphics.drawImage(ballImage, ballXs[i] - cursorX2 - 3, ballYs[i] - cursorY2,
			Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int sx = ballXs[i] - cursorX2 - 3;
		int sy = ballYs[i] - cursorY2;
		drawTextFont(graphics, "" + (i + 1), sx + 2, sy + 9, Graphics.TOP | Graphics.HCENTER, 3);
	    }
	}
	if (screenMode != 6 && screenMode != 3 && screenMode != 4) {
	    // the upper 32 bits of the result hold the length
	    long wind = distanceAndAngle(0, 0, (int) aimX2, (int) aimY2);
	    graphics.setClip(0, 0, viewWidth, canvasHeight);
	    graphics.setColor(0xFFFFFF);
	    // When playerDone for the active ball is 56, slope replaces wind. This applies to both
	    // this text and the arrow frame below.
	    if (playerDone[activeBallIndex] == 56) {
		long slope = distanceAndAngle(0, 0, slopeX, slopeY);
		drawTextWidth(graphics, "Slope " + (slope >> 32 & ~0L), viewWidth - 5, 24,
			Graphics.RIGHT | Graphics.TOP);
	    } else {
		drawTextWidth(graphics, "Wind " + (wind >> 32 & ~0L), viewWidth - 5, 24,
			Graphics.RIGHT | Graphics.TOP);
	    }
	    drawTextWidth(graphics, "Shot " + (holeScores2[activeBallIndex][currentHoleIndex] + 1),
		    viewWidth - 5, 37, Graphics.RIGHT | Graphics.TOP);
	    drawText(graphics, "Hole " + (currentHoleIndex + 1), 5, 5);
	    drawText(graphics, "Par " + holePar[currentHoleIndex], 5, 20);
	    drawTextWidth(graphics, cellTexts[activeBallIndex], centerX3, canvasHeight - 16,
		    Graphics.HCENTER | Graphics.TOP);
	    if (!paused) {
		drawTextWidth(graphics, "Quit", screenWidth - 5, canvasHeight - 16,
			Graphics.RIGHT | Graphics.TOP);
		graphics.drawImage(imgSoftKeyArrow, screenWidth - 5, canvasHeight,
			Graphics.RIGHT | Graphics.BOTTOM);
		if (screenMode == 2) {
		    drawText(graphics, "Back", 5, canvasHeight - 16);
		    graphics.drawImage(imgSoftKeyArrow, 5, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
	    }
	    if (lastState != 6) {
		// The pixel distance to the hole is shown as two thirds in yards. For example, 90 gives
		// 60. The multiply happens on the long value before the integer divide.
		int w = (int) ((distanceAndAngle(ball.left, ball.top, hole.left, hole.top) >> 32 & ~0L) * 2L / 3L);
		// before the first shot the hole's listed length is shown
		if (holeScores2[activeBallIndex][currentHoleIndex] + 1 <= 1) {
		    w = holeY2[currentHoleIndex];
		}
		drawText(graphics, "Yards " + w, 5, 35);
		drawTextFont(graphics, ballTypes[clubIndex].note, 7, 50, Graphics.LEFT | Graphics.TOP, 2);
	    }
	    // Frame 0 of the arrow strip is always drawn first. The selected 20-pixel-wide frame is
	    // then drawn over it in the same 20x20 box.
	    graphics.setClip(screenWidth - 22, 2, 20, 20);
	    graphics.drawImage(imgWindArrow, screenWidth - 22, 2, Graphics.LEFT | Graphics.TOP);
	    graphics.setClip(screenWidth - 22, 2, 20, 20);
	    if (playerDone[activeBallIndex] == 56) {
		graphics.drawImage(imgWindArrow, screenWidth - 22 - slopeStrength * 20, 2,
			Graphics.LEFT | Graphics.TOP);
	    } else {
		graphics.drawImage(imgWindArrow, screenWidth - 22 - windFrame * 20, 2,
			Graphics.LEFT | Graphics.TOP);
	    }
	    graphics.setClip(0, 0, viewWidth, canvasHeight);
	}
	// In the confirm prompt, the left soft key is "Yes" and the right is "No".
	if (paused) {
	    graphics.setClip(0, 0, viewWidth, canvasHeight);
	    drawTextWidth(graphics, "No", screenWidth - 5, canvasHeight - 16,
		    Graphics.RIGHT | Graphics.TOP);
	    graphics.drawImage(imgSoftKeyArrow, screenWidth - 5, canvasHeight,
		    Graphics.RIGHT | Graphics.BOTTOM);
	    drawText(graphics, "Yes", 5, canvasHeight - 16);
	    graphics.drawImage(imgSoftKeyArrow, 5, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
	    drawTextWidth(graphics, "Do you want to save", centerX3, animFrame,
		    Graphics.HCENTER | Graphics.VCENTER);
	    drawTextWidth(graphics, "and save game?", centerX3, animFrame + 12,
		    Graphics.HCENTER | Graphics.VCENTER);
	}
	// The overlay sits 20 pixels above the bottom here, leaving room for the soft-key row.
	if (activeOverlay != null && currentRecord.adSpaceId != 4) {
	    graphics.setClip(0, 0, screenWidth, screenHeight);
	    graphics.drawImage(activeOverlay.image, centerX3, screenHeight - 20,
		    Graphics.BOTTOM | Graphics.HCENTER);
	}
    }

    /**
     * Draws the golfer and the active ball, but nothing at all while lastState is 10. Each golfer
     * animation frame is 17 pixels wide, so clubFrame 3 shifts the strip by 51.
     */
    private void drawBallSprite() {
	if (lastState != 10) {
	    if (ball.right == 1) {
		// Every translate here is undone before leaving its branch, so later drawing keeps the
		// untranslated origin.
		graphics.translate(5, 0);
		// Pairs of club indices share one offset set. For example, clubs 2 and 3 both use case 1.
		switch (lastClubIndex / 2) {
		case 0:
		    graphics.translate(-3, 3);
		    graphics.setClip(ball.left - cursorX2 - 13 + 5, ball.top - cursorY2 - 22, 17, 26);
		    graphics.drawImage(golferImage, 5 + ball.left - cursorX2 - 13 - clubFrame * 17,
			    ball.top - cursorY2 - 22, Graphics.TOP | Graphics.LEFT);
		    graphics.translate(3, -3);
		    break;
		case 1:
		    graphics.setClip(ball.left - cursorX2 - 13 + 8, ball.top - cursorY2 - 22, 17, 26);
		    graphics.drawImage(golferImage, 8 + ball.left - cursorX2 - 13 - clubFrame * 17,
			    ball.top - cursorY2 - 22, Graphics.TOP | Graphics.LEFT);
		    break;
		case 2:
		    graphics.translate(-5, 0);
		    graphics.setClip(ball.left - cursorX2 - 13 + 4, 3 + ball.top - cursorY2 - 22, 17, 26);
		    graphics.drawImage(golferImage, 4 + ball.left - cursorX2 - 13 - clubFrame * 17,
			    3 + ball.top - cursorY2 - 22, Graphics.TOP | Graphics.LEFT);
		    graphics.translate(5, 0);
		    break;
		case 3:
		    graphics.translate(-5, -4);
		    graphics.setClip(ball.left - cursorX2 - 15, 5 + ball.top - cursorY2 - 22, 17, 26);
		    graphics.drawImage(golferImage, ball.left - cursorX2 - 15 - clubFrame * 17,
			    5 + ball.top - cursorY2 - 22, Graphics.TOP | Graphics.LEFT);
		    graphics.translate(5, 4);
		    break;
		default:
		    break;
		}
		graphics.translate(-5, 0);
	    } else if (ball.right == 0) {
		graphics.setClip(golferX - cursorX2 - 13, golferY - cursorY2 - 22, 17, 26);
		graphics.drawImage(golferImage, golferX - cursorX2 - 13 - clubFrame * 17,
			golferY - cursorY2 - 22, Graphics.TOP | Graphics.LEFT);
	    }
	    if (ballHidden) {
		return;
	    }
	    // While the ball is in flight, the shadow sits on the ground point and the ball is lifted
	    // by ballHeight pixels above its own position.
	    if (!aimingFromBall) {
		// shadow on the ground, ball raised by its height
		graphics.setClip(shadowX - cursorX2 - 2, shadowY - cursorY2 - 2, 5, 5);
		graphics.drawImage(aimTargetImage, shadowX - cursorX2 - 2, shadowY - cursorY2 - 2,
			Graphics.TOP | Graphics.LEFT);
		graphics.setClip(ball.left - cursorX2 - 2, ball.top - cursorY2 - 2 - ballHeight, 5, 5);
		graphics.drawImage(ballImage, ball.left - cursorX2 - 2, ball.top - cursorY2 - 2 - ballHeight,
			Graphics.TOP | Graphics.LEFT);
		return;
	    }
	    graphics.setClip(ball.left - cursorX2 - 2, ball.top - cursorY2 - 2, 5, 5);
	    graphics.drawImage(ballImage, ball.left - cursorX2 - 2, ball.top - cursorY2 - 2,
		    Graphics.TOP | Graphics.LEFT);
	}
    }

    /**
     * Headings advance 1.5 font heights and player lines advance height plus 2. For example, a
     * height of 12 gives steps of 18 and 14.
     */
    private void drawRoundSummary() {
	graphics.drawImage(bgImage, centerX3, animFrame, Graphics.HCENTER | Graphics.VCENTER);
	graphics.drawImage(arrowIcon, centerX3, titleY, Graphics.HCENTER | Graphics.VCENTER);
	int arrorH = textRenderers[1].getFontHeight();
	int textX = centerX3;
	int textY = infoY - 10;
	drawTextWidth(graphics, "Great Round", textX, textY, Graphics.TOP | Graphics.HCENTER);
	textY = textY + arrorH + arrorH / 2;
	// Course par is the sum of both entries in frontNineScore.
	String par = "Course Par: " + (frontNineScore[0] + frontNineScore[1]);
	drawTextWidth(graphics, par, textX, textY, Graphics.TOP | Graphics.HCENTER);
	textY = textY + arrorH + arrorH / 2;
	for (int i = 0; i < ballCount2; i++) {
	    String name = cellTexts[i];
	    int total = holeTotals[i][2];
	    String line = name + ": " + total;
	    drawTextWidth(graphics, line, textX, textY, Graphics.TOP | Graphics.HCENTER);
	    textY = textY + arrorH + 2;
	}
	// Zero or negative remainingCourses offers the main menu instead of the next course.
	if (remainingCourses <= 0) {
	    drawTextWidth(graphics, "Main Menu", screenWidth, screenHeight,
		    Graphics.RIGHT | Graphics.BOTTOM);
	    return;
	}
	drawTextWidth(graphics, "Next Course", screenWidth, screenHeight,
		Graphics.RIGHT | Graphics.BOTTOM);
    }
}
