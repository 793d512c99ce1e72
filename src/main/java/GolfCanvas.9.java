import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GolfCanvas extends GameCanvas implements Runnable, CommandListener {

    public static ClassicGolf midlet = null;
    public static Popup popup = null;
    public static int selectedIndex = -1;
    public static int previousIndex = -1;
    public static int pendingIndex = -1;
    public static int highlightIndex = -1;
    public static Vector queue = new Vector<>();
    public static BitmapFont[] fonts = null;
    public static byte ballState;
    public static short cursorWidth;
    public static short cursorHeight;
    public static short cursorSpeed;
    public static int tick;
    public static String[] texts;
    public static int frame;
    private static Random random;
    public int cursorX;
    public int cursorY;
    public byte[][] tileMap;
    public byte[] holePars;
    public Padding[] balls;
    public int ballCount;
    public Padding hole;
    public ScoreRecord[] ballTypes;
    public int[] shotTypes = null;
    public int currentPlayer = -1;
    public Padding ball;
    public static int[] ballXs;
    public static int[] ballYs;
    public static boolean[] ballInPlay;
    public byte[] quarterSine;
    public int[] sineTable;
    public static int holdCount;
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
    public static int activeBallIndex;
    public static int ballCount2;
    public static int currentHoleIndex;
    public static int lastState;
    public static boolean ballMoving2;
    public static int animStep;
    private static int aimAngle;
    private static int aimTimer;
    private static int progressB;
    public static long bounceX;
    public static long bounceY;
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
    private static long heightFixed;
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
    public static int holeStrokes;
    public static boolean ballHidden;
    public static int lastHoleScore;

    private boolean selectNextPath() {
        boolean shouldHitOther = false;
        // The active ball's position is stored before any switch, so it is kept when another ball
        // is selected.
        ballXs[activeBallIndex] = ball.left;
        ballYs[activeBallIndex] = ball.top;
        if(ballCount2 > 1) {
            int best = 0;
            long minDist = distanceAndAngle(ballXs[0], ballYs[0], hole.left, hole.top) >> 32 & -1L;
            if(!ballInPlay[0])
                shouldHitOther = true;
            for(int i = 1; i < ballCount2; i++) {
                if(ballInPlay[i])
                    continue;
                shouldHitOther = true;
                long dist = distanceAndAngle(ballXs[i], ballYs[i], hole.left, hole.top) >> 32 & -1L;
                if(minDist < dist) {
                    best = i;
                    minDist = dist;
                }
            }

            activeBallIndex = best;
            ball.left = ballXs[activeBallIndex];
            ball.top = ballYs[activeBallIndex];
        }
        return shouldHitOther;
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
        // Load errors are swallowed, so the settings save still runs.
        refreshHoleState();
        SettingsStore.saveSettings(this, holeStrokes);
    }

    /**
     * cursorY is the map width and cursorX the map height in 16-pixel tiles. A negative target
     * becomes 0 and a target past the far edge becomes that edge. Current and target are both set,
     * so the view jumps instead of easing.
     */
    private void setViewTarget(int i, int j)
    {
        int k = cursorY * 16 - viewWidth;
        int l = cursorX * 16 - canvasHeight;
        cursorX2 = i >= 0 ? k >= i ? i : k : 0;
        cursorY2 = j >= 0 ? l >= j ? j : l : 0;
        holeX2 = cursorX2;
        holeY = cursorY2;
    }

    /**
     * Sets only the target, so updateView eases toward it.
     */
    private void setPanTarget(int i, int j)
    {
        int k = cursorY * 16 - viewWidth;
        int l = cursorX * 16 - canvasHeight;
        holeX2 = i >= 0 ? k >= i ? i : k : 0;
        holeY = j >= 0 ? l >= j ? j : l : 0;
    }

    private void updateView()
    {
        if(holeX2 != cursorX2)
            cursorX2 = (3 * cursorX2 + holeX2) >> 2;
        if(holeY != cursorY2)
            cursorY2 = (3 * cursorY2 + holeY) >> 2;
        // A nonzero pan direction shifts the view animStep pixels per call, clamped through
        // setViewTarget.
        if(clubSwingIndex > 0)
            setViewTarget(cursorX2 + animStep, cursorY2);
        if(clubSwingIndex < 0)
            setViewTarget(cursorX2 - animStep, cursorY2);
        if(panY > 0)
            setViewTarget(cursorX2, cursorY2 + animStep);
        if(panY < 0)
            setViewTarget(cursorX2, cursorY2 - animStep);
    }

    private static void setPan(int i, int j)
    {
        clubSwingIndex = i;
        panY = j;
    }

    private static int floorMod(int i, int j)
    {
        if(i < 0)
            return (j - -i % j) - 1;
        else
            return i % j;
    }

    private void checkHoleProximity()
    {
        int i = hole.left - ball.left;
        int j = hole.top - ball.top;
        int k;
        // Check if ball is very close to hole (nearly holed out)
        if((k = (int)((long)i * (long)i + (long)j * (long)j)) < 0x900) {
            if(lastState == 6) {
                long l = distanceAndAngle(ball.left, ball.top, hole.left, hole.top);
                aimAngle2 = (int)(((long)90 + l) & 0xffffffff);
                lastAimX = 0;
                ballDirection = (int)((l >> 32) & 0xffffffff);
                setGameState(7);
                ballMoving2 = true;
                ballVelocityY = cosDeg(aimAngle2);
                ballVelocityX = sinDeg(aimAngle2);
                i = ball.left - hole.left;
                j = ball.top - hole.top;
                // The ball offset is rotated into the approach direction: a dot product for the
                // along-track part and a cross product for the sideways part, each shifted back
                // from 16.16.
                lastAimX = (int)((long)i * (long)ballVelocityY + (long)j * (long)ballVelocityX) >> 16;
                ballDirection = (int)((long)j * (long)ballVelocityY - (long)i * (long)ballVelocityX) >> 16;
            }
        } else if(lastState == 7) {
            setGameState(6);
            ballMoving2 = true;
        }
    }

    private static void setTrack(int i, boolean flag) {
        // The sequence restarts only when the track changes or ballOnGreen forces it. Each row
        // holds pairs of frame and count.
        if(lastClubIndex != i || ballOnGreen) {
            ballOnGreen = false;
            lastClubIndex = i;
            seqOffset = 0;
            seqCountdown = courseTerrain[lastClubIndex][seqOffset + 1];
            clubFrame = courseTerrain[lastClubIndex][seqOffset];
        }
        hasWindUpdated = flag;
    }

    private void handleTerrain() {
        int terrain;
        // Ball coordinates are pixels and tiles are 16 pixels, so off-map positions read as
        // terrain 4.
        int tileX = ball.left / 16;
        int tileY = ball.top / 16;
        if(tileX < 0 || tileY < 0 || tileX >= cursorY || tileY >= cursorX)
            terrain = 4;
        else {
            int offsetY = ball.top % 16;
            int offsetX = ball.left % 16;
            // Each tile is split into four quadrants. Bit 0 selects the lower half and bit 1 the
            // right half, and offsets 0..8 count as the first half.
            int quadrant = 0;
            if(offsetY > 8)
                quadrant = 1;
            if(offsetX > 8)
                quadrant |= 2;
            // holePars holds four 2-bit terrain codes per tile id, one per quadrant. Example:
            // quadrant 3 reads bits 6..7.
            terrain = (holePars[tileMap[tileY][tileX] & 0xff] >> quadrant * 2) & 3;
        }
        // Shifts codes 0..4 into game states 11..15.
        terrain += 11;
        switch(terrain) {
        case 11: 
            aimTimer = aimTimer / 4;
            launchBall(true);
            // After the weakened relaunch, a ball still rising faster than 3 keeps flying at
            // height 1 instead of coming to rest.
            if(pausedMillis > 3L) {
                ballHeight = 1;
                heightFixed = ballHeight << 16;
                return;
            }
            setGameState(terrain);
            ballMoving2 = true;
            ballXs[activeBallIndex] = ball.left;
            ballYs[activeBallIndex] = ball.top;
            shotTypes[activeBallIndex] = 11;
            currentPlayer = 11;
            return;

        case 12: 
            aimTimer = aimTimer / 3;
            launchBall(true);
            if(pausedMillis > 3L) {
                ballHeight = 1;
                heightFixed = ballHeight << 16;
                return;
            }
            lastState = terrain;
            setGameState(terrain);
            ballMoving2 = true;
            ballXs[activeBallIndex] = ball.left;
            ballYs[activeBallIndex] = ball.top;
            shotTypes[activeBallIndex] = 12;
            currentPlayer = 12;
            return;

        default:
            setGameState(terrain);
            ballMoving2 = true;
            ballXs[activeBallIndex] = ball.left;
            ballYs[activeBallIndex] = ball.top;
            break;
        }
        return;
    }

    private void checkHazards()
    {
        for(int i = 0; i < ballCount; i++)
        {
            switch(balls[i].bottom)
            {
            case 3:
                // Contact needs club 0, a gap under 4 pixels on both axes, and the ball on the
                // ground or at height 2 or less.
                if(absInt(ball.left - balls[i].left) < 4 && absInt(ball.top - balls[i].top) < 4 && (aimingFromBall || ballHeight <= 2) && clubIndex == 0)
                {
                    if(!ballHidden)
                    {
                        // On first contact the ball is hidden and snapped onto the hole, with a
                        // countdown of 20 calls held in lastHoleScore.
                        ballHidden = true;
                        lastHoleScore = 20;
                        ballXs[activeBallIndex] = hole.left;
                        ballYs[activeBallIndex] = hole.top;
                        ball.left = hole.left;
                        ball.top = hole.top;
                        lastUpdateMillis = ball.left << 16;
                        lastPhysicsMillis = ball.top << 16;
                        lastDrawMillis = 0L;
                        accumulatedTime = 0L;
                    } else
                    if(ballHidden && lastHoleScore < 0)
                    {
                        ballMoving2 = true;
                        holdCount = 50;
                        ballXs[activeBallIndex] = hole.left;
                        ballYs[activeBallIndex] = hole.top;
                        ball.left = hole.left;
                        ball.top = hole.top;
                        lastUpdateMillis = ball.left << 16;
                        lastPhysicsMillis = ball.top << 16;
                        ballInPlay[activeBallIndex] = true;
                        setGameState(10);
                        ballHidden = false;
                    }
                    lastHoleScore--;
                }
                break;

            case 5:
                if(absInt(ball.left - balls[i].left) < 3 && absInt(ball.top - balls[i].top) < 3 && ballHeight < 64)
                {
                    // Horizontal velocity is reversed at a fifth of its size, so the ball bounces
                    // back off the marker.
                    lastDrawMillis = -lastDrawMillis / 5L;
                    accumulatedTime = -accumulatedTime / 5L;
                    setGameState(8);
                    ballMoving2 = true;
                    holdCount = 10;
                }
                break;

            case 6:
                if(absInt(ball.left - balls[i].left) < 12 && absInt(ball.top - balls[i].top) < 12 && ballHeight < 24)
                {
                    lastDrawMillis = -lastDrawMillis / 5L;
                    accumulatedTime = -accumulatedTime / 5L;
                    setGameState(9);
                    ballMoving2 = true;
                    holdCount = 10;
                }
                break;
            }
        }

    }

    private Padding allocMarker() {
        // Slots whose type is 2 or 3 are skipped so they are never overwritten. Any other existing
        // slot is reused. balls must have room for index 99.
        if(ballCount < 100) {
            do {
                if(balls[ballCount] == null || balls[ballCount].bottom != 2 && balls[ballCount].bottom != 3)
                    break;
                ballCount++;
            } while(ballCount < 99);
        }
        if(balls[ballCount] == null)
            balls[ballCount] = new Padding();
        Padding marker = balls[ballCount];
        ballCount++;
        return marker;
    }

    private void addSandTrap(int i, int j, int k) {
        Padding marker;
        (marker = allocMarker()).left = i;
        marker.top = j;
        marker.bottom = 6;
        marker.right = k;
    }

    private void addWaterTrap(int i, int j, int k) {
        Padding marker;
        (marker = allocMarker()).left = i;
        marker.top = j;
        marker.bottom = 5;
        marker.right = k;
    }

    private void setHole(int i, int j) {
        hole.left = i;
        hole.top = j;
        hole.bottom = 3;
        hole.right = 1;
    }

    private void placeBall(int i, int j, boolean flag) {
        // A true flag resets every stored ball to this spot and marks none in play.
        if(flag) {
            for(int k = 0; k < ballCount2; k++) {
                ballXs[k] = i;
                ballYs[k] = j;
                ballInPlay[k] = false;
            }
        }
        ball.left = i;
        ball.top = j;
        ball.bottom = 2;
        ball.right = 1;
        ballHeight = 0;
        setViewTarget(i - (viewWidth >> 1), j - (canvasHeight >> 1));
    }

    /**
     * A true flag relaunches after a bounce, taking both speed and lift from aimTimer and adding
     * no new spin, wind or gravity. A false flag plays a fresh stroke.
     */
    private void launchBall(boolean flag) {
        ballHidden = false;
        long l = 0L;
        if(!flag) {
            aimX = ball.left;
            aimY = ball.top;
            int speedScale = 80;
            int liftScale = aimTimer;
            if(shotTypes[activeBallIndex] == 11)
                speedScale = 70 - ballTypes[clubIndex].penalties;
            else
            if(shotTypes[activeBallIndex] == 13)
                liftScale -= 40;
            else
            if(clubIndex == 0)
            {
                long slope;
                if((slope = distanceAndAngle(0, 0, slopeX, slopeY)) <= 9L)
                    speedScale = 70;
                else
                    speedScale = 120;
            }
            long speed;
            // Velocities are 16.16 fixed point: speed times cos or sin, shifted right by 16.
            lastDrawMillis = (speed = (long)(ballTypes[clubIndex].holeIndex * speedScale)) * (long)cosDeg(aimAngle) >> 16;
            accumulatedTime = speed * (long)sinDeg(aimAngle) >> 16;
            pausedMillis = (long)(ballTypes[clubIndex].putts * liftScale);
        } else {
            long speed;
            lastDrawMillis = (speed = (long)(ballTypes[clubIndex].holeIndex * aimTimer)) * (long)cosDeg(aimAngle) >> 16;
            accumulatedTime = speed * (long)sinDeg(aimAngle) >> 16;
            pausedMillis = (long)(ballTypes[clubIndex].putts * aimTimer);
        }
        lastUpdateMillis = ball.left << 16;
        lastPhysicsMillis = ball.top << 16;
        heightFixed = ballHeight << 16;
        if(!flag) {
            long spin;
            // Side spin acts at right angles to the aim: +90 degrees for positive progressB,
            // otherwise -90.
            accX = (spin = (long)(ballTypes[clubIndex].yardage * absInt(progressB))) * (long)cosDeg(progressB <= 0 ? aimAngle - 90 : aimAngle + 90) >> 16;
            accY = spin * (long)sinDeg(progressB <= 0 ? aimAngle - 90 : aimAngle + 90) >> 16;
            if(clubIndex == 0) {
                long slope;
                int slopeAngle = (int)((slope = distanceAndAngle(0, 0, slopeX, slopeY)) & 0xffffffff);
                int slopeLength = (int)((slope >> 32) & 0xffffffff);
                int offset = 0;
                int drift;
                if(slope <= 8L)
                    drift = slopeLength / 7;
                else
                    drift = slopeLength / 2;
                int driftSpeed;
                bounceX = (driftSpeed = ballTypes[clubIndex].yardage * absInt(drift)) * cosDeg(slopeAngle) >> 16;
                bounceY = driftSpeed * sinDeg(slopeAngle) >> 16;
            } else {
                long wind;
                int windAngle = (int)((wind = distanceAndAngle(0, 0, (int)aimX2, (int)aimY2)) & 0xffffffff);
                int windLength = (int)((wind >> 32) & 0xffffffff);
                int offset = 0;
                int drift;
                if(clubIndex > 0 && clubIndex <= 3)
                    drift = windLength / 8;
                else
                    drift = windLength / 2;
                int driftSpeed;
                // The wind drift is scaled to 70% before it is split into x and y.
                bounceX = (driftSpeed = FixedPoint.multiplyFixed(ballTypes[clubIndex].yardage * absInt(drift) << 16, FixedPoint.parseFixed("0.7000")) >> 16) * cosDeg(windAngle) >> 16;
                bounceY = driftSpeed * sinDeg(windAngle) >> 16;
            }
            accX += bounceX;
            accY += bounceY;
            // Constant downward pull applied each step, in 16.16 units.
            accH = -3200L;
        }
    }

    private void moveBall() {
        animStep = 1;
        // Position advances by the current velocity before the velocity takes this step's
        // acceleration.
        lastUpdateMillis += lastDrawMillis;
        lastPhysicsMillis += accumulatedTime;
        heightFixed += pausedMillis;
        ball.left = (int)(lastUpdateMillis >> 16);
        ball.top = (int)(lastPhysicsMillis >> 16);
        ballHeight = (int)(heightFixed >> 16);
        // The shadow sits half the height down and to the right of the ball.
        shadowX = ball.left + ballHeight / 2;
        shadowY = ball.top + ballHeight / 2;
        if(clubIndex == 0) {
            lastDrawMillis += accX * 0L;
            accumulatedTime += accY * 0L;
            pausedMillis += accH / 3L;
        } else {
            lastDrawMillis += accX;
            accumulatedTime += accY;
            pausedMillis += accH;
        }
        if(lastState == 7) {
            int i = ball.left - hole.left;
            int j = ball.top - hole.top;
            lastAimX = (int)((long)i * (long)ballVelocityY + (long)j * (long)ballVelocityX) >> 16;
            ballDirection = (int)((long)j * (long)ballVelocityY - (long)i * (long)ballVelocityX) >> 16;
        }
        if(aimingFromBall) {
            setViewTarget(ball.left - (viewWidth >> 1), ball.top - (canvasHeight >> 1));
            return;
        } else {
            // An airborne ball is lifted by its height on screen, so the view follows the drawn
            // ball and not its ground spot.
            setViewTarget(ball.left - (viewWidth >> 1), ball.top - ballHeight - (canvasHeight >> 1));
            return;
        }
    }

    private static void drawText(Graphics g, String s, int i, int j) {
        fonts[1].drawText(s, i, j, 0x14, g, fonts[1].color, fonts[1].spacing);
    }

    private static void drawTextWidth(Graphics g, String s, int i, int j, int k) {
        fonts[1].drawText(s, i, j, k, g, fonts[1].color, fonts[1].spacing);
    }

    private static void drawTextFont(Graphics g, String s, int i, int j, int k, int l) {
        fonts[l].drawText(s, i, j, k, g, fonts[l].color, fonts[l].spacing);
    }

    // high 32 bits: distance, low bits: angle
    private long distanceAndAngle(int i, int j, int k, int l)
    {
        int dx = k - i;
        int dy = l - j;
        int length = sqrt((long)dx * (long)dx + (long)dy * (long)dy);
        int angle = 0;
        if(length == 0)
            angle = 0;
        else
        if(dy < 0)
            angle = -(quarterSine[512 + ((dx << 9) / length)] & 0xff);
        else
            angle = quarterSine[512 + ((dx << 9) / length)] & 0xff;
        return ((long)length << 32) + (long)angle;
    }

    private static int absInt(int i)
    {
        return i >= 0 ? i : -i;
    }

    // integer square root, one bit per step
    private static int sqrt(long l)
    {
        // Builds the root one bit at a time from bit 15 down, so the result is the floor root in
        // 0..65535 and the input must stay below 2^32. Example: 0x900 (2304) gives 48.
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do
        {
            long currentShift = shift;
            shift = currentShift - 1L;
            long step;
            // (2*root + bit) << shift equals (root+bit)^2 - root^2, so the bit is kept only if the
            // square still fits in what is left of l.
            if(l >= (step = (root << 1) + bit << (int)currentShift))
            {
                root += bit;
                l -= step;
            }
        } while((bit >>= 1) > 0L);

        return (int)root;
    }

    /**
     * Folds any angle into 0..90 by symmetry, so sineTable needs entries 0..90. Example: 200
     * becomes -sineTable[20], and -30 becomes -sineTable[30]. Callers shift products right by 16,
     * treating the table as 16.16 fixed point.
     */
    private int sinDeg(int i)
    {
        int j = 1;
        if((i %= 360) < 0)
        {
            j = -1;
            i = -i;
        }
        if(i > 180)
        {
            j = -j;
            i = 360 - i;
        }
        if(i > 90)
            i = 180 - i;
        return j * sineTable[i];
    }

    private int cosDeg(int i)
    {
        return sinDeg(90 + i);
    }

    private static final int randomScale(int i)
    {
        // Scales i by a random fraction of 0/256 to 255/256. Example: 100 with 128 gives 50.
        return i * (random.nextInt() & 0xff) >> 8;
    }

    private static final int randomBelow(int i, int j)
    {
        int k;
        while((k = FixedPoint.randomUpTo(j)) < i);
        return k;
    }

    private void loadTables()
    {
        DataLoader.setVariant(0);
        DataLoader.loadResource(0);
        sineTable = new int[DataLoader.dataLength / 4 + 1];
        // Each entry is a little-endian 32-bit word, so bytes 00 00 01 00 give 65536.
        for(int i = 0; i + 3 < DataLoader.dataLength; i += 4)
            sineTable[i / 4] = (DataLoader.data[i + 3] & 0xff) << 24 | (DataLoader.data[i + 2] & 0xff) << 16 | (DataLoader.data[i + 1] & 0xff) << 8 | DataLoader.data[i] & 0xff;

        DataLoader.release();
        DataLoader.loadResource(1);
        quarterSine = DataLoader.data;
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
        // The first pass counts rows and the longest row. Data is read in steps of two bytes, a
        // -128 ends a row, and a -128 right after that marker ends the data.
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

        // Each row has two spare bytes beyond its longest pair run.
        courseTerrain = new byte[rows][maxLength + 2];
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
                    courseTerrain[row][column] = first;
                    if(second == -128)
                    {
                        tail = 1;
                        break;
                    }
                    column++;
                    second = DataLoader.data[pos + offset + 1];
                    courseTerrain[row][column] = second;
                    offset++;
                    if(first == -128)
                    {
                        tail = 2;
                        break;
                    }
                }
                column++;
                byte last = DataLoader.data[pos + offset + tail];
                courseTerrain[row][column] = last;
            }
    }
}
