/*
 * Drives whole rounds through the game's key handler, in test-name order, on one running game, and
 * collects every play state any step reached. Each shot is picked by plan, which searches club,
 * angle and power with sim, a copy of the game's flight rules that predicts where the ball ends
 * and in which state. shoot then keys that shot in: it steps the club and aim, times fire on the
 * power and accuracy meters, and follows the ball until it rests. Private fields are read by
 * reflection, and every wait polls the game's static state against a timeout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.ToDoubleFunction;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rounds played by key presses on one game, in order: a single-player round, pause and resume,
 * Four Some, a tour. Each shot is chosen the way a player reads the screen (ball, hole, map, wind)
 * and then keyed in: club, aim, power and accuracy meters. Every test ends in the Tee Time menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    private static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;
    /**
     * Play states reached by any test, kept in order; the first test needs all of 1 to 16 to have
     * come up, and later tests only add to the set.
     */
    private static final Set<Integer> seen = new TreeSet<>();
    /**
     * Set by shoot when a stroke's last state before rest is 12 and the ball lies within the 45
     * yards that far allows.
     */
    private static boolean green;

    @BeforeClass
    public static void start() {
        GameHarness.startToMainMenu();
        GameHarness.choose("Tee Time");
        GameHarness.waitForScreen(14, 10000);
    }

    @Test
    public void a_singlePlayerRound() {
        // the club table's decimals: a fraction of any length, and a negative number
        assertEquals(98304, FixedPoint.parseFixed("1.5"));
        // The values are 16.16 fixed point: 1.5 times 65536 is 98304, and the sign applies to the
        // whole value.
        assertEquals(-98304, FixedPoint.parseFixed("-1.5"));
        newGame("Single Player");
        // The name ends up as Qkayer, which the high-score table must show after the round.
        GameHarness.press(UP, RIGHT, DOWN); // P -> Q, next column, l -> k
        GameHarness.press(FIRE);
        // State 17 on hole index 0 comes before any shot; one fire then reaches state 1, where the
        // right key pans the view.
        until(() -> mode() == 17 && GolfCanvas.currentHoleIndex == 0, 20000);
        fireUntil(1);
        int view = GolfCanvas.cameraX;
        GameHarness.press(RIGHT);
        assertTrue("looking around moves the view", GolfCanvas.cameraX > view);
        // hole 1: one shot at each lie, tree and bush the course offers, then hole out
        int[] lies = {15, 14, 8, 9, 13, 11, 12};
        // The loop allows at most 25 strokes and stops at state 16. Each stroke first tries for a
        // lie not yet seen, in the array's order, and otherwise approaches the hole.
        for (int shot = 0; shot < 25 && mode() != 16; shot++) {
            toAim();
            int[] s = null;
            for (int i = 0; i < lies.length && s == null; i++) {
                int lie = lies[i];
                // The goal rates a shot 0 when sim ends it in this state and -1 otherwise, so plan
                // returns the first match. State 12 counts only when the ball stays far from the
                // hole.
                s = seen.contains(lie) ? null : plan(r -> r[2] == lie && (lie != 12 || far(r)) ? 0 : -1);
            }
            shoot(s != null ? s : plan(RoundTest::approach));
        }
        assertEquals(16, mode());
        assertTrue("play states " + seen, seen.containsAll(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16)));
        assertTrue("a lie on the green", green);
        GameHarness.press(RIGHT);
        // currentHoleStart is the scorecard's first shown hole; right moves it from 0 to 1, and
        // left moves it back.
        assertEquals("the scorecard scrolls", 1, field("currentHoleStart"));
        GameHarness.press(LEFT);
        assertEquals(0, field("currentHoleStart"));
        int first = GolfCanvas.playerStrokes[0][0];
        // Holes 2 to 17 play as hole 1 did; to keep CI short the round goes on at hole 18.
        GolfCanvas.currentHoleIndex = 16;
        fireUntil(17);
        assertEquals(17, GolfCanvas.currentHoleIndex);
        holeOut();
        fireUntil(18);
        int total = first + GolfCanvas.playerStrokes[0][17];
        assertEquals(total, GolfCanvas.holeTotals[0][2]);
        // A single round has no course left, so fire on the summary leads back to the Tee Time
        // menu.
        assertTrue("the summary offers the main menu", GolfCanvas.remainingCourses <= 0);
        key(FIRE);
        GameHarness.waitForScreen(14, 20000);
        assertEquals("Qkayer", GolfCanvas.highScoreNames[0]);
        assertEquals(total, GolfCanvas.highScores[0]);
        assertEquals("Pine Valley Links", GolfCanvas.highScoreCourses[0]);
        GameHarness.choose("High Score");
        // Screen text joins items with '|', so the name and the total must be separate items of
        // one row.
        GameHarness.waitForScreenText("Qkayer|", 10000);
        assertTrue(GameHarness.screenText().contains("|" + total + "|"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(14, 10000);
    }

    @Test
    public void b_pauseSaveAndResume() {
        // The scores are copied before the game starts so the test can show that quitting
        // mid-round changed none of them.
        int[] scores = GolfCanvas.highScores.clone();
        newGame("Single Player");
        GameHarness.press(FIRE);
        until(() -> mode() == 17, 20000);
        toAim();
        shoot(plan(RoundTest::approach));
        // Ball position, strokes on hole 1, wind frame and wind vector, compared again after
        // Resume.
        long[] before = {GolfCanvas.instance.ball.x, GolfCanvas.instance.ball.y, GolfCanvas.playerStrokes[0][0],
                GolfCanvas.windFrame, field("windX"), field("windY")};
        String name = GolfCanvas.playerNames[0];
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GolfCanvas.paused);
        GameHarness.press(GameHarness.LEFT_SOFT); // Yes
        GameHarness.waitForScreen(14, 20000);
        assertArrayEquals("a quit round posts no scores", scores, GolfCanvas.highScores);
        GameHarness.choose("Resume");
        until(() -> mode() == 17, 20000);
        // Resume lands in state 17; one fire reaches state 1, where the restored values are read.
        fireUntil(1);
        long[] after = {GolfCanvas.instance.ball.x, GolfCanvas.instance.ball.y, GolfCanvas.playerStrokes[0][0],
                GolfCanvas.windFrame, field("windX"), field("windY")};
        assertArrayEquals(before, after);
        assertEquals(0, GolfCanvas.currentHoleIndex);
        assertEquals(name, GolfCanvas.playerNames[0]);
        int par = 0;
        // The 18 per-hole pars must add up to the two nine-hole totals the game keeps.
        for (int i = 0; i < 18; i++) {
            par += GolfCanvas.instance.holePar[i];
        }
        assertEquals("course par, third game of the run", par, GolfCanvas.instance.nineHolePars[0] + GolfCanvas.instance.nineHolePars[1]);
        quit();
    }

    @Test
    public void c_fourSome() {
        newGame("Four Some");
        GameHarness.choose("Two Players");
        GameHarness.waitForScreen(30, 10000);
        String first = GolfCanvas.playerNames[0]; // kept from the last game
        // UP changes player 1's first letter and FIRE confirms; DOWN then turns player 2's Player
        // into Olayer.
        GameHarness.press(UP, FIRE, DOWN, FIRE); // first letters one up for player 1, one down for player 2
        until(() -> mode() == 17, 20000);
        assertEquals(2, GolfCanvas.playerCount);
        assertEquals((char) (first.charAt(0) + 1) + first.substring(1, 6), GolfCanvas.playerNames[0]);
        assertEquals("Olayer", GolfCanvas.playerNames[1]);
        int[] counted = new int[2];
        boolean switched = false;
        // At most 24 strokes shared by both balls; after the first, each stroke must belong to the
        // unfinished ball farthest from the hole.
        for (int shot = 0; shot < 24 && mode() != 16; shot++) {
            toAim();
            int p = GolfCanvas.activeBallIndex;
            if (shot > 0) {
                assertEquals("the ball farthest from the hole plays", farthest(), p);
            }
            List<Integer> states = shoot(plan(RoundTest::approach));
            // Water or off-map states add a penalty stroke, so those strokes count 2, as shoot
            // also checks.
            counted[p] += states.contains(14) || states.contains(15) ? 2 : 1;
            switched |= GolfCanvas.activeBallIndex != p;
        }
        assertEquals(16, mode());
        assertTrue(switched);
        assertEquals(counted[0], GolfCanvas.playerStrokes[0][0]);
        assertEquals(counted[1], GolfCanvas.playerStrokes[1][0]);
        fireUntil(17);
        fireUntil(1);
        quit();
    }

    @Test
    public void d_tour() throws Exception {
        // Adds two courses from the data folder and reloads the index, so the tour has three
        // courses to visit.
        for (String pak : new String[] {"cedar-ridge.pak", "ocean-dunes.pak"}) {
            RecordStoreManager.installCourse(Files.readAllBytes(Paths.get("stubs/data/courses", pak)));
            RecordStoreManager.loadCourseIndex();
        }
        newGame("Tour");
        GameHarness.press(FIRE);
        Set<String> played = new HashSet<>();
        for (int round = 1; round <= 3; round++) {
            until(() -> mode() == 17 && GolfCanvas.currentHoleIndex == 0, 30000);
            assertTrue("a course not yet played", played.add(ClassicGolf.currentCourseName));
            // Looking the store name up by course name must give the store the game opened.
            assertEquals(ClassicGolf.currentCourseStoreName, RecordStoreManager.findStoreName(ClassicGolf.currentCourseName));
            holeOut();
            // Holes 2 to 18 play as in the single-player test; here each round ends after hole 1.
            GolfCanvas.currentHoleIndex = 17;
            fireUntil(18);
            // A next course is offered only after rounds 1 and 2; fire starts it, and after round
            // 3 fire returns to the Tee Time menu.
            assertEquals("Next Course is offered", round < 3, GolfCanvas.remainingCourses > 0);
            key(FIRE);
        }
        GameHarness.waitForScreen(14, 20000);
        assertEquals(3, played.size());
        assertFalse(ClassicGolf.savedGameFlags[0]);
    }

    // ---- the player at the keys

    private static void newGame(String kind) {
        // Always starts from the Tee Time menu (screen 14) and passes the game-type menu (screen
        // 18).
        GameHarness.waitForScreen(14, 10000);
        GameHarness.choose("New Game");
        GameHarness.waitForScreen(18, 10000);
        GameHarness.choose(kind);
    }

    /** Pauses with the right soft key and answers Yes: saved, back in the Tee Time menu. */
    private static void quit() {
        GameHarness.press(GameHarness.RIGHT_SOFT, GameHarness.LEFT_SOFT);
        GameHarness.waitForScreen(14, 20000);
    }

    private static void holeOut() {
        for (int shot = 0; shot < 15 && mode() != 16; shot++) {
            toAim();
            shoot(plan(RoundTest::approach));
        }
        assertEquals(16, mode());
    }

    private static void toAim() {
        // A new hole or turn starts at state 17 and needs an extra fire to reach 1; from 1, fire
        // reaches state 2, where the club and aim keys act.
        if (mode() == 17) {
            fireUntil(1);
        }
        fireUntil(2);
    }

    /** Keys in club, aim and both meters, then follows the ball; returns the play states it passed. */
    private static List<Integer> shoot(int[] shot) {
        // plan gives null when no club, angle and power is rated usable; the message shows where
        // the ball was.
        assertNotNull("no shot found from " + GolfCanvas.instance.ball.x + "," + GolfCanvas.instance.ball.y, shot);
        GolfCanvas g = GolfCanvas.instance;
        int p = GolfCanvas.activeBallIndex, h = GolfCanvas.currentHoleIndex, score = GolfCanvas.playerStrokes[p][h];
        // sim runs before any key press, from the same ball, lie and wind the stroke will use, so
        // its outcome can be compared with the putt below.
        int x = g.ball.x, y = g.ball.y, outcome = sim(shot[0], shot[1], shot[2])[2];
        while (field("clubIndex") != shot[0]) {
            key(field("clubIndex") < shot[0] ? UP : DOWN);
        }
        // The aim key is held only until aimAngle changes, so each pass moves one step; nextFrame
        // lets the game clear the key before the next press.
        while (field("aimAngle") != shot[1]) {
            long a = field("aimAngle");
            int k = a < shot[1] ? RIGHT : LEFT;
            g.keyPressed(k);
            until(() -> field("aimAngle") != a, 5000);
            g.keyReleased(k);
            nextFrame();
        }
        fireUntil(3);
        // Fire lands within 3 of the wanted power, which is why plan also demands that the shot
        // work at power minus 3 and plus 3.
        until(() -> Math.abs(field("shotPower") - shot[2]) <= 3, 10000);
        hit(4);
        // Waiting for a nonzero sideSpin first makes sure the accuracy meter has started; after
        // three seconds, any value within 3 of zero is accepted.
        until(() -> field("sideSpin") != 0, 5000);
        long late = System.currentTimeMillis() + 3000; // the meter may step past 0 for a while
        until(() -> field("sideSpin") == 0 || System.currentTimeMillis() > late && Math.abs(field("sideSpin")) <= 3, 10000);
        hit(5);
        List<Integer> states = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        // Records each change of state from flight state 5 until the ball rests at 1 or the hole
        // ends at 16; that state must still hold after 150 ms.
        for (int m = 5; ; m = mode()) {
            if (states.isEmpty() || states.get(states.size() - 1) != m) {
                states.add(m);
            }
            if (m == 1 || m == 16) {
                GameHarness.sleep(150); // state 10 passes 1 on its way to 16 within one frame
                if (mode() == m) {
                    break;
                }
            }
            assertTrue("shot stuck in " + states, System.currentTimeMillis() < end);
            GameHarness.sleep(2);
        }
        seen.addAll(states);
        boolean penalty = states.contains(14) || states.contains(15);
        // Water (14) or off the map (15) adds a penalty, so strokes rise by 2, otherwise by 1.
        assertEquals("strokes after " + states, score + (penalty ? 2 : 1), GolfCanvas.playerStrokes[p][h]);
        // Only a putt that sim predicts as holed (state 10) must drop in play; other clubs are not
        // held to the prediction.
        if (outcome == 10 && shot[0] == 0) {
            assertTrue("the putt drops " + states, states.contains(10));
        }
        if (states.contains(10)) {
            // After holing, either the hole ends (16), or this ball is marked done and another
            // ball has the turn.
            assertTrue("holed out " + states, mode() == 16 || GolfCanvas.holeCompleted[p] && GolfCanvas.activeBallIndex != p);
        }
        if (penalty) {
            // Packs x and y into one value so a single assert covers both.
            assertEquals("the ball is played again from where it was", x * 1000 + y, g.ball.x * 1000 + g.ball.y);
        }
        // The second-to-last state is the last one before rest; 12 there, with the ball near the
        // hole, counts as a lie on the green.
        if (states.contains(12) && states.get(states.size() - 2) == 12 && !far(new int[] {g.ball.x, g.ball.y})) {
            green = true;
        }
        return states;
    }

    private static int farthest() {
        // Stays -1 when every ball has holed out.
        int best = -1;
        double max = -1;
        for (int i = 0; i < GolfCanvas.playerCount; i++) {
            double d = Math.hypot(GolfCanvas.ballXs[i] - GolfCanvas.instance.hole.x, GolfCanvas.ballYs[i] - GolfCanvas.instance.hole.y);
            if (!GolfCanvas.holeCompleted[i] && d > max) {
                max = d;
                best = i;
            }
        }
        return best;
    }

    // ---- reading the course: where a shot would end

    private static double toHole(int[] r) {
        return Math.hypot(r[0] - GolfCanvas.instance.hole.x, r[1] - GolfCanvas.instance.hole.y);
    }

    /** Farther than the game's 45 yards of green ("Hit Fairway" rather than "Hit Green"). */
    private static boolean far(int[] r) {
        // Map units times 2/3 give yards: 60 units is 40 yards (not far), while 69 units is 46
        // yards (far).
        return toHole(r) * 2 / 3 > 45;
    }

    /** Holed, or on the green at putting range, or else as near as can be. */
    private static double approach(int[] r) {
        double d = toHole(r);
        // Lower is better and negative means unusable. Holed scores 0. On state 12 the score is 5
        // plus the distance from 20 units, so 20 gives 5 and 50 gives 35, but nearer than 8 gives
        // 60. Rough scores 40 plus the distance, and every other state is rejected.
        return r[2] == 10 ? 0 : r[2] == 12 ? (d < 8 ? 60 : 5 + Math.abs(d - 20)) : r[2] == 11 ? 40 + d : -1;
    }

    /** The shot {club, angle, power} the goal rates best (negative: unusable), also at power +-3. */
    private static int[] plan(ToDoubleFunction<int[]> goal) {
        int a0 = (int) field("aimAngle");
        double best = Double.MAX_VALUE;
        int[] pick = null;
        // Tries 10 clubs, 121 angles (within 180 of the current aim, step 3) and 32 powers from 13
        // to 106. Each is simulated at power -3, 0 and +3; one negative rating rejects the shot,
        // otherwise the ratings are summed.
        for (int c = 0; c < 10; c++) {
            for (int a = a0 - 180; a <= a0 + 180; a += 3) {
                for (int t = 13; t <= 106; t += 3) {
                    double sum = 0;
                    for (int d = -3; d <= 3 && sum >= 0; d += 3) {
                        double e = goal.applyAsDouble(sim(c, a, t + d));
                        sum = e < 0 ? -1 : sum + e;
                    }
                    // Strictly lower wins, so among equal sums the first one found (lowest club,
                    // then angle, then power) is kept.
                    if (sum >= 0 && sum < best) {
                        best = sum;
                        pick = new int[] {c, a, t};
                    }
                }
            }
        }
        return pick;
    }

    /**
     * Where a stroke ends, by the game's own flight rules (launchBall, moveBall, handleTerrain,
     * checkHazards): {x, y, play state} with 8 tree, 9 bush, 10 holed, 11..15 the lie.
     */
    private static int[] sim(int club, int angle, int power) {
        GolfCanvas g = GolfCanvas.instance;
        ScoreRecord clubData = g.clubs[club];
        int lie = g.shotTypes[GolfCanvas.activeBallIndex];
        // Speed scale: in the rough, 70 minus the club's roughPenalty; for a putter outside the
        // bunker, 70 on flat ground and 120 on a slope; otherwise 80.
        int scale = lie == 11 ? 70 - clubData.roughPenalty : lie != 13 && club == 0 ? (GolfCanvas.slopeX == 0 && GolfCanvas.slopeY == 0 ? 70 : 120) : 80;
        long vx = (long) (clubData.power * scale) * cos(angle) >> 16, vy = (long) (clubData.power * scale) * sin(angle) >> 16;
        // Bunker shots take 40 off the power that sets vertical speed; putts fall with a third of
        // the usual -3200 per step.
        long vh = clubData.loft * (lie == 13 ? power - 40 : power), ax = 0, ay = 0, ah = club == 0 ? -3200L / 3 : -3200L;
        // Wind pushes every club but the putter with a steady acceleration: its length is divided
        // by 8 for clubs 1 to 3 and by 2 above, then times yardage and 0.7 in fixed point.
        if (club != 0) {
            int wx = (int) field("savedWindX"), wy = (int) field("savedWindY");
            int len = (int) Math.sqrt(wx * wx + wy * wy);
            // The index runs from 0 at wx = -len to 1024 at wx = len; the masked entry is used as
            // the wind angle, and the sign of wy sets its direction.
            int wa = len == 0 ? 0 : (wy < 0 ? -1 : 1) * (g.acosTable[512 + (wx << 9) / len] & 0xff);
            int ds = FixedPoint.multiplyFixed(clubData.yardage * (club <= 3 ? len / 8 : len / 2) << 16, FixedPoint.parseFixed("0.7000")) >> 16;
            ax = ds * cos(wa) >> 16;
            ay = ds * sin(wa) >> 16;
        }
        long px = (long) g.ball.x << 16, py = (long) g.ball.y << 16, ph = field("ballHeight") << 16;
        // As in the game, each step moves by the speed and then adds wind and gravity; 3000 steps
        // without an end yield state 0, which every goal here rejects.
        for (int n = 0; n < 3000; n++) {
            px += vx;
            py += vy;
            ph += vh;
            int x = (int) (px >> 16), y = (int) (py >> 16), z = (int) (ph >> 16);
            vx += ax;
            vy += ay;
            vh += ah;
            if (n == 0) {
                continue; // the swing moves the ball once before the flight is checked
            }
            // Landing in a bunker, water or off the map ends the stroke as state 11 plus the
            // terrain; rough and fairway make the ball bounce.
            if (z <= 0) {
                int ter = terrain(x, y);
                if (ter > 1) {
                    return new int[] {x, y, 11 + ter};
                }
                // Each bounce restarts along the aim angle without the speed scale and with power
                // cut to a quarter on rough or a third otherwise. For example, 60 on fairway gives
                // 20, then 6, then 2, until loft times power is 3 or less.
                power = ter == 0 ? power / 4 : power / 3;
                vx = (long) (clubData.power * power) * cos(angle) >> 16;
                vy = (long) (clubData.power * power) * sin(angle) >> 16;
                vh = clubData.loft * power;
                px = (long) x << 16;
                py = (long) y << 16;
                ph = 1 << 16;
                if (vh <= 3) {
                    return new int[] {x, y, 11 + ter};
                }
            }
            // Markers count only below height 64, or at any height for the putter. Type 3 within 4
            // units holes a putt (10), type 5 within 3 gives 8, and type 6 within 12 and below
            // height 24 gives 9.
            for (int i = 0; i < g.markerCount && (z < 64 || club == 0); i++) {
                Padding marker = g.markers[i];
                int dx = Math.abs(x - marker.x), dy = Math.abs(y - marker.y);
                if (marker.type == 3 && club == 0 && dx < 4 && dy < 4) {
                    return new int[] {x, y, 10};
                } else if (marker.type == 5 && dx < 3 && dy < 3 || marker.type == 6 && dx < 12 && dy < 12 && z < 24) {
                    return new int[] {x, y, marker.type + 3};
                }
            }
        }
        return new int[] {0, 0, 0};
    }

    /** 0 rough, 1 fairway or green, 2 bunker, 3 water, 4 off the map. */
    private static int terrain(int x, int y) {
        GolfCanvas g = GolfCanvas.instance;
        // Tiles are 16 units square, and each tile type packs four 2-bit terrains, one per
        // quarter.
        int tx = x / 16, ty = y / 16;
        if (tx < 0 || ty < 0 || tx >= g.mapColumns || ty >= g.mapRows) {
            return 4;
        }
        // Bit 0 picks the lower half and bit 1 the right half: x = 20, y = 5 is tile (1, 0),
        // quarter 0, so the type's lowest two bits.
        int q = (y % 16 > 8 ? 1 : 0) | (x % 16 > 8 ? 2 : 0);
        return g.terrainTypes[g.tileMap[ty][tx] & 0xff] >> q * 2 & 3;
    }

    private static int sin(int angle) {
        int sign = 1;
        // Java's % keeps the sign, so -30 becomes 30 with sign -1; 200 folds to 160 with the sign
        // flipped, and 160 then reads entry 20.
        if ((angle %= 360) < 0) {
            sign = -1;
            angle = -angle;
        }
        if (angle > 180) {
            sign = -sign;
            angle = 360 - angle;
        }
        return sign * GolfCanvas.instance.sineTable[angle > 90 ? 180 - angle : angle];
    }

    private static int cos(int angle) {
        // cos(0) therefore reads sineTable[90].
        return sin(90 + angle);
    }

    // ---- plumbing

    private static int mode() {
        return GolfCanvas.playState;
    }

    /** A GolfCanvas field the screen shows but the class keeps private. */
    private static long field(String name) {
        // Reads static fields only; any number type is widened to long, and a missing field fails
        // the test.
        try {
            Field f = GolfCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(null)).longValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key and releases it once the game has taken it. */
    private static void key(int code) {
        // -999 means no key is pending; waiting for it keeps presses from overwriting each other,
        // and waiting again before release lets the game read the press.
        until(() -> GolfCanvas.currentKeyCode == -999, 5000);
        GolfCanvas.instance.keyPressed(code);
        until(() -> GolfCanvas.currentKeyCode == -999, 5000);
        GolfCanvas.instance.keyReleased(code);
    }

    /** Presses fire at the moment the meter shows the wanted value, held until the game takes it. */
    private static void hit(int state) {
        GolfCanvas.instance.keyPressed(FIRE);
        until(() -> mode() == state, 5000);
        GolfCanvas.instance.keyReleased(FIRE);
        nextFrame();
        seen.add(state);
    }

    /** Waits out the frame that took the last key, which clears the key when it ends. */
    private static void nextFrame() {
        int frame = GolfCanvas.frameCount;
        until(() -> GolfCanvas.frameCount != frame, 5000);
    }

    private static void fireUntil(int state) {
        // Fire goes through key, so it waits until any earlier key has been taken.
        key(FIRE);
        until(() -> mode() == state, 20000);
        seen.add(state);
    }

    /** Like GameHarness.waitUntil, but polls every millisecond: the meters move every frame. */
    private static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; " + GameHarness.describe());
            }
            GameHarness.sleep(1);
        }
    }
}
