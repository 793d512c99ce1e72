import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's main canvas: runs the loading, menu and play state machines
 * and builds every screen out of {@link Sprite} items.
 */
public final class GolfCanvas extends GameCanvas implements Runnable, CommandListener {
    public static ClassicGolf midlet = null;
    public static boolean exitFlag = false;
    public static int frame = 0;
    public static Sprite currentItem = null;
    public static Sprite activeBallSprite = null;
    public static Sprite secondBallSprite = null;
    public static Image backBuffer = null;
    public static Graphics graphics = null;
    public static int cursorColumn = -1;
    public static int clipX = -1;
    public static int clipY = -1;
    public static int clipW = -1;
    public static Vector deferredSprites = new Vector();
    public static Sprite[] activeSprites = null;
    public static Sprite[] screenHistory = null;
    public static TextRenderer[] fonts = null;
    public static Object[] cache;
    public static int activeHoleIndex;
    public static byte ballState;
    public static short courseWidth;
    public static short cursorX3;

    /** Current screen identifier */
    public static byte screenId;
    public static Sprite activeItem;
    public static int menuY2;
    public static int tick;
    public static int baseY;
    public static int bufferCount;
    public static boolean redrawNeeded;
    public static int cursor;
    public static int keyHeldCount;
    public static int lineCount;
    public static int contentWidth;
    public static int contentHeight;
    public static int marginX;
    public static int screenWidth;
    public static int centerX3;
    public static int animFrame;
    public static Font font;
    public static int delay;

    /** Game state; selects the step run by the state methods */
    public static byte drawMode;
    public static boolean quitRequested;
    public static TextField inputField;
    public static int titleY;
    public static int infoY;
    public static int menuY;
    public static int buttonY;
    public static int buttonBottomY;
    public static AdResource currentRecord;
    public static Sprite activeOverlay;
    public static String playerName;
    public static String courseName;
    public static int[] holeScores;
    public static int menuBottom;
    public static ScoreService courseMap;
    public static boolean settingsChanged;
    public static byte musicTrack;
    public static byte[] resourceData;
    public static int lastIndex;
    public static String[] courseNames;
    public static int bytesRead;
    public static String helpText;
    public static String infoText;
    public static boolean ballMoving;
    public static int subState;
    public static long lastSaveTime;
    public static boolean paused;
    public int cursorY;
    public int ballCount;

    /** Shot type chosen for each player */
    public int[] shotTypes = null;
    public int currentPlayer = -1;
    public int aiTimer;
    public int strokeTimer = 0;
    public Padding ball;
    public static int[] ballXs;
    public static int[] ballYs;
    public static boolean[] ballInPlay;
    public static int holdCount;
    public static int mapViewHeight;
    public int aiShotIndex;
    public int tileOffsetY;
    public static int canvasHeight;
    public static int viewWidth;
    public static int centerX;
    public static int centerY;
    public static int cursorX2;
    public static int cursorY2;
    public static int holeX2;
    public static int holeY;

    /** Strokes per player (rows) and hole (columns) */
    public static int[][] holeScores2;
    private static int menuIndexA;
    private static int currentHoleStart;
    public static int activeBallIndex;
    public static int ballCount2;
    public static int currentHoleIndex;
    public static boolean ballMoving2;
    private static int ballHeight;
    private static int aimX;
    private static int aimY;
    private static int clubFrame;
    public static boolean isPaused;
    public static int holeStrokes;
    public static boolean ballHidden;

    /**
     * Loads a course and runs the in-play steps of the current hole.
     */
    private void runGameStates() throws Exception {
        switch (drawMode) {
            case 41:
            case 45:
                stopSound(2);
                currentItem = findSpriteByType(deferredSprites, (byte) 5);
                activeBallSprite = findSpriteByType(deferredSprites, (byte) 73);

                clearSprites();

                // Reinsert sprites for transition
                deferSprite(currentItem);
                deferSprite(activeBallSprite);
                addItem(currentItem);
                addItem(activeBallSprite);

                // Statics are cleared so they do not keep the sprites referenced after the step.
                currentItem = null;
                activeBallSprite = null;

                initMenuItems();
                showPrompt(0, 10, "Starting", "Loading Course Assets");

                screenId = 108;
                addMenuSprite();
                commitScreen(true);

                // 45 and 46 resume a saved game (loadSettings), while 41 and 42 start a new one
                // (saveSettings).
                if (drawMode == 45) {
                    setGameState((byte) 46);
                    return;
                }

                setGameState((byte) 42);
                return;

            case 42:
            case 46:
                initGame();
                if (drawMode == 46) {
                    RecordStoreManager.loadSettings(this, holeStrokes);
                    // holeStrokes must be at least 1, because it indexes flags from 1.
                    ClassicGolf.flags[holeStrokes - 1] = true;

                    int inPlay = 0;
                    for (int j = 0; j < ballCount2; j++) {
                        if (ballInPlay[j]) {
                            inPlay++;
                        }
                    }

                    // When every ball is still flagged in play, play moves on to the next hole.
                    // Otherwise the current hole state is rebuilt and play continues on it.
                    if (inPlay == ballCount2) {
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

                RecordStoreManager.saveSettings(this, holeStrokes);
                ClassicGolf.flags[holeStrokes - 1] = true;
                RecordStoreManager.saveUserSettings();

                currentHoleIndex = -1;
                nextHole();
                setGameState((byte) 50);
                setPlayState(17);
                return;

            case 50:
                if (paused) {
                    return;
                }

                updateView();

                // Step 6 moves the ball itself, so stepSequence is skipped there.
                if (subState != 6) {
                    stepSequence();
                }

                if (subState == 5) {
                    int i;
                    // The ball launches only while clubFrame / 3 is odd and between 1 and 7, that
                    // is for clubFrame 3–5, 9–11, 15–17 or 21–23. For example, clubFrame 4 gives 1
                    // and launches, while clubFrame 7 gives 2 and waits.
                    if ((i = clubFrame / 3) == 1 || i == 3 || i == 5 || i == 7) {
                        setPlayState(6);
                        ballMoving2 = true;
                        // The ball's position at launch is kept in aiShotIndex and tileOffsetY.
                        ball.right = 0;
                        aiShotIndex = ball.left;
                        tileOffsetY = ball.top;
                        moveBall();
                    }

                    // The view target centers the ball. With a 240x320 view and the ball at (500,
                    // 400), the target is (380, 240).
                    setViewTarget(ball.left - (viewWidth >> 1), ball.top - (canvasHeight >> 1));
                    return;
                }

                if (subState == 6) {
                    moveBall();
                    holdCount++;

                    // Terrain and hazard checks wait until the ball has moved for more than five
                    // ticks. Terrain is handled only once the ball is back on the ground (height 0
                    // or less).
                    if (holdCount > 5) {
                        if (ballHeight <= 0 && !ballHidden) {
                            handleTerrain();
                        }
                        checkHazards();
                    }
                    // Proximity to the hole is checked every third tick, and never while the ball
                    // is hidden.
                    if (holdCount % 3 == 0 && !ballHidden) {
                        checkHoleProximity();
                        return;
                    }
                    break;
                }

                // Steps 8 and 9 fall through to the plain movement code at the end.
                if (subState != 9 && subState != 8) {
                    if (subState == 10) {
                        holdCount--;
                        // lastSaveTime works as a deadline, and -1 means none is pending. It is
                        // set back to -1 on expiry, so the block below runs once per deadline.
                        if (lastSaveTime > -1L && System.currentTimeMillis() > lastSaveTime) {
                            lastSaveTime = -1L;

                            // Increment score
                            holeScores2[activeBallIndex][currentHoleIndex]++;
                            sumScoreTotals();

                            setPlayState(1);
                            ballMoving2 = true;

                            rollWindAngle();

                            // Scroll index for the current hole: four per hole plus four, with an
                            // extra four from hole index 9 on. Hole index 9 gives 36 + 4 + 4 = 44.
                            // It is capped at 92 - viewWidth / 8, so a 240-wide view caps it at
                            // 62, and hole index 0 always gets 0.
                            menuIndexA = currentHoleIndex * 4 + (currentHoleIndex > 8 ? 4 : 0) + 4;
                            if (menuIndexA > 92 - viewWidth / 8) {
                                menuIndexA = 92 - viewWidth / 8;
                            }

                            if (currentHoleIndex == 0) {
                                menuIndexA = 0;
                            }

                            if (!selectNextPath()) {
                                // Stays between 0 and 15: the hole before the current one, or hole
                                // 0 when on the first hole.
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

                    if (subState == 14) {
                        ballXs[activeBallIndex] = aimX;
                        ballYs[activeBallIndex] = aimY;

                        holdCount--;
                        // Until the deadline passes, the stored position of the active ball is
                        // pinned to the aim point every tick. On expiry the ball itself moves
                        // there and two strokes are added.
                        if (lastSaveTime > -1L && System.currentTimeMillis() > lastSaveTime) {
                            ball.left = aimX;
                            ball.top = aimY;

                            setPlayState(1);
                            ballMoving2 = true;
                            setViewTarget(ball.left - (viewWidth >> 1), ball.top - (canvasHeight >> 1));

                            // Two-stroke penalty
                            holeScores2[activeBallIndex][currentHoleIndex] += 2;
                            shotTypes[activeBallIndex] = currentPlayer;
                            chooseAiShot();
                            return;
                        }
                        break;
                    }

                    if (subState == 11) {
                        holdCount--;
                        if (lastSaveTime > -1L && System.currentTimeMillis() > lastSaveTime) {
                            // Steps 11, 12 and 13 store their own number as the shot type. Each
                            // then counts one stroke and picks the next path.
                            shotTypes[activeBallIndex] = 11;
                            currentPlayer = 11;
                            chooseStrokeAction();

                            holeScores2[activeBallIndex][currentHoleIndex]++;
                            selectNextPath();

                            setPlayState(1);
                            ballMoving2 = true;
                            setViewTarget(ball.left - (viewWidth >> 1), ball.top - (canvasHeight >> 1));
                            chooseAiShot();
                            return;
                        }
                        break;
                    }

                    if (subState == 12) {
                        holdCount--;
                        if (lastSaveTime > -1L && System.currentTimeMillis() > lastSaveTime) {
                            shotTypes[activeBallIndex] = 12;
                            currentPlayer = 12;
                            chooseStrokeAction();

                            holeScores2[activeBallIndex][currentHoleIndex]++;
                            selectNextPath();

                            setPlayState(1);
                            ballMoving2 = true;
                            setViewTarget(ball.left - (viewWidth >> 1), ball.top - (canvasHeight >> 1));
                            chooseAiShot();
                            return;
                        }
                        break;
                    }

                    if (subState == 13) {
                        holdCount--;
                        if (lastSaveTime > -1L && System.currentTimeMillis() > lastSaveTime) {
                            shotTypes[activeBallIndex] = 13;
                            currentPlayer = 13;
                            chooseStrokeAction();

                            holeScores2[activeBallIndex][currentHoleIndex]++;
                            selectNextPath();

                            setPlayState(1);
                            ballMoving2 = true;
                            setViewTarget(ball.left - (viewWidth >> 1), ball.top - (canvasHeight >> 1));
                            chooseAiShot();
                            return;
                        }
                        break;
                    }

                    if (subState == 15) {
                        ballXs[activeBallIndex] = aimX;
                        ballYs[activeBallIndex] = aimY;
                        holdCount--;

                        if (lastSaveTime > -1L && System.currentTimeMillis() > lastSaveTime) {
                            ball.left = aimX;
                            ball.top = aimY;

                            ballMoving2 = true;
                            setPlayState(1);
                            setViewTarget(ball.left - (viewWidth >> 1), ball.top - (canvasHeight >> 1));

                            // Two-stroke penalty
                            holeScores2[activeBallIndex][currentHoleIndex] += 2;
                            shotTypes[activeBallIndex] = currentPlayer;
                            chooseAiShot();
                            return;
                        }
                        break;
                    }

                    if (subState == 7) {
                        if (holdCount % 3 == 0) {
                            checkHoleProximity();
                        }
                        moveBall();
                        checkHazards();
                        if (ballHeight <= 0) {
                            handleTerrain();
                        }
                    }
                    break;
                }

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
        switch (drawMode) {
            case 30:
            // Handle Main Menu
            {
                Object spareA = null;
                Object spareB = null;

                activeHoleIndex = -1;

                String title;
                String status;

                // On first entry (redrawNeeded) both the splash and the club logo are kept, and
                // the sound question follows. Otherwise only the splash is kept, and memory is
                // reclaimed before the menu loads.
                if (redrawNeeded) {
                    currentItem = findSpriteOrPending((byte) 5, true);
                    activeBallSprite = findSpriteOrPending((byte) 126, true);
                    clearSprites();

                    title = "Initializing";
                    status = "Loading Menus";

                    deferSprite(currentItem);
                    addItem(currentItem);
                    deferSprite(activeBallSprite);
                    addItem(activeBallSprite);
                    activeBallSprite = null;
                } else {
                    currentItem = findSpriteOrPending((byte) 5, true);
                    clearSprites();
                    // Runtime.gc only requests collection, but it runs here after the old screen's
                    // sprites have been released.
                    Runtime.getRuntime().gc();

                    title = "Exiting";
                    status = "Loading Menus";

                    deferSprite(currentItem);
                    addItem(currentItem);
                }

                initMenuItems();

                showPrompt(0, 15, title, status);

                // The menu sprite is added only when leaving screen 109.
                if (screenId == 109) {
                    addMenuSprite();
                }
                commitScreen(true);

                buildMainMenu();
                tickAnimation();

                // redrawNeeded is cleared before the sound question, so the question is built only
                // on this first pass.
                if (redrawNeeded) {
                    redrawNeeded = false;

                    showDialog(97);
                    return;
                }

                // A paused game returns to screen 60 when holeStrokes is 2 and to screen 14
                // otherwise. An unpaused game goes to screen 13.
                if (isPaused) {
                    redrawNeeded = false;

                    if (holeStrokes == 2) {
                        screenId = 60;
                    } else {
                        screenId = 14;
                    }

                    setAppState((byte) 2);
                    changeScreen(screenId);
                    setGameState((byte) 34);
                    setSpriteActive(2, true);
                    return;
                }

                redrawNeeded = false;
                screenId = 13;
                setAppState((byte) 2);
                changeScreen(screenId);
                setGameState((byte) 34);
                setSpriteActive(2, true);
                return;
            }

            // Reset order: ads are cleared, stores deleted and state reset first. Defaults are
            // saved next, and course and game data are reloaded last. The tickAnimation calls
            // between the slow steps keep the loading screen moving.
            case 33: // reset game
                currentItem = findSpriteOrPending((byte) 5, true);
                addItem(currentItem);
                showPrompt(0, 3, "", "Resetting");
                commitScreen(true);

                tickAnimation();

                AdResource.clearAll();
                RecordStoreManager.deleteAllStores();
                ClassicGolf.resetState();
                tickAnimation();

                RecordStoreManager.saveUserSettings();
                tickAnimation();

                loadCourseData(true);
                tickAnimation();
                loadGameData();
                setGameState((byte) 30);
                return;

            case 38:
                // While ballState is 2, courseWidth grows by one every fifth frame. Otherwise
                // cursorX3 takes bytesRead, truncated to a short.
                if (ballState == 2 && frame % 5 == 0) {
                    courseWidth++;
                    return;
                }
                cursorX3 = (short) bytesRead;
                return;

            case 39:
                RecordStoreManager.saveUserSettings();
                // Each remaining entry of resourceData is processed in turn: lastIndex advances
                // and the next update starts. The code below runs only after the last entry.
                if (resourceData != null && lastIndex + 1 < resourceData.length) {
                    lastIndex++;
                    beginUpdate();
                    return;
                }

                if (ballMoving) {
                    showOptionList((byte) 13, courseNames);
                    setGameState((byte) 34);
                    return;
                }

                // Entry code 7 installs the downloaded course from the response body. The cached
                // texts are then cleared so they are rebuilt from the new data.
                if (resourceData[lastIndex] == 7) {
                    setStage(1, 0, 16);
                    showMessageAndRepaint("Updating", "Installing Course", true);
                    tickAnimation();
                    RecordStoreManager.importCourse(courseMap.responseBody);
                    tickAnimation();
                    RecordStoreManager.loadCourseIndex();
                    tickAnimation();
                    helpText = null;
                    infoText = null;
                    playerName = null;
                    courseName = null;
                    setStage(3, 0, 0);
                }

                // Clears the update state; lastIndex -1 means no entry has been taken yet.
                resourceData = null;
                lastIndex = -1;
                courseMap = null;

                // musicTrack chooses the return screen: 1 goes to screen 101, 5 to option list 32,
                // 2 to screen 63, and 3 or 4 to screen 67. Any other value goes back to course
                // list 13.
                if (musicTrack == 1) {
                    changeScreen((byte) 101);
                    setGameState((byte) 34);
                    return;
                }

                if (musicTrack == 5) {
                    showOptionList((byte) 32, courseNames);
                    setGameState((byte) 34);
                    return;
                }

                if (musicTrack == 2) {
                    changeScreen((byte) 63);
                    setGameState((byte) 34);
                    return;
                }

                if (musicTrack != 3 && musicTrack != 4) {
                    showOptionList((byte) 13, courseNames);
                    setGameState((byte) 34);
                    break;
                }

                changeScreen((byte) 67);
                setGameState((byte) 34);
                return;

            case 40:
                RecordStoreManager.saveUserSettings();
                if (ClassicGolf.dataReady && !ClassicGolf.adsEnabled) {
                    settingsChanged = false;
                }
                inputField = null;
                changeScreen((byte) 111);
                setGameState((byte) 34);
                // Text entry used another displayable, so the canvas is made current again here.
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
        // After a quit request, no loading step runs.
        if (quitRequested) {
            return;
        }

        switch (drawMode) {
            case 20:
                // Get information about platform
                layoutScreen();
                screenHistory = new Sprite[0];
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                fonts = new TextRenderer[8];
                loadSpriteImages(0);
                cache = new Object[5];
                setGameState((byte) 21);
                break;

            case 21:
                currentItem = new Sprite((byte) 4, (byte) 1);

                // Load intro logo
                backBuffer = loadImageFromPak("maui-logo.png");
                currentItem.image = backBuffer;
                currentItem.setPosition(centerX3, 0);
                currentItem.align = 0;
                currentItem.visible = true;
                currentItem.updateSize();

                addItem(currentItem);
                commitScreen(false);

                setGameState((byte) 25);
                break;

            case 22:
                clearSprites();
                initMenuItems();
                showPrompt(0, 1, "Initializing", "Loading Game Assets");

                currentItem = new Sprite((byte) 5, (byte) 1);

                // Load splash image
                backBuffer = loadImageFromPak("course-splash.png");
                currentItem.image = backBuffer;
                currentItem.setPosition(centerX3, animFrame);
                currentItem.align = 0;
                currentItem.visible = true;
                currentItem.anchor = 3;
                currentItem.updateSize();

                addItem(currentItem);

                // Load club logo
                currentItem = new Sprite((byte) 126, (byte) 1);
                backBuffer = loadImageFromPak("hgc_logo.png");
                currentItem.image = backBuffer;
                currentItem.setPosition(centerX3, menuY);
                currentItem.align = 0;
                currentItem.visible = true;
                currentItem.anchor = 17;
                currentItem.updateSize();

                addItem(currentItem);
                commitScreen(true);
                tickAnimation();

                setGameState((byte) 25);
                // State 25 runs while state 23 waits for a deadline 1300 ms ahead. Step 23 queues
                // step 24 the same way.
                setPendingState((byte) 23, System.currentTimeMillis() + 1300L);
                break;

            case 23:
                loadSpriteImages(1);
                setGameState((byte) 25);
                setPendingState((byte) 24, System.currentTimeMillis() + 1300L);
                break;

            case 24:
                loadCourseData(true);
                loadGameData();
                setAppState((byte) 2);
                setGameState((byte) 30);
                break;

            // Slide the intro logo down
            case 25:
                currentItem = findActiveSprite((byte) 4);
                if (currentItem != null) {
                    // Fixed-point step in 16.16 format: 131072 is 2 << 16, so the logo moves down
                    // 2 pixels per tick. The integer part (fixedY >> 16) is clamped to animFrame,
                    // so the slide ends exactly there; with animFrame 60 it stops after 30 ticks
                    // from 0.
                    currentItem.fixedY = currentItem.fixedY + 131072;
                    if (currentItem.fixedY >> 16 >= animFrame) {
                        currentItem.fixedY = animFrame << 16;
                    }
                }
                break;

            default:
                break;
        }

        // Statics are released after every loading step, so loaded images are held only by their
        // sprites.
        backBuffer = null;
        currentItem = null;
        secondBallSprite = null;
    }

    /**
     * Builds a yes/no question screen.
     */
    private void showDialog(int dialogId) {
        int top = infoY - 40;
        int x = GolfCanvas.centerX3;
        int nextState = -1;
        // Each dialog id selects its text and the game state that handles the answer: 97 goes to
        // 31, 38 to 35, 102 to 36 and 103 to 37. Any other id adds no text and sets state (byte)
        // -1.
        if (dialogId == 97) {
            // Lines are stacked downward from infoY - 40, each placed below the height of the
            // previous label plus a 4-pixel gap.
            currentItem = createLabel("Do you want to", (byte) -1, (byte) 3, x, top);
            int line2 = top + currentItem.height + 4;
            currentItem = createLabel("enable sound?", (byte) -1, (byte) 3, x, line2);
            int yesY = line2 + currentItem.height + 4;
            currentItem = createLabel("Yes", (byte) 6, (byte) 6, x, yesY);
            currentItem = createLabel("No", (byte) 7, (byte) 6, x, yesY + currentItem.height + 4);
            nextState = 31;
        } else if (dialogId == 38) {
            currentItem = createLabel("Are you sure", (byte) -1, (byte) 3, x, top);
            int line2 = top + currentItem.height + 4;
            currentItem = createLabel("you want to reset?", (byte) -1, (byte) 3, x, line2);
            int yesY = line2 + currentItem.height + 4;
            currentItem = createLabel("Yes", (byte) 6, (byte) 6, x, yesY);
            int noY = yesY + currentItem.height + 4;
            currentItem = createLabel("No", (byte) 7, (byte) 6, x, noY);
            int note1Y = noY + currentItem.height + 5;
            // The reset note uses font index 2, with 5 pixels above it and 2 pixels between its
            // lines.
            currentItem = createLabel("(All highscores, ads,", (byte) 38, (byte) 3, x, note1Y);
            int note2Y = note1Y + currentItem.height + 2;
            currentItem.fontIndex = 2;
            currentItem = createLabel("name, telephone number", (byte) 38, (byte) 3, x, note2Y);
            int note3Y = note2Y + currentItem.height + 2;
            currentItem.fontIndex = 2;
            currentItem = createLabel("will be reset.)", (byte) 38, (byte) 3, x, note3Y);
            currentItem.fontIndex = 2;
            nextState = 35;
        } else if (dialogId == 102) {
            currentItem = createLabel("Are you sure you", (byte) -1, (byte) 3, x, top);
            int line2 = top + currentItem.height + 4;
            currentItem = createLabel("want to delete course?", (byte) -1, (byte) 3, x, line2);
            int yesY = line2 + currentItem.height + 4;
            currentItem = createLabel("Yes", (byte) 6, (byte) 6, x, yesY);
            currentItem = createLabel("No", (byte) 7, (byte) 6, x, yesY + currentItem.height + 4);
            nextState = 36;
        } else if (dialogId == 103) {
            currentItem = createLabel("Are you sure you", (byte) -1, (byte) 3, x, top);
            int line2 = top + currentItem.height + 4;
            currentItem = createLabel("want to download course?", (byte) -1, (byte) 3, x, line2);
            int yesY = line2 + currentItem.height + 4;
            currentItem = createLabel("Yes", (byte) 6, (byte) 6, x, yesY);
            currentItem = createLabel("No", (byte) 7, (byte) 6, x, yesY + currentItem.height + 4);
            nextState = 37;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("6,7");
        placeItemPair((byte) 12, menuY2, baseY);
        setNavigation(true, false, true, buffer.toString(), (byte) 6);
        setAppState((byte) 1);
        setGameState((byte) nextState);
    }

    /**
     * Lists the installed courses with their sizes.
     */
    private void showCourseList() {
        RecordStoreManager.loadCourseIndex();
        int space;
        // Free space in thousands of bytes, rounded down: 250,000 bytes shows as "250K".
        int kilobytes = (space = RecordStoreManager.availableSpace()) / 1000;
        currentItem = createLabel("Available Courses", (byte) -1, (byte) 3, centerX3, 5);
        currentItem.anchor = 17;
        currentItem = createLabel(new StringBuffer().append("Space Available ").append(kilobytes).append("K").toString(),
                (byte) -1, (byte) 3, centerX3, 5 + currentItem.height + 2);
        currentItem.anchor = 17;
        int count = 0;
        int rowY = 45;
        StringBuffer buffer = new StringBuffer();
        String[] entries;
        if ((entries = toStringArray(RecordStoreManager.courseEntries())) != null) {
            for (int i = 0; i < entries.length; i++) {
                // Item ids are 80 + row. The byte cast keeps them positive only up to row 47
                // (127); from row 48 on they wrap to negative values. showCourseDetail recovers
                // the row as id - 80.
                byte itemId = (byte) (80 + (byte) i);
                String[] fields;
                String name;
                currentItem = createLabel(name = (fields = splitString(entries[i], ","))[0], itemId, (byte) 6, 15, rowY);
                currentItem.anchor = 20;
                rowY = rowY + currentItem.height + 2;
                if (i >= 1) {
                    buffer.append(",");
                }
                buffer.append(itemId);
            }
            // The size column keeps its own y counter from 45, so each size lines up with its name
            // row when both labels have the same height. The third ',' field of an entry is its
            // size.
            int sizeX = screenWidth - 5;
            int sizeY = 45;
            for (int i = 0; i < entries.length; i++) {
                String[] fields = splitString(entries[i], ",");
                String size;
                currentItem = createLabel(size = new StringBuffer().append(fields[2]).append("K").toString(), (byte) -1,
                        (byte) 6, sizeX, sizeY);
                currentItem.anchor = 24;
                sizeY = sizeY + currentItem.height + 2;
            }
        }
        placeItemPair((byte) 11, tick, baseY);
        placeItemPair((byte) 75, menuY2, baseY);
        screenId = 101;
        // With no courses, the id list is empty and nothing can be selected.
        setNavigation(false, false, true, buffer.toString(), (byte) 80);
        bufferCount = 98;
    }

    /**
     * Shows the record for the selected item, or for the active item
     * when {@code itemId} is -1.
     */
    private static void showCourseDetail(int itemId) {
        int offset = 0;
        int index;
        if (itemId == -1) {
            // -1 means "use the active item". Either way the row index is the item id minus 80,
            // matching the ids handed out by showCourseList.
            index = activeItem.id - 80;
            menuBottom = activeItem.id;
        } else {
            index = itemId - 80;
            menuBottom = itemId;
        }
        screenId = 116;
        currentRecord = AdResource.find(-1, holeScores[index]);
        currentRecord.load();
        // Each visit counts one view, and the count is saved at once.
        currentRecord.viewCount++;
        currentRecord.save();
        // Appending to a StringBuffer always yields a String, and a null label becomes the text
        // "null".
        playerName = new StringBuffer().append(currentRecord.label).append("").toString();
        courseName = new StringBuffer().append(currentRecord.description).append("").toString();
        splitString(new String(currentRecord.payload), "|");
        short parentId = currentRecord.id;
        Vector vector = new Vector();
        AdResource.query(new StringBuffer().append("parentId=").append(parentId).toString(), vector);
        // Uses the first record whose parentId matches. An empty result makes elementAt(0) throw.
        currentRecord = (AdResource) vector.elementAt(0);
        currentRecord.load();
        activeOverlay = new Sprite((byte) 117, (byte) 1);
        // The image is decoded from the record payload, and then the payload reference is dropped
        // so the bytes are held only by the image.
        activeOverlay.image = Image.createImage(currentRecord.payload, 0, currentRecord.payload.length);
        currentRecord.payload = null;
        activeOverlay.record = currentRecord;
        activeOverlay.setPosition(centerX3, 0);
        activeOverlay.anchor = 17;
        activeOverlay.updateSize();
        currentItem = createSprite((byte) 115, (byte) 4, null, null, centerX3, animFrame - 30, (byte) 10, 17);
        currentItem.width = contentWidth;
        currentItem.height = animFrame;
        setItemText(currentItem, "");
        currentItem.visible = true;
        currentItem.fontIndex = 4;
        addItem(currentItem);
        placeItemPair((byte) 11, tick, baseY);
        placeItemPair((byte) 77, menuY2, baseY);
        commitScreen(true);
        resetSelection();
        setGameState((byte) 26);
        bufferCount = 32;
    }

    /**
     * Builds the options screen (sound toggle and reset).
     */
    private void showSettingsMenu() {
        int x = GolfCanvas.centerX3;
        int top = infoY - 40;
        String soundText = new StringBuffer().append("Sound: ").append(ClassicGolf.sound).toString();
        new StringBuffer().append("Vibrate: ").append(ClassicGolf.vibrate).toString();
        String[] labels = {soundText, "Reset"};
        byte[] ids = {36, 38};
        StringBuffer buffer = new StringBuffer();
        currentItem = createLabel(soundText, (byte) 36, (byte) 6, x, top);
        currentItem = createLabel("Reset", (byte) 38, (byte) 6, x, top + currentItem.height + 2);
        buffer.append("36,38");
        placeItemPair((byte) 11, tick, baseY);
        addMenuSprite();
        bufferCount = 20;
        setNavigation(true, false, true, buffer.toString(), (byte) 36);
    }

    /**
     * Returns the comma-separated entries whose third ':' field is not "0".
     */
    private static String activeEntries() {
        StringBuffer buffer = new StringBuffer();
        // An empty list returns an empty string without splitting.
        if (ClassicGolf.entryList.length() > 0) {
            String[] entries = splitString(ClassicGolf.entryList, ",");
            for (int i = 0; i < entries.length; i++) {
                if (i >= 1) {
                    buffer.append(",");
                }
                String[] fields;
                // An entry is kept only when its third ':' field is not "0". An entry with fewer
                // than three fields throws ArrayIndexOutOfBoundsException.
                if (!(fields = splitString(entries[i], ":"))[2].equals("0")) {
                    buffer.append(entries[i]);
                }
            }
        }
        return buffer.toString();
    }
}
