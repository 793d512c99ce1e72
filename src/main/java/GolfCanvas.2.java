import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Most state is in static fields, so it is shared by every instance and by static helpers such as
 * loadGameData.
 */
public final class GolfCanvas extends GameCanvas implements Runnable, CommandListener {
    public static ClassicGolf midlet = null;
    public static boolean busy = false;
    public static int frameCount = 0;
    public static Sprite currentItem = null;
    public static Sprite ballSprite = null;
    public static Sprite ballSprite2 = null;
    public static Image backBuffer = null;
    public static Graphics graphics = null;
    public static int currentState = -1;
    public static int cursorColumn = -1;
    public static int clipX = -1;
    public static int clipY = -1;
    public static int clipW = -1;
    public static int clipH = -1;
    public static Sprite[] screenHistory = null;
    public static TextRenderer[] fonts = null;
    public static short cursorWidth;
    public static byte screenId;
    public static int frame;
    public static int tick;
    public static int bufferCount;
    public static int cursor;
    public static int lineStart;
    public static int keyHeldCount;
    public static int lineCount;
    public static int contentWidth;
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
    public static boolean inputEnabled;
    public static byte appState2;
    public static byte drawMode;
    public static byte delayedAction;
    public static long actionDeadline;
    public static int titleY;
    public static int infoY;
    public static Sprite activeOverlay;
    public static int stage;
    public static boolean paused;
    public Padding hole;
    public Padding ball;
    public short[] holeX;
    public short[] holeY2;
    public byte[] holePar;
    public short[] frontNineScore = new short[2];
    public static int holdCount;
    public static Image cursorImage;
    public static Image imgMeterTab;
    public static Image bottomBarImage;
    public static Image bottomBarKnob;
    public static Image grassTile;
    public static Image bgImage;
    public static Image arrowIcon;
    public static Image arrowIconFlipped;
    public static Image bottomImage;
    public static int viewWidth;
    public static int[][] holeScores2;
    public static int[][] holeTotals;
    public static String[] cellTexts;
    private static int inIndex;
    private static int currentHoleStart;
    public static int activeBallIndex;
    public static int ballCount2;
    public static int currentHoleIndex;
    public static int lastState;
    public static boolean ballMoving2;
    public static int animStep;
    private static int aimTimer;
    private static int progressB;

    private void drawHoleInfo() {
        // In MIDP Graphics anchors, 3 is HCENTER|VCENTER, 17 is TOP|HCENTER, 20 is TOP|LEFT and 36
        // is BOTTOM|LEFT.
        graphics.drawImage(bgImage, centerX3, animFrame, 3);
        graphics.drawImage(arrowIcon, centerX3, titleY, 3);
        int rowHeight = fonts[1].getFontHeight();
        int centerX = centerX3;
        int top = infoY;
        Object placeholder = null;
        // currentHoleIndex counts from 0, so the displayed number is one higher.
        String holeText = new StringBuffer().append("Hole: ").append(currentHoleIndex + 1).toString();
        drawTextWidth(graphics, holeText, centerX, top, 17);
        int second = top + rowHeight;
        String parText = new StringBuffer().append("Par: ").append(holePar[currentHoleIndex]).toString();
        drawTextWidth(graphics, parText, centerX, second, 17);
        int third = second + rowHeight;
        String yardsText = new StringBuffer().append("Yards: ").append(holeY2[currentHoleIndex]).toString();
        drawTextWidth(graphics, yardsText, centerX, third, 17);
        // The overlay goes 2 px below the third row, plus 8 more.
        int fourth = third + rowHeight + 2;
        if (activeOverlay != null) {
            graphics.drawImage(activeOverlay.image, centerX3, fourth + 8, 17);
        }
    }

    /**
     * This draws a scorecard grid 22 px per row. The first four rows hold hole numbers, holeX,
     * holeY2 and par. The next four rows hold the players' scores, and 7 columns start at
     * currentHoleStart. The column at inIndex shows "In" totals and the columns after it show
     * "Out".
     */
    private void drawScorecard() {
        int startX = graphics.getTranslateX();
        int startY = graphics.getTranslateY();
        int tileWidth = grassTile.getWidth();
        int tileHeight = grassTile.getHeight();
        int innerW = tileWidth - 2;
        int innerH = tileHeight - 4;
        int advance = 0;
        int lineHeight2t = 22;
        // This local copy shadows the static field for the rest of the method.
        int inIndex = GolfCanvas.inIndex;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (activeOverlay != null) {
            graphics.drawImage(activeOverlay.image, viewWidth / 2, 1, 17);
            // Content starts 30 px down whether or not an overlay is drawn, so the grid does not
            // move.
            graphics.translate(0, 30);
        } else {
            graphics.translate(0, 30);
        }
        int baseX = graphics.getTranslateX();
        int baseY = graphics.getTranslateY();
        // The clip is saved here because the tile background narrows it, and it is restored before
        // the text is drawn.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        int pad = 0;
        // background tiles: two full tiles, then a half-shifted one
        for (int k = 0; k < 2; k++) {
            // The clip trims 1 px from the tile's sides and 2 px from its top and bottom. Tiles
            // spaced innerW apart then meet without the trimmed edges.
            graphics.setClip(pad + 1, 2, innerW, innerH);
            graphics.drawImage(grassTile, 0, 0, 20);
            if (k < 1) {
                graphics.translate(innerW, 0);
            }
        }
        graphics.translate(innerW / 2, 0);
        graphics.setClip(pad + 1, 2, innerW, innerH);
        graphics.drawImage(grassTile, 0, 0, 20);
        // This undoes the half-tile shift when placing the value columns.
        int offsetX = -(innerW / 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int n = 0; n < 7; n++) {
            graphics.translate(tileWidth, 0);
            graphics.drawImage(grassTile, 0, 0, 20);
        }
        // translate is cumulative, so this returns the origin to the base saved after the 30 px
        // shift.
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        graphics.setClip(clipX, clipY, clipW, clipH);
        for (int n = 0; n < 4; n++) {
            drawTextFont(graphics, GameStrings.modeNames[n], 4, 5, 20, 4);
            graphics.translate(0, lineHeight2t);
        }
        for (int n = 0; n < ballCount2; n++) {
            drawTextFont(graphics, cellTexts[n], 4, 5, 20, 4);
            graphics.translate(0, lineHeight2t);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        // This is the first value column's x; anchor 17 centers the text on it. With tileWidth 30,
        // innerW is 28, offsetX is -14 and x is 87.
        graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, 0);
        for (int n = 0; n < 7; n++) {
            int col = n + currentHoleStart;
            if (n < inIndex) {
                drawTextFont(graphics, String.valueOf(col + 1), 0, 5, 17, 4);
            } else if (n == inIndex) {
                drawTextFont(graphics, "In", 0, 5, 17, 4);
            } else {
                drawTextFont(graphics, "Out", 0, 5, 17, 4);
            }
            graphics.translate(tileWidth, 0);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, lineHeight2t);
        for (int n = 0; n < 7; n++) {
            int col = n + currentHoleStart;
            if (n < inIndex) {
                drawTextFont(graphics, new StringBuffer().append(holeX[col]).append("").toString(), 0, 5, 17, 4);
            }
            graphics.translate(tileWidth, 0);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, lineHeight2t * 2);
        for (int n = 0; n < 7; n++) {
            int col = n + currentHoleStart;
            if (n < inIndex) {
                drawTextFont(graphics, new StringBuffer().append(holeY2[col]).append("").toString(), 0, 5, 17, 4);
            }
            graphics.translate(tileWidth, 0);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, lineHeight2t * 3);
        for (int n = 0; n < 7; n++) {
            int col = n + currentHoleStart;
            if (n < inIndex) {
                drawTextFont(graphics, new StringBuffer().append(holePar[col]).append("").toString(), 0, 5, 17, 4);
            } else if (n == inIndex) {
                drawTextFont(graphics, String.valueOf(frontNineScore[0]), 0, 5, 17, 4);
            } else {
                drawTextFont(graphics, String.valueOf(frontNineScore[1]), 0, 5, 17, 4);
            }
            graphics.translate(tileWidth, 0);
        }
        graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        // Player score rows are 4..7. The origin is reset after each row, so every row starts from
        // the base.
        for (int n = 0; n < 4; n++) {
            graphics.translate(3 * tileWidth + tileWidth / 2 - 4 + offsetX, lineHeight2t * (4 + n));
            for (int col = 0; col < 7; col++) {
                int colIdx = col + currentHoleStart;
                if (col < inIndex) {
                    drawTextFont(graphics, new StringBuffer().append(holeScores2[n][colIdx]).append("").toString(), 0, 5, 17, 4);
                } else if (col == inIndex) {
                    drawTextFont(graphics, String.valueOf(holeTotals[n][0]), 0, 5, 17, 4);
                } else {
                    drawTextFont(graphics, String.valueOf(holeTotals[n][1]), 0, 5, 17, 4);
                }
                graphics.translate(tileWidth, 0);
            }
            graphics.translate(-(graphics.getTranslateX() - baseX), -(graphics.getTranslateY() - baseY));
        }
        // This restores the translation the method started with, so the caller's origin is
        // unchanged. The clip is set to the full screen, not to the saved clip.
        graphics.translate(-(graphics.getTranslateX() - startX), -(graphics.getTranslateY() - startY));
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawStateOverlay() {
        if (paused) {
            drawCourseView();
            return;
        }
        switch (stage) {
            case 1:
                drawCourseView();
                // This sets the meter step used by stages 3 and 4: a step of 16 moves the marker 8
                // px per frame.
                ball.right = 1;
                animStep = 16;
                return;
            case 2:
                drawCourseView();
                return;
            case 3:
                // ballMoving2 makes the full course redraw happen once. After that only the meter
                // strip is repainted, and the rest of the screen keeps the pixels from earlier
                // frames.
                if (ballMoving2) {
                    drawCourseView();
                    ballMoving2 = false;
                }
                graphics.setClip(12, 74, 10, 60);
                graphics.drawImage(cursorImage, 12, 74, 20);
                // The tab's y is 129 - aimTimer/2, so aimTimer 100 puts it at 79. The bounce below
                // keeps aimTimer/2 roughly within 5..54, inside the 74..134 clip.
                graphics.setClip(12, 49 - aimTimer / 2 + 80, 10, 5);
                graphics.drawImage(imgMeterTab, 12, 49 - aimTimer / 2 + 80, 20);
                if (activeOverlay != null) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(activeOverlay.image, centerX3, animFrame, 3);
                }
                // The step is flipped after adding, so the value may already be one step past a
                // limit when it turns.
                aimTimer += animStep;
                // the meter marker bounces back at either end
                if (aimTimer / 2 >= 54 || aimTimer / 2 <= 5) {
                    animStep = -animStep;
                    return;
                }
                return;
            case 4:
                if (ballMoving2) {
                    drawCourseView();
                    ballMoving2 = false;
                }
                graphics.setClip(58, 190, 60, 10);
                graphics.drawImage(bottomBarImage, 58, 190, 20);
                // The knob's x is 85 + progressB/2. The bounce below holds progressB/2 near
                // -25..25, which is about x 60..110 inside the bar at 58..118.
                graphics.setClip(progressB / 2 + 85, 190, 5, 10);
                graphics.drawImage(bottomBarKnob, progressB / 2 + 85, 190, 20);
                if (activeOverlay != null) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(activeOverlay.image, centerX3, animFrame, 3);
                }
                progressB += animStep;
                if (progressB / 2 >= 25 || progressB / 2 <= -25) {
                    animStep = -animStep;
                    return;
                }
                return;
            case 5:
                drawCourseView();
                ballMoving2 = false;
                return;
            case 6:
                drawCourseView();
                return;
            case 7:
                drawHeader();
                drawFlagMarker();
                break;
            case 8:
            case 9:
                drawCourseView();
                if (lastState == 8) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawTextFont(graphics, "Hit Tree", centerX3, animFrame, 3, 1);
                    return;
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawTextFont(graphics, "Hit Tree", centerX3, animFrame, 3, 1);
                    return;
                }
            case 10:
                drawHeader();
                drawFlagMarker();
                // diff is the stored count plus one minus par, so a stored 3 on a par 4 gives 0
                // and shows the par message; the stored count is one below the strokes taken.
                int diff = holeScores2[activeBallIndex][currentHoleIndex] + 1 - holePar[currentHoleIndex];
                System.out.println(new StringBuffer().append("issue ").append(diff).append(" score=").append(holeScores2[activeBallIndex][currentHoleIndex]).append(" par=").append(holePar[currentHoleIndex]).toString());
                graphics.setColor(16777215);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int baseY = animFrame + 16;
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
                        if (diff > 0) {
                            title = "Not so good.";
                            subtitle = "Keep practicing.";
                        } else {
                            title = "Excellent";
                            subtitle = "";
                        }
                        // This only runs in the default branch, so "Hole in One" appears only when
                        // diff is outside -3..3, for example a stored 0 on a par 5 gives diff -4.
                        if (holeScores2[activeBallIndex][currentHoleIndex] == 0) {
                            title = "Hole in One";
                            subtitle = "";
                            break;
                        }
                        break;
                }
                drawTextFont(graphics, title, centerX3, baseY, 3, 1);
                drawTextFont(graphics, subtitle, centerX3, baseY + 14, 3, 1);
                return;
            case 11:
                drawCourseView();
                drawTextFont(graphics, "Hit Rough", centerX3, animFrame, 3, 1);
                return;
            case 12:
                drawCourseView();
                int estimate;
                // the high word of the packed result is the distance to the hole
                if ((estimate = (int) ((distanceAndAngle(ball.left, ball.top, hole.left, hole.top) >> 32 & ~0L) * 2L) / 3) <= 45) {
                    drawTextFont(graphics, "Hit Green", centerX3, animFrame, 3, 1);
                } else {
                    drawTextFont(graphics, "Hit Fairway", centerX3, animFrame, 3, 1);
                }
                holdCount--;
                return;
            case 13:
                drawCourseView();
                drawTextFont(graphics, "Hit Bunker", centerX3, animFrame, 3, 1);
                return;
            case 14:
                drawCourseView();
                drawTextFont(graphics, "Water Hazard", centerX3, animFrame, 3, 1);
                return;
            case 15:
                drawCourseView();
                drawTextFont(graphics, GameStrings.badShotMessages[0], centerX3, animFrame, 3, 1);
                drawTextFont(graphics, GameStrings.badShotMessages[1], centerX3, animFrame + 14, 3, 1);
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

    private void drawPlayfield() {
        // This shows a single white frame, then moves straight to state 20.
        if (drawMode == 19) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            setGameState((byte) 20);
            return;
        }
        // Mode 50 saves the clip first, because the overlay drawing changes the clip.
        if (drawMode == 50) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();
            drawStateOverlay();
            return;
        }
        if (drawMode == 26 || screenId == 99 || screenId == 101 || screenId == 111) {
            if (screenId != 116) {
                graphics.setColor(7498328);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(arrowIconFlipped, 1, 10, 20);
                graphics.setColor(15515686);
                graphics.fillRect(5, 12, 1, screenHeight - 24);
                graphics.drawImage(bottomImage, 1, screenHeight - 10, 36);
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (activeOverlay != null) {
                    currentState = activeOverlay.centerX;
                    cursorColumn = activeOverlay.centerY;
                    graphics.drawImage(activeOverlay.image, currentState, cursorColumn, activeOverlay.anchor);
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
        if (screenHistory != null) {
            for (int i = 0; i < screenHistory.length; i++) {
                // Each sprite starts from the clip saved above, so a clip set while drawing one
                // sprite does not cut the next.
                graphics.setClip(clipX, clipY, clipW, clipH);
                ballSprite2 = screenHistory[i];
                if (ballSprite2.visible) {
                    currentState = ballSprite2.centerX;
                    cursorColumn = ballSprite2.centerY;
                    if (ballSprite2.type == 1) {
                        graphics.drawImage(ballSprite2.image, currentState, cursorColumn, ballSprite2.anchor);
                    } else if (ballSprite2.type == 3 || ballSprite2.type == 6) {
                        fonts[ballSprite2.fontIndex].drawText(ballSprite2.text, currentState, cursorColumn, ballSprite2.anchor, graphics, fonts[ballSprite2.fontIndex].color, fonts[ballSprite2.fontIndex].spacing);
                    } else if (ballSprite2.type == 4) {
                        if (ballSprite2.items != null) {
                            graphics.translate(marginX, marginY);
                            String item = null;
                            int count = keyHeldCount;
                            // Clamp the visible rows so they stop at lineCount. With lineCount 10,
                            // lineStart 8 and keyHeldCount 5, only 2 rows are drawn. If lineStart
                            // is past lineCount the count goes negative and nothing is drawn.
                            if (lineStart + count > lineCount) {
                                count = lineCount - lineStart;
                            }
                            for (int row = 0; row < count; row++) {
                                item = ballSprite2.items.elementAt(row + lineStart).toString();
                                fonts[ballSprite2.fontIndex].drawText(item, currentState, cursorColumn, ballSprite2.anchor, graphics, fonts[ballSprite2.fontIndex].color, fonts[ballSprite2.fontIndex].spacing);
                                // cursorColumn is a shared static and is moved down one lineHeight
                                // per row, so it ends below the last row drawn.
                                cursorColumn += lineHeight;
                            }
                            graphics.translate(-marginX, -marginY);
                        }
                    } else if (ballSprite2.type == 7) {
                        graphics.drawImage(ballSprite2.image, currentState, cursorColumn, ballSprite2.anchor);
                    } else if (ballSprite2.type == 5) {
                        ballSprite2.paint();
                    } else if (ballSprite2.type == 11) {
                        graphics.setColor(0);
                        // The 15x17 black box is drawn 2 px higher than the sprite's center, and
                        // the translation is restored right after.
                        graphics.translate(0, -2);
                        graphics.fillRect(currentState - 7, cursorColumn - 7, 15, 17);
                        graphics.translate(0, 2);
                    }
                }
            }
        }
    }

    private void drawErrorScreen() {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(16711680);
        graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        graphics.drawString("GameError", 1, 1, 20);
        if (error != null) {
            graphics.drawString(error.toString(), 1, 12, 20);
        } else {
            graphics.drawString("Unexpected Condition", 1, 12, 20);
        }
        graphics.drawString(new StringBuffer().append("Message ").append(errorMessage).toString(), 1, 24, 20);
        graphics.drawString(new StringBuffer().append("AppState ").append(appState).toString(), 1, 36, 20);
        graphics.drawString(new StringBuffer().append("GameState ").append(cameraOffsetY).toString(), 1, 48, 20);
        graphics.drawString("Press OK to continue.", getWidth() / 2, 120, 17);
    }

    private static void loadGameData() {
        try {
            showPrompt(0, 3, "Initializing", "Installing Matrix");
            AdResource.loadMetaData();
            // nothing installed yet: import the bundled default package
            if (AdResource.adCount < 0) {
                byte[] bs = readResource("defaultPackage-US.dat");
                tickAnimation();
                AdResource.importData(bs);
                tickAnimation();
                AdResource.loadMetaData();
            } else {
                // Both branches call tickAnimation three times, so the progress display advances
                // the same amount either way.
                tickAnimation();
                tickAnimation();
            }
            tickAnimation();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void tickGame() throws Exception {
        // A delayed action fires on the first tick at or after its deadline. Both fields are reset
        // so it fires only once, and the rest of that tick is skipped.
        if (actionDeadline > 0L && System.currentTimeMillis() >= actionDeadline) {
            setGameState(delayedAction);
            delayedAction = -1;
            actionDeadline = -1L;
            return;
        }
        // -999 marks input handling as off. It keeps running only while inputEnabled is set again
        // between ticks; a tick without it switches handling off.
        if (delay != -999) {
            handleInput();
            if (inputEnabled) {
                inputEnabled = false;
            } else {
                delay = -999;
                inputEnabled = false;
            }
        }
        switch (appState2) {
            case 0:
                tickSceneA();
                break;
            case 1:
            case 2:
                tickSceneB();
                break;
            case 3:
                tickSceneC();
                break;
            default:
                break;
        }
        if (screenHistory != null) {
            for (int i = 0; i < screenHistory.length; i++) {
                screenHistory[i].update();
                // positions are kept as 16.16 fixed point
                if (screenHistory[i].type == 8) {
                    // Shifting right by 16 drops the fraction, so 327680 gives 5. The shift is
                    // arithmetic, so a negative fraction rounds down to -1. Types 8 and 9 are
                    // placed relative to centerX3 and animFrame; other types use absolute screen
                    // positions.
                    screenHistory[i].centerX = (screenHistory[i].fixedX >> 16) + centerX3;
                    screenHistory[i].centerY = (screenHistory[i].fixedY >> 16) + (animFrame + 60);
                } else if (screenHistory[i].type == 9) {
                    screenHistory[i].centerX = (screenHistory[i].fixedX >> 16) + centerX3;
                    screenHistory[i].centerY = (screenHistory[i].fixedY >> 16) + animFrame;
                } else {
                    screenHistory[i].centerX = screenHistory[i].fixedX >> 16;
                    screenHistory[i].centerY = screenHistory[i].fixedY >> 16;
                }
            }
        }
        // Per-tick references are cleared at the end of every tick.
        currentItem = null;
        ballSprite2 = null;
        backBuffer = null;
        frameCount++;
        // frameCount wraps back to 0 after 10000, so it stays in 0..10000.
        if (frameCount > 10000) {
            frameCount = 0;
        }
    }
}
