import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStoreException;

public final class GolfCanvas extends GameCanvas implements Runnable, CommandListener {

    /**
     * reference to main MIDlet
     */
    public static ClassicGolf midlet = null;
    public static GolfCanvas instance = null;

    public static boolean busy = false;
    public static GameSprite currentItem = null;
    public static GameSprite ballSprite = null;
    public static GameSprite ballSprite2 = null;

    /**
     * our double buffer
     */
    public static Image backBuffer = null;

    public static Graphics graphics = null;
    public static int cursorColumn = -1, clipX = -1, clipW = -1;
    public static Vector deferredSprites = new Vector();
    public static GameSprite[] activeSprites = null;
    public static TextRenderer[] fonts = null;
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Object[] cache = null;

    public static byte ballState;

    public static short courseWidth, cursorWidth, currentCourseIndex, bottomY;
    public static int frame;
    public static byte drawMode;
    public static int courseIndex;

    public static AdResource currentRecord;

    public static GameSprite activeOverlay;

    public static int screenState;

    private static Random random;
    public static long lastSaveTime;
    public static boolean paused;

    public int cursorY;
    public int cursorX;
    public byte[][] tileMap;
    public byte[] holePars;
    public Padding[] balls;
    public int ballCount;
    public Padding hole;
    public ScoreRecord[] ballTypes;
    public int[] shotTypes = null;
    public int currentPlayer = -1;

    public static byte[] playerDone;
    public Padding ball;
    public static int[] ballXs;
    public static int[] ballYs;
    public static boolean[] ballInPlay;
    public short[] holeX;
    public short[] holeY2;
    public byte[] holePar;
    public short[] frontNineScore = new short[2];
    public static int stepCounter;
    public static int bestScore;
    public static int mapViewHeight;
    public int aiShotIndex;
    public int tileOffsetY;

    public static Image aimTargetImage;
    public static Image imgTrees;
    public static Image imgBushes;
    public static Image ballImage;
    public static Image golferImage;
    public static Image flagImage;
    public static Image cursorImage;
    public static Image imgMeterTab;
    public static Image bottomBarImage;
    public static Image bottomBarKnob;
    public static Image shadowImage;
    public static Image scorecardTiles;
    public static Image imgWindArrow;
    public static Image bgImage;
    public static Image arrowIcon;
    public static Image grassTileImage;
    public static Image imgSoftKeyArrow;

    public static int canvasHeight;
    public static int viewWidth;

    public static int centerX;
    public static int centerY;
    public static int cursorX2;
    public static int cursorY2;
    public static int hitCount;

    public static int clubSwingIndex;

    private static String[] hudLabels;
    private static int[] hudValues;

    public static int[][] holeScores2;

    public static int[][] holeTotals;

    public static int courseCount;
    public static int courseCount2;
    public static String courseList;
    private static int menuIndexA;
    private static int menuIndexB;
    private static int firstHole;
    private static int lastHoleIndex;
    private static int currentHoleStart;
    public static int activeBallIndex;
    public static int tileCountY;
    public static int ballCount2;
    public static int currentHoleIndex;
    public static int lastState;
    public static boolean cursorVisible;
    public static int animStep;
    private static int aimAngle;
    private static int aimTimer;
    private static int progressB;
    private static int clubRangeMin;
    private static int clubRangeMax;

    public final int[][] angleRanges = {{ 0, 5 }, { 5, 10 }, { 10, 15 }, { 15, 20 }, { 20, 25 }};
    public static int[] activeAngleRange;
    public static int windStrength;
    public static int windAngle;
    public static int windFrame;
    public static int slopeFrame;
    public static int slopeX;
    public static int slopeY;
    private static long rangeMinLong;
    private static long rangeMaxLong;
    private static int clubIndex;
    private static boolean atFirstClub;
    private static int lastClubIndex;
    public static int holeStrokes;

    // type 1 is a key press, type 2 a key release
    private void handleKeyEvent(int code, int type) {
        // Key 9 toggles pause and pause cannot start on states 16 to 18; while paused only key 8,
        // which restarts, is acted on, and on state 18 key 9 restarts instead.
        if (type == 1) {
            if (screenState == 18) {
                if (code == 9) {
                    restartGame();
                }
                return;
            }
            // key 9 toggles pause
            if (code == 9) {
                if (paused) {
                    paused = false;
                    cursorVisible = true;
                } else {
                    if (screenState != 18 && screenState != 17 && screenState != 16) {
                        paused = true;
                    }
                }
                return;
            }
            if (code == 8 && paused) {
                restartGame();
                cursorVisible = true;
                return;
            }
            if (paused) {
                return;
            }
            switch (screenState) {
                case 1:
                    // looking around the hole: keys 1-4 move the view, 7 starts aiming
                    setKeyHeld(true);
                    switch (code) {
                        case 1:
                            setViewTarget(cursorX2 - animStep, cursorY2);
                            break;
                        case 2:
                            setViewTarget(cursorX2 + animStep, cursorY2);
                            break;
                        case 3:
                            setViewTarget(cursorX2, cursorY2 - animStep);
                            break;
                        case 4:
                            setViewTarget(cursorX2, cursorY2 + animStep);
                            break;
                        case 7:
                            cursorVisible = true;
                            animStep = 3;
                            ball.right = 1;
                            aimAngle = (int) (angleBetween(ball.left, ball.top, hole.left, hole.top) & ~0L);
                            // Adding 45 before dividing by 90 centres each quarter on a multiple
                            // of 90 and picks track 0, 2, 4 or 6; an aim angle of 100 gives 145 /
                            // 90 = 1, so track 2.
                            setTrack(intMod(intMod(aimAngle + 45, 360) / 90, 4) * 2, true);
                            // The trig helpers return 16.16 fixed point, so the shift leaves whole
                            // pixels; the club's carry is projected along the aim and the centre
                            // offset keeps that landing point mid-screen.
                            setPanTarget(ball.left + (ballTypes[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.top + (ballTypes[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            setGameState(2);
                            setKeyHeld(false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // aiming: keys 1/2 turn, keys 3/4 change the club
                    setKeyHeld(true);
                    switch (code) {
                        case 1:
                            aimAngle -= animStep;
                            // Java's remainder keeps the sign, so turning left past 0 yields
                            // negative angles down to -359 rather than wrapping to 359.
                            aimAngle = aimAngle % 360;
                            setTrack(intMod(intMod(aimAngle + 45, 360) / 90, 4) * 2, true);
                            setViewTarget(ball.left + (ballTypes[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.top + (ballTypes[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            break;

                        case 2:
                            aimAngle += animStep;
                            aimAngle = aimAngle % 360;
                            setTrack(intMod(intMod(aimAngle + 45, 360) / 90, 4) * 2, true);
                            setViewTarget(ball.left + (ballTypes[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.top + (ballTypes[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            break;

                        case 3:
                            // The club index stays within 0..9, the ten entries of ballTypes.
                            if (clubIndex < 9) {
                                clubIndex += 1;
                            }
                            setPanTarget(ball.left + (ballTypes[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.top + (ballTypes[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            setKeyHeld(false);
                            break;

                        case 4:
                            if (clubIndex > 0) {
                                clubIndex -= 1;
                            }
                            setPanTarget(ball.left + (ballTypes[clubIndex].yardage * cosDeg(aimAngle) >> 16) - centerX, ball.top + (ballTypes[clubIndex].yardage * sinDeg(aimAngle) >> 16) - centerY);
                            setKeyHeld(false);
                            break;

                        case 7:
                            cursorVisible = true;
                            aimTimer = 13;
                            animStep = 3;
                            ball.right = 1;
                            // Club 0 is the putter; state 6 checks the same index to choose its
                            // sound.
                            if (clubIndex == 0) {
                                atFirstClub = true;
                            } else {
                                atFirstClub = false;
                            }
                            setGameState(3);
                            setKeyHeld(false);
                            break;

                        case 8:
                            setGameState(1);
                            break;

                        default:
                            break;
                    }
                    break;

                case 3:
                    if (code == 7) {
                        cursorVisible = true;
                        progressB = 0;
                        animStep = 3;
                        ball.right = 1;
                        setGameState(4);
                        setKeyHeld(false);
                    }
                    break;
                case 4:
                    if (code == 7) {
                        setTrack(lastClubIndex + 1, false);
                        progressB /= 3;
                        cursorVisible = true;
                        ball.right = 1;
                        // The wind components saved by rollWindAngle are copied back before the
                        // stroke is chosen and launched.
                        rangeMinLong = clubRangeMin;
                        rangeMaxLong = clubRangeMax;
                        chooseStrokeAction();
                        launchBall(false);
                        setGameState(5);
                        setKeyHeld(false);
                        // The counter restarts from 0 once the ball is in flight.
                        stepCounter = 0;
                    }
                    break;
                case 16:
                    // score screen
                    switch (code) {
                        case 1:
                            if (currentHoleStart > firstHole) {
                                currentHoleStart -= 1;
                            }
                            break;

                        case 2:
                            if (currentHoleStart < lastHoleIndex) {
                                currentHoleStart += 1;
                            }
                            break;

                        case 3:
                            if (menuIndexB > 0) {
                                menuIndexB -= 4;
                            }
                            break;

                        case 4:
                            if (menuIndexB < 0) {
                                menuIndexB += 4;
                            }
                            break;
                        case 7:
                            // More holes remain while the next index is below courseCount; every
                            // player's done flag is set to -1 before moving on.
                            if (currentHoleIndex + 1 < courseCount) {
                                for (int q = 0; q < ballCount2; q++) {
                                    playerDone[q] = (byte) -1;
                                }
                                nextHole();
                                setGameState(17);
                                break;
                            }
                            // last hole: finish the round
                            if (courseList != null && courseList.length() > 1) {
                                courseList = courseList + ",";
                            }
                            courseList = courseList + ClassicGolf.currentCourseName;

                            resetRound();
                            // One fewer course remains after each finished round.
                            courseCount2 -= 1;

                            setGameState(18);
                            // Mode 2 records the first player's total from column 2 of holeTotals.
                            if (ClassicGolf.gameMode == 2) {
                                int sc = holeTotals[0][2];
                                recordScore("" + sc);
                            }
                            ClassicGolf.flags[0] = false;

                            // The round is saved only after the course name is appended and the
                            // round reset, so the stored progress already reflects the finished
                            // round.
                            RecordStoreManager.saveProgress(this, holeStrokes);
                            RecordStoreManager.saveSettings();
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    switch (code) {
                        case 7:
                            setGameState(1);
                            chooseAiShot();
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    if (code == 7) {
                        pickNextCourse();
                    }
                    break;
                default:
                    break;
            }
        } else if (type == 2) {
            // Releasing a key while looking around stops the pan.
            switch (screenState) {
                case 1:
                    setPan(0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    private void loadLevel(int mapOffset) throws Exception {
        // Level files are numbered from 1, so offset 0 reads level1.MAP.
        DataLoader.data = extractPakEntryFromBytes(RecordStoreManager.readRecord(2, ClassicGolf.currentCourseRmsName), "level" + (mapOffset + 1) + ".MAP");
        DataLoader.dataLength = DataLoader.data.length;

        ballCount = 0;
        if (balls != null) {
            balls = null;
        }
        // Slot 0 always holds the ball and slot 1 the hole, out of 100 slots.
        balls = new Padding[100];
        balls[0] = ball;
        balls[1] = hole;

        // map header: width and height in tiles, then the rows
        cursorY = DataLoader.data[1] & 0xFF;
        cursorX = DataLoader.data[0] & 0xFF;

        tileMap = new byte[cursorY][cursorX];
        int src = 2;

        for (int k = 0; k < cursorY; k++) {
            System.arraycopy(DataLoader.data, src, tileMap[k], 0, cursorX);
            src += cursorX;
        }

        // special tiles place objects and are replaced by plain ground tiles
        for (int k = 0; k < cursorY; k++) {
            for (int l = 0; l < cursorX; l++) {
                try {
                    int tile = tileMap[k][l] & 0xFF;
                    // Tiles 168..170 place sand traps of type 0..2 and tiles 171..175 water traps
                    // of type 0..4; positions are tile index times 16, so column 3, row 2 gives
                    // (48, 32).
                    if (tile > 167 && tile < 171) {
                        addSandTrap(l * 16, k * 16, (tile - 167) - 1);
                        tileMap[k][l] = (byte) 32;
                    } else if (tile > 167 && tile < 176) {
                        addWaterTrap(l * 16, k * 16, tile - 171);
                        tileMap[k][l] = (byte) 32;
                    } else if (tile == 167) {
                        // In draw mode 46 the ball is not put on the tee; selectNextPath supplies
                        // its position, the view is centred on it, and it is stored as the active
                        // player's ball, not yet in play.
                        if (drawMode == 46) {
                            selectNextPath();
                            placeBall(ball.left, ball.top, false);
                            setViewTarget(ball.left - (viewWidth >> 1), ball.top - (canvasHeight >> 1));
                            ballXs[activeBallIndex] = ball.left;
                            ballYs[activeBallIndex] = ball.top;
                            ballInPlay[activeBallIndex] = false;
                        } else {
                            placeBall(l * 16 + 9, (k * 16) - 2, true);
                        }
                        tileMap[k][l] = (byte) 96;
                    } else if (tile == 166) {
                        tileMap[k][l] = (byte) 96;
                    } else if (tile == 176) {
                        setHole(l * 16, k * 16);
                        tileMap[k][l] = (byte) 33;
                    }
                } catch (Exception e) {
                }
            }
        }

        nextRandom(128);
        nextRandom(128);
    }

    // installs the bundled course when the record store holds none
    private static void installDefaultCourse() {
        try {
            RecordStoreManager.loadIndex();
            reportProgress();
            if (RecordStoreManager.recordCount < 1) {
                // The index is reloaded after installing so recordCount reflects the new course;
                // any failure is swallowed here and loadCourse throws if no course can then be
                // resolved.
                byte[] pak = readResource("default-course.pak");
                reportProgress();
                RecordStoreManager.reset();
                RecordStoreManager.install(pak);
                RecordStoreManager.loadIndex();
                reportProgress();
            }
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        }
    }

    private void loadCourse(boolean showProgress) throws Exception {
        RecordStoreManager.loadIndex();
        // With no course chosen, the bundled course is installed if the store is empty and the
        // default course is then selected by name.
        if (ClassicGolf.currentCourseRmsName == null) {
            if (showProgress) {
                showLoadingMessage(0, 16, "Initializing", "Installing Course");
            }
            if (RecordStoreManager.recordCount < 1) {
                reportProgress();
                installDefaultCourse();
            }
            ClassicGolf.currentCourseName = ClassicGolf.defaultCourseName;
            ClassicGolf.currentCourseRmsName = RecordStoreManager.lookupRmsName(ClassicGolf.currentCourseName);
            ClassicGolf.currentCourseId = parseCourseId(ClassicGolf.currentCourseRmsName);
        }
        if (ClassicGolf.currentCourseRmsName != null) {
            if (showProgress) {
                showLoadingMessage(0, 7, "Initializing", "Loading Active Course");
            }
            // course images fall back to the bundled ones
            byte[] tiles = RecordStoreManager.readRecord(4, ClassicGolf.currentCourseRmsName);
            // A missing or empty record falls back to the bundled image.
            if (tiles != null && tiles.length != 0) {
                grassTileImage = Image.createImage(tiles, 0, tiles.length);
            } else {
                grassTileImage = loadImage("tile-map.png");
            }
            reportProgress();
            byte[] splash = RecordStoreManager.readRecord(10, ClassicGolf.currentCourseRmsName);
            if (splash != null && splash.length != 0) {
                bgImage = Image.createImage(splash, 0, splash.length);
            } else {
                bgImage = loadImage("course-splash.png");
            }
            reportProgress();
            byte[] icon = RecordStoreManager.readRecord(9, ClassicGolf.currentCourseRmsName);
            // Record 9 has no fallback, so it must be present for every course.
            arrowIcon = Image.createImage(icon, 0, icon.length);
            reportProgress();

            // per-hole tables are stored as comma separated numbers
            byte[] xData = RecordStoreManager.readRecord(5, ClassicGolf.currentCourseRmsName);
            // The x and y tables are parsed without trimming, so their entries must not contain
            // spaces; the par tables below are trimmed.
            String[] xs = split(new String(xData), ",");
            holeX = new short[xs.length];
            for (int i = 0; i < xs.length; i++) {
                holeX[i] = Short.parseShort(xs[i]);
            }
            reportProgress();
            byte[] yData = RecordStoreManager.readRecord(6, ClassicGolf.currentCourseRmsName);
            String[] ys = split(new String(yData), ",");
            holeY2 = new short[ys.length];
            for (int i = 0; i < ys.length; i++) {
                holeY2[i] = Short.parseShort(ys[i]);
            }
            reportProgress();
            byte[] parData = RecordStoreManager.readRecord(7, ClassicGolf.currentCourseRmsName);
            String[] pars = split(new String(parData), ",");
            holePar = new byte[pars.length];
            for (int i = 0; i < pars.length; i++) {
                holePar[i] = Byte.parseByte(pars[i].trim());
            }
            reportProgress();
            byte[] holeData = RecordStoreManager.readRecord(3, ClassicGolf.currentCourseRmsName);
            String[] holes = split(new String(holeData), ",");
            holePars = new byte[holes.length];
            for (int i = 0; i < holes.length; i++) {
                holePars[i] = Byte.parseByte(holes[i].trim());
            }
            reportProgress();
            return;
        }
        // Reached only when no record name could be found even for the default course.
        throw new Exception("currentCourseRmsName still not assigned, major error");
    }

    /**
     * Drops the image and game-object references so they can be collected; initGame creates them
     * again.
     */
    private void releaseImages() {
        ballImage = null;
        shadowImage = null;
        aimTargetImage = null;
        bottomBarKnob = null;
        imgMeterTab = null;
        flagImage = null;
        cursorImage = null;
        bottomBarImage = null;
        imgWindArrow = null;
        imgBushes = null;
        imgTrees = null;
        golferImage = null;
        scorecardTiles = null;
        imgSoftKeyArrow = null;

        random = null;
        ballTypes = null;
        hole = null;
        ballXs = null;
        ballYs = null;
        ballInPlay = null;
        currentItem = null;
        backBuffer = null;
        currentRecord = null;
        activeOverlay = null;
    }

    private void initGame() {
        reportProgress();
        // Seeding from the clock makes the wind and other rolls differ between runs.
        random = new Random();
        random.setSeed(System.currentTimeMillis());

        viewWidth = getWidth();
        canvasHeight = getHeight();
        centerX = viewWidth >> 1;
        centerY = canvasHeight >> 1;
        hole = new Padding();
        ball = new Padding();
        hole.bottom = 3;
        ball.bottom = 2;
        holeScores2 = new int[4][18];

        hudLabels = new String[8];

        hudValues = new int[8];
        reportProgress();
        for (int i = 0; i < 8; i++) {
            hudLabels[i] = "player " + i;
            hudValues[i] = 0;
        }
        new DataLoader();
        menuIndexA = 0;
        menuIndexB = 0;
        loadTables();
        ballXs = new int[4];
        ballYs = new int[4];
        ballInPlay = new boolean[4];
        shotTypes = new int[4];
        playerDone = new byte[4];
        placeBall(0, 0, true);
        setHole(0, 0);
        loadTrackData();
        reportProgress();

        lastState = 1;
        cursorVisible = true;

        pickAngleRange();
        rollWindAngle();
        ball.right = 1;

        tileCountY = 0;
        // -1000 marks the aim angle as not yet set
        aimAngle = -1000;
        animStep = 6;

        reportProgress();

        try {
            // Load the sprites
            reportProgress();
            ballImage = loadImage("frisbeesmall.png");
            shadowImage = loadImage("frisbeeshadow.png");
            aimTargetImage = loadImage("target.png");

            // Power bar
            reportProgress();
            bottomBarKnob = loadImage("tabrotated.png");
            imgMeterTab = loadImage("Metertab.png");
            flagImage = loadImage("basket.png");

            // Angle meter and wind meter
            reportProgress();
            cursorImage = loadImage("powermete.png");
            bottomBarImage = loadImage("anglemeter.png");
            imgWindArrow = loadImage("windmeterarrow.png");

            reportProgress();
            imgBushes = loadImage("bushes.png");
            imgTrees = loadImage("trees_1.png");
            golferImage = loadImage("player_1.png");

            reportProgress();
            scorecardTiles = loadImage("scorecardtiles.png");
            imgSoftKeyArrow = loadImage("softkey-arrow.png");

            // club table, values in 16.16 fixed point where scaled
            ballTypes = new ScoreRecord[10];
            cursorVisible = true;
            ballTypes[0] = new ScoreRecord();
            ballTypes[0].name = "Putter";
            ballTypes[0].yardage = 50;
            ballTypes[0].loft = 256;
            ballTypes[0].power = 4096;
            ballTypes[0].spin = 128;
            ballTypes[1] = new ScoreRecord();
            ballTypes[1].name = "Sand Wedge";
            ballTypes[1].yardage = 75;
            // Loft scales 512 by a factor and power scales 4096, so the Sand Wedge gets a loft of
            // 512 × 5.5 = 2816 and the Driver the full 4096 power, the same as the putter.
            ballTypes[1].loft = FixedPoint.mul(512 << 16, FixedPoint.parse("5.5000")) >> 16;
            ballTypes[1].power = FixedPoint.mul(4096 << 16, FixedPoint.parse("0.1300")) >> 16;
            ballTypes[1].spin = 128;
            ballTypes[1].yardage = 68;
            ballTypes[1].roll = 0;
            ballTypes[2] = new ScoreRecord();
            ballTypes[2].name = "Pitching Wedge";
            ballTypes[2].loft = FixedPoint.mul(512 << 16, FixedPoint.parse("5.1000")) >> 16;
            ballTypes[2].power = FixedPoint.mul(4096 << 16, FixedPoint.parse("0.2000")) >> 16;
            ballTypes[2].spin = 128;
            ballTypes[2].yardage = 99;
            ballTypes[2].roll = 0;
            ballTypes[3] = new ScoreRecord();
            ballTypes[3].name = "9 Iron";
            ballTypes[3].loft = FixedPoint.mul(512 << 16, FixedPoint.parse("4.4000")) >> 16;
            ballTypes[3].power = FixedPoint.mul(4096 << 16, FixedPoint.parse("0.3500")) >> 16;
            ballTypes[3].spin = 128;
            ballTypes[3].yardage = 141;
            ballTypes[3].roll = 0;
            ballTypes[4] = new ScoreRecord();
            ballTypes[4].name = "7 Iron";
            ballTypes[4].loft = FixedPoint.mul(512 << 16, FixedPoint.parse("4.2000")) >> 16;
            ballTypes[4].power = FixedPoint.mul(4096 << 16, FixedPoint.parse("0.4000")) >> 16;
            ballTypes[4].spin = 128;
            ballTypes[4].yardage = 164;
            ballTypes[4].roll = 0;
            ballTypes[5] = new ScoreRecord();
            ballTypes[5].name = "5 Iron";
            ballTypes[5].loft = FixedPoint.mul(512 << 16, FixedPoint.parse("3.7000")) >> 16;
            ballTypes[5].power = FixedPoint.mul(4096 << 16, FixedPoint.parse("0.4800")) >> 16;
            ballTypes[5].spin = 128;
            ballTypes[5].yardage = 174;
            ballTypes[5].roll = 3;
            ballTypes[6] = new ScoreRecord();
            ballTypes[6].name = "3 Iron";
            ballTypes[6].loft = FixedPoint.mul(512 << 16, FixedPoint.parse("3.2000")) >> 16;
            ballTypes[6].power = FixedPoint.mul(4096 << 16, FixedPoint.parse("0.7000")) >> 16;
            ballTypes[6].spin = 128;
            ballTypes[6].yardage = 219;
            ballTypes[6].roll = 5;
            ballTypes[7] = new ScoreRecord();
            ballTypes[7].name = "5 Wood";
            ballTypes[7].loft = FixedPoint.mul(512 << 16, FixedPoint.parse("3.1000")) >> 16;
            ballTypes[7].power = FixedPoint.mul(4096 << 16, FixedPoint.parse("0.7500")) >> 16;
            ballTypes[7].spin = 128;
            ballTypes[7].yardage = 226;
            ballTypes[7].roll = 20;
            ballTypes[8] = new ScoreRecord();
            ballTypes[8].name = "3 Wood";
            ballTypes[8].loft = FixedPoint.mul(512 << 16, FixedPoint.parse("3.1000")) >> 16;
            ballTypes[8].power = FixedPoint.mul(4096 << 16, FixedPoint.parse("0.8500")) >> 16;
            ballTypes[8].spin = 128;
            ballTypes[8].yardage = 256;
            ballTypes[8].roll = 20;
            ballTypes[9] = new ScoreRecord();
            ballTypes[9].name = "Driver";
            ballTypes[9].loft = FixedPoint.mul(512 << 16, FixedPoint.parse("2.9000")) >> 16;
            ballTypes[9].power = FixedPoint.mul(4096 << 16, FixedPoint.parse("1.0000")) >> 16;
            ballTypes[9].spin = 128;
            ballTypes[9].yardage = 282;
            ballTypes[9].roll = 20;
            // The -1000 marker is replaced by the direction from the ball to the hole.
            if (aimAngle == -1000) {
                aimAngle = (int) angleBetween(ball.left, ball.top, hole.left, hole.top) & ~0;
            }
            // every club carries half again as far
            for (int i = 0; i < ballTypes.length; i++) {
                int yardage = ballTypes[i].yardage;
                ballTypes[i].yardage = yardage + (FixedPoint.mul(ballTypes[i].yardage << 16, FixedPoint.parse("0.5000")) >> 16);
            }
            reportProgress();
        } catch (Exception e) {
        }
        // This sits outside the try, so holePar must already hold at least 18 pars; holes 1 to 9
        // are summed into entry 0 and holes 10 to 18 into entry 1.
        for (int i = 0; i < 9; i++) {
            frontNineScore[0] += holePar[i];
        }
        for (int i = 9; i < 18; i++) {
            frontNineScore[1] += holePar[i];
        }
        holeScores2 = new int[4][18];

        holeTotals = new int[4][3];
        paused = false;
    }

    // maps an angle in degrees to one of the eight arrow frames (1..8)
    private static int windGraphicOffset(int angle) {
        // Frame 1 is 270 and frames go clockwise in 45 degree steps; each frame matches from 22
        // below its angle up to 21 above it, so 100 falls in 68..111 and gives frame 5.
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

    private void initWind() {
        int newAngle = randomBelow(0, 359);
        int[] vectors = computeVector(newAngle, randomBelow(0, 10));
        // The slope uses a strength of 0..10, so after the shift each component is a small whole
        // number.
        slopeX = vectors[0] >> 16;
        slopeY = vectors[1] >> 16;
        slopeFrame = windGraphicOffset(newAngle);
    }

    private void pickAngleRange() {
        int tableLength = angleRanges.length;
        // The index picks one of the five angleRanges bands, which then bound the wind strength
        // rolled in rollWindAngle.
        int chosenIndex = FixedPoint.randomUpTo(tableLength - 1);
        activeAngleRange = angleRanges[chosenIndex];
    }

    private void rollWindAngle() {
        windAngle = randomBelow(0, 359);
        windStrength = randomBelow(activeAngleRange[0], activeAngleRange[1]);
        int[] vectors = computeVector(windAngle, windStrength);
        // The wind's x and y components, in whole units, are stored in clubRangeMin and
        // clubRangeMax, and state 4 copies them back into the Long fields before every shot.
        rangeMinLong = clubRangeMin = vectors[0] >> 16;
        rangeMaxLong = clubRangeMax = vectors[1] >> 16;
        windFrame = windGraphicOffset(windAngle);
    }

    // x/y components in 16.16 fixed point, with angle 0 pointing up
    private int[] computeVector(int theta, int magnitude) {
        // Subtracting 90 modulo 360 turns the compass angle into the angle the trig helpers
        // expect, so 0 becomes 270 and 45 becomes 315; for theta in 0..359 the result stays in
        // 0..359.
        int transformed = (theta < 90) ? theta + 270 : theta - 90;
        int[] vector = new int[2];
        // The magnitude stays small, here at most 25, so multiplying it by a 16.16 value stays
        // well inside int range.
        vector[0] = magnitude * cosDeg(transformed);
        vector[1] = magnitude * sinDeg(transformed);
        return vector;
    }

    private void setGameState(int value) {

        screenState = value;

        // Sounds are picked on entry: the putter plays sound 1 and other clubs sound 0 in state 6,
        // state 10 plays 3, and states 14 and 15 play 4.
        if (screenState == 6) {
            if (clubIndex == 0) {
                playSound(1, false);
            } else {
                playSound(0, false);
            }
        } else if (screenState == 10) {
            playSound(3, false);
        } else if (screenState == 14 || screenState == 15) {
            playSound(4, false);
        }

        // Entering any of these states saves progress first; state 16 loads mapViewHeight into
        // stepCounter and other states load bestScore, each with a time two seconds ahead, while
        // state 1 sets the time to -1.
        if (screenState == 6
                || screenState == 10
                || screenState == 11
                || screenState == 12
                || screenState == 13
                || screenState == 14
                || screenState == 15
                || screenState == 1
                || screenState == 16
        ) {
            RecordStoreManager.saveProgress(this, holeStrokes);
            if (screenState == 16) {
                stepCounter = mapViewHeight;
                lastSaveTime = System.currentTimeMillis() + 2000L;
            } else if (screenState != 1) {
                stepCounter = bestScore;
                lastSaveTime = System.currentTimeMillis() + 2000L;
            } else {
                lastSaveTime = -1L;
            }
        }

        // Runs last, after the state, sound and save have been set up.
        onStateChanged();
    }

}
