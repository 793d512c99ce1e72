import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GolfCanvas extends GameCanvas implements Runnable, CommandListener {

    public static ClassicGolf midlet = null;
    public static boolean busy = false;
    public static int frameCount = 0;
    public static Sprite currentItem = null;
    public static Sprite ballSprite2 = null;
    public static Image backBuffer = null;
    public static Graphics graphics = null;
    public static int clipX = -1;
    public static int clipW = -1;
    public static Vector menuItems = new Vector();
    public static Vector deferredSprites = new Vector();
    public static Sprite[] activeSprites = null;
    public static Sprite[] screenHistory = null;
    public static boolean soundEnabled = true;
    public static TextRenderer[] fonts = null;
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Object[] cache;
    public static int activeSound;
    public static boolean mapLoaded;
    public static byte screenCode;
    public static int tick;
    public static int step;
    public static Exception error;
    public static String errorMessage;
    public static int lastAppState;
    public static int lastGameState;
    public static byte appState;
    public static byte gameState;
    public static byte delayedAction;
    public static long actionDeadline;
    public static int courseIndex;
    public static int progressStep;
    public static int bytesRead;
    public static int totalSize;
    public static int lastShotType;
    public int cursorX, cursorY, ballCount;
    public Padding hole;
    public ScoreRecord[] ballTypes;
    public int[] shotTypes = null;
    public int currentPlayer = -1;
    public static byte[] shotActions;
    public int shotCount;
    public int strokeTimer = 0;
    public Padding ball;
    public static int bestScore;
    public int aiShotIndex;
    public static int[][] holeScores2;
    public static int[][] holeTotals;
    public static int[] highScores;
    public static String[] clubNames;
    public static String[] highScoreDates;
    public static int courseCount2;
    public static String courseList;
    public static String[] scoreFields;
    public static int activeBallIndex;
    public static int ballCount2;
    private static int clubIndex;
    private static int lastClubIndex;
    private static int seqOffset;
    private static int seqCountdown;
    private static byte[][] courseTerrain;
    private static int clubFrame;
    private static boolean ballOnGreen;
    private static boolean hasWindUpdated;
    public static boolean isPaused;

    /**
     * Runs only when something other than this canvas or a Form takes the screen; it silences all
     * players and marks the theme for a restart.
     */
    public final void hideNotify() {
        if (Display.getDisplay(midlet).getCurrent() != this
                && !(Display.getDisplay(midlet).getCurrent() instanceof Form)) {
            stopAllSounds();
            mapLoaded = true;
            ClassicGolf.adsLoaded = true;
        }

    }

    public final void showNotify() {
        super.showNotify();
        // The looped theme in slot 2 restarts only if the earlier hide marked it and sound is on;
        // the flag is cleared every time.
        if (ClassicGolf.adsLoaded && ClassicGolf.soundOn && mapLoaded) {
            playSound(2, true);
        }
        ClassicGolf.adsLoaded = false;
       
    }

    private static void reportError(Exception e, String msg, int state, int gameState2) {
        error = e;
        errorMessage = msg;
        lastAppState = state;
        lastGameState = gameState2;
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
        System.out.println("lastAppState=" + lastAppState);
        System.out.println("lastGameState=" + lastGameState);
        System.out.println("-----------------------------------");
        // Every reported error ends with the app in state -2.
        setAppState((byte) -2);
    }

    private static void setGameState(byte newState) {
        gameState = newState;
    }

    /**
     * A state of -1 leaves any pending action unchanged; the delay is stored exactly as given.
     */
    private static void setPendingState(byte state, long delay) {
        if (state != -1) {
            delayedAction = state;
            actionDeadline = delay;
        }
    }

    private static void setAppState(byte newState) {
        appState = newState;
    }

    //*********************
    // start of sprite code
    //*********************

    private static Sprite createSprite(byte imageId, byte itemId, Image overlayImage,
            String text, int textX, int textY,
            byte align, int color) {
        currentItem = new Sprite(imageId, itemId);
        currentItem.image = overlayImage;
        currentItem.text = text;
        currentItem.anchor = color;
        currentItem.setPosition(textX, textY);
        currentItem.align = align;
        currentItem.updateSize();
        return currentItem;
    }

    private static void clearSprites() {
        soundEnabled = true;
        screenHistory = null;
        activeSprites = null;
        menuItems.removeAllElements();
        deferredSprites.removeAllElements();
    }

    /**
     * Moves every queued menu item into activeSprites and empties the queue; visible=false leaves
     * each sprite's own flag as it was rather than hiding it.
     */
    private static void commitScreen(boolean visible) {
        // Dropping the old copy makes sortSprites allocate one that fits the new sprite count.
        screenHistory = null;
        activeSprites = new Sprite[menuItems.size()];
        for (int i = 0; i < menuItems.size(); i++) {
            activeSprites[i] = (Sprite) menuItems.elementAt(i);
            if (visible) {
                activeSprites[i].visible = true;
            }
        }
        menuItems.removeAllElements();
        soundEnabled = true;
        sortSprites();
    }

    private static void deferSprite(Sprite item) {
        deferredSprites.addElement(item);
    }

    private static void addItem(Sprite item) {
        menuItems.addElement(item);
    }

    private static Sprite findSpriteByType(Vector list, byte itemType) {
        for (int i = 0; i < list.size(); i++) {
            Sprite item;
            if ((item = (Sprite) list.elementAt(i)) != null && item.itemId == itemType) {
                return item;
            }
        }
        return null;
    }

    private static void setSpriteActive(byte spriteType, boolean active) {
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i].itemId == spriteType) {
                activeSprites[i].visible = active;
            }
        }
    }

    /**
     * Search order is active sprites, then queued menu items, then deferred ones; the first sprite
     * with a matching itemId is returned.
     */
    private static Sprite findSpriteOrPending(byte spriteType, boolean pending) {
        Sprite item = null;
        item = findActiveSprite(spriteType);
        if (pending && item == null) {
            if ((item = findSpriteByType(menuItems, spriteType)) == null) {
                item = findSpriteByType(deferredSprites, spriteType);
            }
        }
        return item;
    }

    private static Sprite findActiveSprite(byte spriteType) {
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i].itemId == spriteType) {
                return activeSprites[i];
            }
        }
        return null;
    }

    // Copies the active sprites and bubble-sorts the copy by align (draw order)
    private static void sortSprites() {
        // soundEnabled works here as the flag that a sort is due; it is cleared after every call,
        // so the sort runs once per commitScreen or clearSprites.
        if (soundEnabled && activeSprites != null) {
            int n = activeSprites.length;
            if (screenHistory == null || screenHistory.length < n) {
                screenHistory = new Sprite[n];
            }
            System.arraycopy(activeSprites, 0, screenHistory, 0, screenHistory.length);
            if (n >= 2) {
                // The bubble sort only swaps on a strictly greater align, so sprites with equal
                // align keep their commit order.
                for (int i = n - 1; i >= 0; i--) {
                    for (int j = 1; j <= i; j++) {
                        Sprite a2 = screenHistory[j];
                        Sprite a1;
                        if ((a1 = screenHistory[j - 1]).align > a2.align) {
                            screenHistory[j - 1] = a2;
                            screenHistory[j] = a1;
                        }
                    }
                }
            }
        }
        soundEnabled = false;
    }

    /**
     * Pass 0 sets up font slots 0-1, and any other value sets up slots 2-7, so fonts needs at
     * least eight entries.
     */
    private static void loadSpriteImages(int i) throws Exception {
        if (i == 0) {
            initSpriteSlot(0, GameStrings.fontFiles[0]);
            initSpriteSlot(1, GameStrings.fontFiles[1]);
            fonts[1].font = boldFont;
            fonts[1].color = 16777215;
            fonts[1].spacing = 0;
        } else {
            initSpriteSlot(2, GameStrings.fontFiles[2]);
            initSpriteSlot(3, GameStrings.fontFiles[3]);
            initSpriteSlot(4, GameStrings.fontFiles[4]);
            initSpriteSlot(5, GameStrings.fontFiles[5]);
            initSpriteSlot(6, GameStrings.fontFiles[6]);
            initSpriteSlot(7, GameStrings.fontFiles[7]);
            fonts[2].font = boldFont;
            fonts[2].color = 16737894;
            fonts[2].spacing = 0;
            fonts[3].font = boldFont;
            fonts[3].color = 39321;
            fonts[3].spacing = 0;
            fonts[4].font = plainFont;
            fonts[4].color = 0;
            fonts[4].spacing = -1;
            fonts[5].font = plainFont;
            fonts[5].color = 0;
            fonts[5].spacing = -1;
            fonts[6].font = plainFont;
            fonts[6].color = 0;
            fonts[6].spacing = -1;
            fonts[7].font = plainFont;
            fonts[7].color = 0;
            fonts[7].spacing = -1;
        }
    }

    private static void loadSounds() throws Exception {
        Object o = null;
        createPlayer(0, loadPakEntry("audio.pak", "golf club strike2.wav"));
        createPlayer(1, loadPakEntry("audio.pak", "golf putt.wav"));
        createPlayer(2, loadPakEntry("audio.pak", "HGC Theme midi.mid"));
        createPlayer(3, loadPakEntry("audio.pak", "ball in cup.mid"));
        createPlayer(4, loadPakEntry("audio.pak", "hit ball from tee.mid"));
    }

    /**
     * Only slot 3 is declared as MIDI. Any failure is swallowed and cache[i] keeps its old value,
     * so playSound treats that slot as silent.
     */
    private static void createPlayer(int i, byte[] soundData) {
        try {
            String type = "audio/x-wav";
            if (i == 3) {
                type = "audio/midi";
            }
            Player p;
            (p = Manager.createPlayer(new ByteArrayInputStream(soundData), type)).realize();
            p.prefetch();
            cache[i] = p;
        } catch (Exception e) {
        }
    }

    public static void stopAllSounds() {
        for (int i = 0; i < cache.length; i++) {
            try {
                Player p;
                if ((p = (Player) cache[i]) != null) {
                    p.stop();
                }
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Passing -1 stops whatever sound is active; activeSound is reset only when a player exists in
     * that slot.
     */
    private static void stopSound(int i) {
        if (i == -1 && activeSound > -1) {
            i = activeSound;
        }
        if (i == -1) {
            return;
        }
        try {
            Player p;
            if ((p = (Player) cache[i]) != null) {
                p.stop();
                activeSound = -1;
            }

        } catch (MediaException e) {
        }
    }

    private static void playSound(int i, boolean loop) {
        // Asking for the theme while it is already the active sound does nothing, so a playing
        // loop is not restarted.
        if (activeSound == 2 && i == 2) {
            return;
        }
        if (ClassicGolf.soundOn) {
            try {
                Player p;
                if ((p = (Player) cache[i]) != null) {
                    if (loop) {
                        // A loop count of -1 makes the Player repeat until stopped.
                        p.setLoopCount(-1);
                    } else {
                        p.setLoopCount(1);
                    }
                    p.start();
                    activeSound = i;
                }
            } catch (MediaException e) {
            }
        }
    }

    private static void initSpriteSlot(int slot, String data) throws Exception {
        fonts[slot] = new TextRenderer(slot);
    }

    private static Image transformImage(Image source, int rotation) {
        Image result;
        // rotation is a MIDP Sprite transform constant, and the copy always covers the whole
        // source image.
        result = Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), rotation);
        return result;
    }

    // -----------------------------------------------------------------
    // Resource loader: reads a full stream into a byte[] and closes it
    // -----------------------------------------------------------------
    public static byte[] readResource(String path) throws Exception {
        InputStream is = midlet.getClass().getResourceAsStream("/rezs60dp20/" + path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int offset;
        // Copies 512 bytes at a time until read returns -1, then closes the stream.
        while ((offset = is.read(buf)) >= 0) {
            bos.write(buf, 0, offset);
        }
        is.close();
        return bos.toByteArray();
    }

    private static Image loadImageFromPak(String name) throws Exception {
        byte[] tempData;
        if ((tempData = loadPakEntry("image.pak", name)) == null) {
            throw new Exception(name + " not found in pak " + "image.pak");
        }
        Image result;
        result = Image.createImage(tempData, 0, tempData.length);
        return result;
    }

    // -----------------------------------------------------------------
    // Pak file reader:
    //   Format: int header | int fileCount | [int nameLen, chars name, int offset]...
    //   followed, after skipping offset bytes, by int dataLen | bytes
    // -----------------------------------------------------------------
    private static byte[] extractPakEntry(InputStream is, String entryName) throws Exception {
        DataInputStream dis = new DataInputStream(is);
        int targetOffset = -1;
        // The header value is read only to advance the stream.
        int header = dis.readInt();
        int fileCount = dis.readInt();
        String[] names = new String[fileCount];
        int[] offsets = new int[fileCount];
        byte[] result = null;
        // The whole table is read even after a match, so the stream ends up just past the table
        // and offsets count from there; if a name appears twice, the later entry wins.
        for (int i = 0; i < fileCount; i++) {
            int nameLen = dis.readInt();
            char[] nameChars = new char[nameLen];
            for (int k = 0; k < nameLen; k++) {
                nameChars[k] = dis.readChar();
            }
            names[i] = new String(nameChars);
            offsets[i] = dis.readInt();
            if (entryName.equals(names[i])) {
                targetOffset = offsets[i];
            }
        }
        // Returns null when no entry has that name; loadImageFromPak turns this into an exception.
        if (targetOffset < 0) {
            return null;
        }
        // InputStream.skip may skip fewer bytes than asked, so it is repeated until the whole
        // offset is consumed.
        long skipped = is.skip(targetOffset);
        long remaining = targetOffset - skipped;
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
        Vector parts = new Vector();
        int pos = 0;
        int index;
        // Only one character is skipped after each match. Empty input gives one empty string, and
        // neighbouring or trailing delimiters give empty parts.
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
        // Any failure, including a lengthStr that is not a number, returns null. bytesRead is
        // added to here and never reset, so callers reset it between downloads.
        try {
            if (showProgress && lengthStr != null) {
                totalSize = Integer.parseInt(lengthStr);
                setStage(1, 0, totalSize);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[10];
            int offset;
            while ((offset = is.read(buf)) >= 0) {
                bos.write(buf, 0, offset);
                if (showProgress) {
                    bytesRead += offset;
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
        Hashtable table = new Hashtable();
        String[] pairs = splitString(text, pairSep);
        for (int i = 0; i < pairs.length; i++) {
            // Blank pairs are skipped. The value is only the text between the first and second
            // separator, later keys overwrite earlier ones, and a pair with no separator throws.
            if (pairs[i].trim().length() > 0) {
                String[] kv = splitString(pairs[i], kvSep);
                table.put(kv[0].trim(), kv[1].trim());
            }
        }
        return table;
    }

    /**
     * Returns -1 when the record cannot be read, has no ad-client-id key, or holds a value that is
     * not a number.
     */
    private static int fetchAdClientId(String name) {
        try {
            byte[] recordData = RecordStoreManager.readRecord(8, name);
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
        // A higher total counts as better; break keeps each player to at most one of the six
        // slots.
        for (int i = 0; i < ballCount2; i++) {
            int total = holeTotals[i][2];
            for (int k = 0; k < 6; k++) {
                if (total > highScores[k]) {
                    clubNames[k] = scoreFields[i];
                    highScores[k] = holeTotals[i][2];
                    highScoreDates[k] = ClassicGolf.courseName;
                    break;
                }
            }
        }
        RecordStoreManager.save();
    }

    private void finishGame() {
        // The summary is built before the state changes to the results screen.
        prepareSummary();
        setAppState((byte) 2);
        setGameState((byte) 30);
        screenCode = 109;
        isPaused = true;
    }

    private void classifyShot() {
        // Takes the high 32 bits of the long from computeDistance and scales them by two thirds,
        // so 90 becomes 60; the mask with ~0L leaves the value unchanged.
        int distance = (int) ((computeDistance(ball.x, ball.y, hole.x, hole.y) >> 32 & ~0L) * 2L) / 3;
        if (shotTypes[activeBallIndex] != 12 && lastShotType != 12) {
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

    private void selectClub() {
        int best = -1;
        int distance = (int) ((computeDistance(ball.x, ball.y, hole.x, hole.y) >> 32 & ~0L) * 2L) / 3;
        if (shotActions[activeBallIndex] == 56) {
            preparePutt();
            clubIndex = 0;
            return;
        }
        if (shotActions[activeBallIndex] == 58) {
            clubIndex = 1;
            return;
        }
        // target range is the distance plus half of it, in 16.16 fixed point
        int target = distance + (MathUtil.mul(distance << 16, MathUtil.fromString("0.5000")) >> 16);
        // Picks the last index in array order whose yardage is under target, not the longest such
        // club, so the order of ballTypes decides the result.
        for (int i = 0; i < ballTypes.length; i++) {
            int yardage;
            if ((yardage = ballTypes[i].yardage) < target) {
                best = i;
            }
        }
        if (best < 0) {
            clubIndex = 2;
        } else {
            clubIndex = best;
        }
        // Slots 0 and 1 are kept for the putt and for action 58, so a full shot never ends on
        // them.
        if (clubIndex == 0) {
            clubIndex = 2;
        }
        if (clubIndex == 1) {
            clubIndex = 2;
        }
    }

    private void startNextCourse() {
        // With no courses left the game goes to its summary instead of loading a new course.
        if (courseCount2 <= 0) {
            ClassicGolf.flags[0] = false;
            finishGame();
            return;
        }
        String[] played = splitString(courseList, ",");
        String name = null;
        // Keeps drawing random course names until one is not in the comma-separated courseList.
        while (name == null) {
            int count;
            int pick = MathUtil.random((count = RecordStoreManager.courseCount) - 1);
            name = RecordStoreManager.courseNames[pick];
            for (int i = 0; i < played.length; i++) {
                if (name.equals(played[i])) {
                    name = null;
                    break;
                }
            }
        }
        ClassicGolf.courseName = RecordStoreManager.courseNames[courseIndex];
        ClassicGolf.courseFile = RecordStoreManager.lookupCourseFile(ClassicGolf.courseName);
        ClassicGolf.adClientId = fetchAdClientId(ClassicGolf.courseFile);
        // A failed course load is ignored; the state still moves on to 3/41.
        try {
            loadCourseData(false);
        } catch (Exception e) {
        }
        RecordStoreManager.save();
        setAppState((byte) 3);
        setGameState((byte) 41);
    }

    // Front nine, back nine and overall totals for each of the four players
    private static void computeTotals() {
        // Always fills four rows: holes 0-8 go to the front total, 9-17 to the back, and index 2
        // holds their sum.
        for (int i = 0; i < 4; i++) {
            holeTotals[i][0] = 0;
            holeTotals[i][1] = 0;
            holeTotals[i][2] = 0;
            for (int k = 0; k < 9; k++) {
                holeTotals[i][0] = holeTotals[i][0] + holeScores2[i][k];
            }
            for (int k = 9; k < 18; k++) {
                holeTotals[i][1] = holeTotals[i][1] + holeScores2[i][k];
            }
            holeTotals[i][2] = holeTotals[i][0] + holeTotals[i][1];
        }
    }

    // Steps through a sequence of (frame, duration) pairs; -128 marks its end
    private void advanceSequence() {
        // Each sequence row holds (frame, duration) pairs, so seqOffset moves in steps of two and
        // the duration sits at seqOffset + 1.
        clubFrame = courseTerrain[lastClubIndex][seqOffset];
        if (clubFrame != -128) {
            seqCountdown--;
            if (seqCountdown <= 0) {
                // The countdown is reloaded from the new pair, but its frame is only read on the
                // next call.
                seqOffset += 2;
                seqCountdown = courseTerrain[lastClubIndex][seqOffset + 1];
                return;
            }
        } else {
            // At the -128 marker the row either restarts at its first pair or hands the byte after
            // the marker to startSequence, with negative values clamped to 0; ballOnGreen is set
            // in both cases.
            if (hasWindUpdated) {
                seqOffset = 0;
                seqCountdown = courseTerrain[lastClubIndex][seqOffset + 1];
                clubFrame = courseTerrain[lastClubIndex][seqOffset];
            } else {
                startSequence(courseTerrain[lastClubIndex][seqOffset + 1] < 0
                        ? 0
                        : (int) courseTerrain[lastClubIndex][seqOffset + 1], true);
            }
            ballOnGreen = true;
        }
    }
}
