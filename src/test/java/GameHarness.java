import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and drives it with key presses.
 * Surefire runs every test class in a fresh JVM, so each class gets one game.
 */
public final class GameHarness {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private GameHarness() {
    }

    /** Starts ClassicGolf with the project's JAD and in-memory record stores. */
    public static void start() {
        Headless.main(new String[] {"--propertiesjad", "ClassicGolf.jad", "--appclassloader", "system",
                "--rms", "memory", "ClassicGolf"});
        waitUntil(() -> GolfCanvas.instance != null, 10000);
    }

    /** Starts the game, passes the intro logo and answers the sound question with Yes. */
    public static void startToMainMenu() {
        start();
        toMainMenu();
    }

    /** From a fresh start: passes the intro logo and answers the sound question with Yes. */
    public static void toMainMenu() {
        waitUntil(() -> GolfCanvas.gameState == 25, 10000);
        press(FIRE);
        waitForScreenText("enable sound?", 30000);
        press(FIRE);
        waitForScreen(13, 10000);
    }

    /** From the main menu: Tee Time, then Pro Shop, where Options, Help, About and Products are. */
    public static void toProShop() {
        choose("Tee Time");
        waitForScreen(14, 10000);
        choose("Pro Shop");
        waitForScreen(20, 10000);
    }

    /** Presses and releases each key, holding it and then waiting until the game loop has ticked over it. */
    public static void press(int... keys) {
        for (int key : keys) {
            GolfCanvas.instance.keyPressed(key);
            waitTicks(2);
            GolfCanvas.instance.keyReleased(key);
            waitTicks(3);
        }
    }

    private static void waitTicks(int ticks) {
        int start = GolfCanvas.frameCount;
        waitUntil(() -> (GolfCanvas.frameCount - start + 10001) % 10001 >= ticks || !GolfCanvas.busy, 10000);
        sleep(40);
    }

    /** Ends the game loop and starts the MIDlet again in this JVM, as the next start would. */
    public static void restart() {
        GolfCanvas.busy = false;
        waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.stream(s)
                .anyMatch(e -> e.getClassName().equals("GolfCanvas") && e.getMethodName().equals("run"))), 10000);
        Display display = Display.getDisplay(ClassicGolf.instance);
        Form away = new Form(""); // hides the old canvas before the new one shows
        display.setCurrent(away);
        waitUntil(() -> display.getCurrent() == away, 10000);
        ClassicGolf.instance.canvas = null;
        GolfCanvas.introKeyPressed = false; // statics a new start has at their first values
        GolfCanvas.firstMenuEntry = true;
        ClassicGolf.instance.startApp();
    }

    /** The number of course stores, which installCourse names "course-" and a time. */
    public static long courseStores() {
        return Arrays.stream(RecordStore.listRecordStores()).filter(name -> name.startsWith("course-")).count();
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; " + describe());
            }
            sleep(50);
        }
    }

    public static void waitForScreen(int screenId, long timeoutMillis) {
        waitUntil(() -> GolfCanvas.screenId == screenId && GolfCanvas.gameState == 34, timeoutMillis);
    }

    public static void waitForScreenText(String text, long timeoutMillis) {
        waitUntil(() -> screenText().contains(text), timeoutMillis);
    }

    /** The texts of the sprites on the current screen, joined by '|'. */
    public static String screenText() {
        StringBuilder b = new StringBuilder();
        Sprite[] sprites = GolfCanvas.activeSprites;
        if (sprites != null) {
            for (Sprite s : sprites) {
                if (s != null && s.text != null) {
                    b.append(s.text).append('|');
                }
            }
        }
        return b.toString();
    }

    /** Moves the menu focus down to the item with this text and selects it. */
    public static void choose(String item) {
        for (int i = 0; i < 12 && !focused(item); i++) {
            press(DOWN);
        }
        if (!focused(item)) {
            throw new AssertionError("no menu item " + item + "; " + describe());
        }
        press(FIRE);
    }

    public static boolean focused(String text) {
        Sprite active = GolfCanvas.activeItem;
        return active != null && text.equals(active.text);
    }

    public static String describe() {
        return "app=" + GolfCanvas.appState + " mode=" + GolfCanvas.gameState + " screen=" + GolfCanvas.screenId
                + " play=" + GolfCanvas.playState + " error=" + GolfCanvas.error + " texts=" + screenText();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
