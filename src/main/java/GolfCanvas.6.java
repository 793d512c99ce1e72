import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: input handling, menus and screen layout.
public final class GolfCanvas extends GameCanvas implements Runnable, CommandListener {
    
    // The midlet:
    public static ClassicGolf midlet = null; 
    
    // The single canvas instance:
    public static GolfCanvas instance = null;

    public static boolean busy = false;
    
    public static int frameCount = 0;
    
    // The current Sprite being populated:
    public static Sprite currentItem = null;
    
    public static Sprite ballSprite = null;
    public static Sprite ballSprite2 = null;
    
    public static Image backBuffer = null;
    
    public static Graphics graphics = null;

    public static int currentState = -1;
    public static int clipX = -1;
    public static int clipW = -1;
    public static Vector menuItems = new Vector();
    public static Vector deferredSprites = new Vector();
    public static Sprite[] activeSprites = null;

    // Font resources:
    public static TextRenderer[] fonts = null;
    public static byte ballState;
    public static short courseWidth;
    public static short cursorX3;
    public static short cursorY3;
    public static short cursorWidth;
    public static short currentCourseIndex;
    public static short bottomY;
    public static byte screenId;
    public static int frame;
    public static String[] labels;
    public static Sprite activeItem;
    public static byte lastParsedValue;
    public static int centerX2;
    public static int menuY2;
    public static int rightX;
    public static int baseY;
    public static int bufferCount;
    public static int cursor;
    public static int lineStart;
    public static int keyHeldCount;
    public static int lineCount;
    public static int contentWidth;
    public static int contentHeight;
    public static int marginX;
    public static int marginY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX3;
    public static int cameraOffsetY;
    public static int auxValue;
    public static int delay;
    public static boolean inputEnabled;
    public static byte appState2;
    public static byte drawMode;
    public static boolean hasUnsavedChanges;
    public static int currentRow;
    public static int columnCount;
    public static int courseIndex;
    public static String selectedCourse;
    
    public static TextField inputField;
    
    public static int titleY;
    public static int infoY;
    public static int menuY;
    public static int cursorBaseY;
    public static int menuBottom;
    public static int buttonY;
    public static int pendingSelection;
    public static boolean settingsChanged;
    public static byte musicTrack;
    public static byte[] resourceData;
    public static int lastIndex;
    public static String[] courseNames;
    public static int adClientId;
    public static String helpText;
    public static String infoText;
    public static boolean downloadFailed;
    public static Image bgImage;
    public static Image arrowIcon;
    public static Image arrowIconFlipped;
    public static Image bottomImage;
    public static int canvasHeight;
    public static int viewWidth;
    public static String[] cellTexts;
    public static int ballCount2;
    public static int pendingShotIndex;
    public static int maxAimDistance;
    
    
    /**
     * Both sprites must already be in deferredSprites, since the results of findSpriteByType are
     * used without a null check.
     */
    private static void placeItemPair(byte type, int x, int y) {
        // Place the item, then the soft-key arrow matching its anchor:
        currentItem = findSpriteByType(deferredSprites, type);
        currentItem.setPosition(x, y);
        currentItem.visible = true;
        currentItem.updateSize();
        addItem(currentItem);

        int savedX = x;
        int savedY = y;
        int savedAnchor = currentItem.anchor;

        int subType = 0;
        // Anchor 36 (BOTTOM | LEFT) takes arrow sprite 71 and any other anchor takes 72. The arrow
        // copies the button's anchor and sits at y + arrow height - 2. For example, y = 300 with
        // an 8-pixel arrow puts it at 306.
        if (currentItem.anchor == 36)
            subType = 71;
        else
            subType = 72;

        currentItem = findSpriteByType(deferredSprites, (byte) subType);

        int newOffset = savedY + currentItem.height;
        newOffset -= 2;

        currentItem.anchor = savedAnchor;
        currentItem.setPosition(savedX, newOffset);
        currentItem.visible = true;
        addItem(currentItem);

    }

    private static void setOptionList(String list) {
        // frame -1 means no option selected yet. A null list clears the options.
        if (list == null) {
            labels = null;
            frame = -1;
        } else {
            GolfCanvas.labels = splitString(list, ",");
            frame = -1;
        }
    }

    /**
     * Tries the shown sprites first, then menuItems. frame is left unchanged if no label parses to
     * spriteId. labels must be set before this is called.
     */
    private static void selectOption(byte spriteId) {
        activeItem = findActiveSprite(spriteId);
        if (activeItem == null) {
            activeItem = findSpriteByType(menuItems, spriteId);
        }
        activeItem.visible = true;

        for (int i = 0; i < labels.length; i++) {
            byte compVal = Byte.parseByte(labels[i]);

            if (spriteId == compVal) {
                frame = i;
                return;
            }
        }

    }

    /**
     * Sprites 8 and 9 are the left and right select arrows made in buildMainMenu.
     */
    private static void setArrows(boolean visible) {
        setSpriteActive((byte) 8, visible);
        setSpriteActive((byte) 9, visible);
    }

    public final void keyPressed(int key) {
        // delay holds the code of the key being pressed. keyReleased sets it to -999 to mean no
        // key.
        delay = key;
        // Any key leaves screen 19 (the state set in startGame).
        if (drawMode == 19) {
            setGameState((byte) 20);
        }
        // Resets the held-key repeat delay used on screen 30.
        maxAimDistance = 20;
    }

    public final void keyReleased(int key) {
        delay = -999;
        
        //reset hold pressed
        inputEnabled = false;
        pendingShotIndex = -1;
    }

    /**
     * Maps key codes to the game's own action codes
     * (1 left, 2 right, 3 up, 4 down; in menus 5 select and 6 back,
     * in state 3 7 fire and 8/9 the soft keys).
     */
    public final int getGameAction(int key) {
    	
        // States 1 and 2 are menus and state 3 is play. In play the soft keys map to 8/9 and fire
        // maps to 7 instead of 5/6. Positive codes are the MIDP number-key codes (48 is '0', 50
        // '2', 52 '4', 53 '5', 54 '6', 56 '8').
        if (appState2 == 1 || appState2 == 2) {
            switch (key) {
                //soft keys
                case -7:
                case 48:
                    return 6;
                case -6:
                case -5:
                case 53:
                    return 5;
                case 50:
                    return 3;
                case 52:
                    return 1;
                case 54:
                    return 2;
                case 56:
                    return 4;
            }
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

        }else if(appState2 == 3) {
            switch (key) {
                case -7:
                    return 9;
                case -6:
                    return 8;
                case 53:
                case -5:
                    return 7;
                case 50:
                    return 3;
                case 52:
                    return 1;
                case 54:
                    return 2;
                case 56:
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

            // Any other game action in state 3 is passed through unmapped.
            return gameAction;

        }else{
            return super.getGameAction(key);
        }
    }


    private static void setKeyHeld(boolean held) {
      inputEnabled = held;
    }

    private void handleInput() throws Exception {

        // Before the menus exist (state 0), only the first key press counts: it moves to state 22
        // once, and hasUnsavedChanges blocks repeats.
        if (appState2 == 0) {
            if (!hasUnsavedChanges) {
                hasUnsavedChanges = true;
                setGameState((byte) 22);
            }
            return;
        }

        // While drawMode is 38, key '0' (code 48) cancels the download and shows the cancel
        // message in state 39.
        if (drawMode == 38 && delay == 48) {
            downloadFailed = true;
            courseNames = new String[1];
            courseNames[0] = "Update Cancelled";
            setGameState((byte) 39);
            lastIndex = resourceData.length - 1;
            return;
        }

        if (appState2 == 1 || appState2 == 2) {

            int eventType = 0;
            eventType=getGameAction(delay);

            if (eventType != -1) {
                if (drawMode == 34
                        || drawMode == 31
                        || drawMode == 35
                        || drawMode == 36
                        || drawMode == 37) {
                    handleNavigation(eventType);
                } else if (drawMode == 26) {
                    if (screenId == 0x74) {
                        handleNavigation(eventType);
                    } else {
                        handleScroll(eventType);
                    }
                }
            }
        }else if (appState2==3) {
        	handleKeyEvent(getGameAction(delay), 1);
        }else  if (appState2 == -2) {
            midlet.destroyApp(true);
        }

    }

    private void handleItemAction(Sprite item) throws Exception {

        if (drawMode == 31) {

            // Item 6 is the "Yes" button created in buildMainMenu. Every other choice counts as
            // no.
            if (item.itemId == 6) {

                ClassicGolf.soundOn = true;
                // soundOn is set before loadSounds and before playSound below, so choosing yes
                // turns sound on first.
                loadSounds();
            } else {
                ClassicGolf.soundOn = false;
            }

            screenId = 0x0d;
            setAppState((byte) 2);
            changeScreen(screenId);
            setGameState((byte) 34);
            playSound(2, true);

        } else if (drawMode == 35) {

            if (item.itemId == 6) {
                setAppState((byte) 2);
                setGameState((byte) 33);
            } else {
                setAppState((byte) 2);
                screenId = 0x21;
                changeScreen(screenId);
                setGameState((byte) 34);

            }

        } else if (drawMode == 36) {

            if (item.itemId == 6) {
                loadSelectedCourse();
            }

            setAppState((byte) 2);
            screenId = 0x63;
            changeScreen(screenId);
            setGameState((byte) 34);

        } else if (drawMode == 37) {
            if (item.itemId == 6) {
                setAppState((byte) 2);
                setGameState((byte) 34);
                // The state is set to 34 before the fetch starts.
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
    private static void loadSelectedCourse() {

        // The default course is never deleted. The course index is reloaded after the delete so
        // later lookups no longer see the removed course.
        if (selectedCourse != null &&
                !selectedCourse.equals(ClassicGolf.defaultCourse)) {

            //find the record number
            String file=RecordStoreManager.findCourseFile(selectedCourse);
            RecordStoreManager.deleteCourse(file);
            RecordStoreManager.loadCourseIndex();

            //Check if the course being deleted is the current loaded one.
            if (ClassicGolf.pendingGameId == selectedCourse) {
                //reload the original
                ClassicGolf.pendingGameId = ClassicGolf.defaultCourse;
                ClassicGolf.pendingLocale=RecordStoreManager.
                            findCourseFile(ClassicGolf.pendingGameId);

                ClassicGolf.selectedIndex=fetchAdClientId(ClassicGolf.pendingLocale);
            }
        }

    }

    /**
     * Moves to the next or previous course (by cursor) and shows its details.
     */
    private void showCourseInfo() {
        // bufferCount is the screen that Back (key 6) returns to, so Back from course info goes to
        // screen 13.
        bufferCount = 13;
        //check for index bounds 
        GolfCanvas.courseIndex += GolfCanvas.cursor;
        if (GolfCanvas.courseIndex >= RecordStoreManager.courseCount) {
            GolfCanvas.courseIndex = 0;
        } else if (GolfCanvas.courseIndex < 0) {
            GolfCanvas.courseIndex = RecordStoreManager.courseCount - 1;
        }

        ClassicGolf.pendingGameId =
                RecordStoreManager.courseNames[GolfCanvas.courseIndex];

         ClassicGolf.pendingLocale=RecordStoreManager.findCourseFile(ClassicGolf.pendingGameId);

         ClassicGolf.selectedIndex=fetchAdClientId(ClassicGolf.pendingLocale);

        // A course that fails to load still gets its title and arrow updated below, and the
        // settings are still saved.
        try {
            loadCourseData(false);
        } catch (Exception ex) {
            //ignore
        }
        String title = RecordStoreManager.courseNames[courseIndex] + " (" +
                 (GolfCanvas.courseIndex + 1) + " of " +
                 RecordStoreManager.courseCount + ")";
        

        currentItem = findActiveSprite((byte) 120);
        currentItem.text = title;
        currentItem.updateSize();
        

        currentItem = findSpriteOrPending((byte) 73, true);
        currentItem.image = arrowIcon;
        currentItem.updateSize();


        RecordStoreManager.saveUserSettings();

    }

    private static void cycleLetter(int dir) {
        //Get current letter
        char letter = activeItem.text.charAt(0);

        //step the letter, wrapping between '0' and 'z'
        if (dir == 3) {
            letter += 0x1;
        } else {
            letter -= 0x1;
        }

        // The wrap keeps letters in 0x30..0x7a, which includes the punctuation between the digits
        // and the letters. Stepping up from 0x7a gives 0x30 and stepping down from 0x30 gives
        // 0x7a.
        if (letter < 0x30) {
            letter = 0x7a;
        } else if (letter > 0x7a) {
            letter = 0x30;
        }
        activeItem.text = String.valueOf(letter);
        
        // Rebuilds the whole row from the cell sprites 80 + i, for i from 0 to columnCount - 1
        // (column 2 is sprite 82). Each cell sprite must exist and hold at least one character.
        StringBuffer cachedName=new StringBuffer();
        byte inputString=0;
        for (int i=0;i< columnCount;i++) {
            inputString=(byte)(80+ (byte)i) ;
            //get the cell to char and append to a buffer
            currentItem=findActiveSprite(inputString);         
            cachedName.append(currentItem.text.charAt(0));

        }
        // The row text is stored first and joinPlayerNames runs after, so it sees the new letter.
        cellTexts[currentRow]=cachedName.toString();
        joinPlayerNames();
        
    }

    public final void commandAction(Command c, Displayable d) {
        // Whichever command fires, state 40 follows. The setting changes, and settingsChanged is
        // set, only when the text differs from the stored value.
        if(inputField!= null){
            // get the TextField label:
            if (((Item) inputField).getLabel().equals("User Name")) {
                if (!ClassicGolf.defaultCourseName.equals
                        (inputField.getString())) {

                    ClassicGolf.defaultCourseName 	= (inputField.getString());
                    settingsChanged = true;
                }
            } else if (((Item) inputField).getLabel().equals("Phone")) {

                if (!ClassicGolf.supportPhone.equals
                        (inputField.getString())) {

                    ClassicGolf.supportPhone=(inputField.getString());

                    settingsChanged = true;
                }
            }

            setGameState((byte) 40);
        }




    }


    /**
     * Returns the entries whose course name (first comma-separated field)
     * is not in the local course list.
     * @param names
     * @return
     */
    private static String[] excludeKnown(String[] names) {

        // found must be cleared for every entry, otherwise one match would hide all later entries.
        // The index is reloaded first so the check uses the current local courses. If every course
        // is already local, an empty array is returned.
        boolean found = false;

        RecordStoreManager.loadCourseIndex();
        Vector vector = new Vector();
        for (int i = 0; i < names.length; i++) {
            String[] parts = splitString(names[i], ",");
            String groupedCourse = parts[0];
            //check if the course exist
            for (int j = 0; j < RecordStoreManager.courseCount; j++) {
                if (groupedCourse.equals(RecordStoreManager.courseNames[j])) {
                    found = true;
                }
            }
            if (!found) {
                vector.addElement(names[i]);
            }
            //reset the flag
            found = false;
        }


        String[] result = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            result[i] = (String) vector.elementAt(i);
        }

        return result;
    }


     private void handleNavigation(int key) throws Exception {
        if (appState2==1) {
            if (labels != null && labels.length > 0) {

                // Keys 3 and 4 cycle frame through labels with wraparound. Afterwards activeItem
                // is looked up again from labels[frame], whatever key was pressed.
                if (key == 5) {
                    handleItemAction(activeItem);
                    return;
                } else if (key == 4) {
                    frame--;
                    if (frame < 0) {
                        frame = labels.length - 1;
                    }

                    lastParsedValue= Byte.parseByte(labels[frame]);
                    activeItem = findActiveSprite(lastParsedValue);
                } else if (key == 3) {
                    frame++;
                    if (frame >= labels.length) {
                        frame = 0;
                    }

                    lastParsedValue= Byte.parseByte(labels[frame]);
                    activeItem = findActiveSprite(lastParsedValue);

                }
                // labels entries are sprite ids written as decimal numbers.
                int optionType = Integer.parseInt(labels[frame].trim());
                activeItem = findActiveSprite((byte) optionType);
                return;
            }
        }else if(appState2==2) {

            if (screenId == 30) {

                if (key == 5) {
                    // Key 5 confirms this row and moves on. From the last row (ballCount2 - 1) the
                    // row is clamped and screen 31 opens instead of another screen 30.
                    currentRow++;

                    if (currentRow > ballCount2 - 1) {
                        currentRow = ballCount2 - 1;
                        changeScreen((byte) 31);
                        return;
                    }

                    changeScreen((byte) 30);
                    return;
                } else if (key == 6) {
                    changeScreen((byte)bufferCount);
                    return;
                } else if (key == 1) {
                    frame--;
                    if (frame < 0) {
                        frame = labels.length - 1;
                    }

                    lastParsedValue= Byte.parseByte(labels[frame]);
                    activeItem = findActiveSprite(lastParsedValue);
                    return;
                } else if (key == 2) {
                    frame++;
                    if (frame >= labels.length) {
                        frame = 0;
                    }

                    lastParsedValue= Byte.parseByte(labels[frame]);
                    activeItem = findActiveSprite(lastParsedValue);
                    return;

                } else if (key == 3 || key == 4) {

                    // While 3 or 4 stays held, pendingShotIndex counts down one per pass and the
                    // letter steps only when it reaches 0. maxAimDistance starts at 20 on each
                    // press and drops by 10 per step, never below 0. So a press steps at once,
                    // waits 10 passes, then steps on every pass. keyReleased sets pendingShotIndex
                    // to -1 so the next press steps immediately.
                    if (pendingShotIndex <= 0) {
                        //repeat faster while the key is held
                        maxAimDistance-=10;
                        if (maxAimDistance < 0) {
                            maxAimDistance = 0;
                        }
                        pendingShotIndex = maxAimDistance;

                        cycleLetter(key);
                        setKeyHeld(true);
                        return;
                    } else {
                        setKeyHeld(true);
                        --pendingShotIndex;
                        return;
                    }

                }


            } else {
                if (key == 5) {
                    if (screenId == 0x20) {
                        selectItem(-1);
                        return;
                    }
                    if(screenId==0x74){
                        beginRequestSequence((byte)5);
                        return;
                    }

                    if (screenId == 0x41) {
                        ClassicGolf.serverNote=
                                String.valueOf(activeItem.itemId);
                        beginRequestSequence((byte)4);
                        return;
                    }


                    if (screenId == 0x63) {

                        GolfCanvas.selectedCourse = activeItem.text;
                        showScreenId(0x66);
                        return;
                    } else if (screenId == 0x65) {

                        GolfCanvas.helpText = activeItem.text;
                        GolfCanvas.infoText = null;

                        String[] remoteCourseList=
                                RecordStoreManager.loadRemoteList();
                        //find the entry for the selected course
                        for (int i = 0; i < remoteCourseList.length; i++) {
                            String[] parts = splitString(remoteCourseList[i], ",");
                            if (parts[0].equals(GolfCanvas.helpText)) {
                                GolfCanvas.infoText =parts[3];
                                break;
                            }
                        }
                        
                        showScreenId(0x67);
                        return;
                    }
                    
                     // cursor = 1 makes a screen that browses courses (showCourseInfo) start on
                     // the next course.
                     cursor = 1;
                     changeScreen(activeItem.itemId);
                    return;
                } else if (key == 6) {

                    if (screenId == 0x6f) {
                        if (musicTrack == 1) {
                            changeScreen((byte) 98);
                            return;
                        } else if (musicTrack == 5) {
                            selectItem(pendingSelection);
                            return;
                        } else if (musicTrack == 2 ||
                                musicTrack == 4 ||
                                musicTrack == 3) {
                            changeScreen((byte) 60);
                        }
                        return;
                    }
                    // Back only works while a "Back" button (sprite 11) is on screen. Otherwise
                    // key 6 does nothing here.
                    if (findActiveSprite((byte) 11) != null) {
                        changeScreen((byte)bufferCount);
                        return;
                    }
                } else if (key == 3) {
                    frame--;
                    if (frame < 0) {
                        frame = labels.length - 1;
                    }

                    lastParsedValue= Byte.parseByte(labels[frame]);
                    activeItem = findActiveSprite(lastParsedValue);
                    return;
                } else if (key == 4) {
                    frame++;
                    if (frame >= labels.length) {
                        frame = 0;
                    }

                    lastParsedValue= Byte.parseByte(labels[frame]);
                    activeItem = findActiveSprite(lastParsedValue);
                    return;
                } else if (key == 1) {

                    // On screens 0x0f and 0x60, left/right re-enter the current item's screen with
                    // cursor -1 or +1 to browse courses.
                    if (screenId==0x0f ||  screenId==0x60){
                        cursor=-1;
                        changeScreen(activeItem.itemId);
                        return;
                    }

                } else if (key == 2) {
                    if (screenId==0x0f ||  screenId==0x60){
                        cursor=1;
                        changeScreen(activeItem.itemId);
                        return;
                    }
                }

            }
        }

    }


    private void handleScroll(int key) throws Exception {
        if (key == 4) {
            int lineStart1 = GolfCanvas.lineStart;
            //Add delta
            GolfCanvas.lineStart += keyHeldCount;
            //Prevent scrolling past the limit
            if (GolfCanvas.lineStart > GolfCanvas.lineCount) {
                GolfCanvas.lineStart = lineStart1;
            }

        } else if (key == 3) {
            //Scrolling up
            GolfCanvas.lineStart -= keyHeldCount;
            //Prevent scrolling out of array bounds
            if (GolfCanvas.lineStart < 0) {
                GolfCanvas.lineStart = 0;
            }
        } else if (key == 6) {
            setGameState((byte) 34);
            changeScreen((byte)bufferCount);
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

        // Once ClassicGolf.loaded is set, the loading messages are no longer updated.
        if (ClassicGolf.loaded) {
            return;
        }


        if (msg != null) {
            currentItem = findSpriteByType(deferredSprites, (byte) 2);
            currentItem.text = msg;
            currentItem.updateSize();
        }

        if (info != null) {
            currentItem = findSpriteByType(deferredSprites, (byte) 3);
            currentItem.text = info;
            currentItem.updateSize();
        }

        if (update) {
            ((Canvas) GolfCanvas.instance).repaint();
        }
    }
    
    public static void showMessage(String msg,
            String info) {

		if (ClassicGolf.loaded) {
			return;
		}

        
        GolfCanvas.showMessageAndRepaint(msg,info, true);
       
    }

    private static void setStage(int state, int startX, int startY) {
        if (ClassicGolf.loaded) {
            return;
        }

        // State 1 restarts the progress at startX/startY. State 2 also counts courseWidth in
        // beginUpdate. State 3 hides the message lines and the progress item and skips the
        // repaint.
        if (state == 0x1) {
            cursorX3 = (short) startX;
            cursorY3 = (short) startY;
            ballState = 1;
        } else if (state == 0x2) {
           
            ballState = 0x2;
            courseWidth = 0;
            
        } else if (state == 0x3) {
            

            GolfCanvas.currentItem=findActiveSprite((byte) 2);
            
            currentItem.visible=false;
           
            GolfCanvas.currentItem=findActiveSprite((byte) 3);
            
            currentItem.visible=false;

            GolfCanvas.currentItem=findActiveSprite((byte) 1);

            currentItem.visible=false;
            return;
        }
        

    
        ((Canvas) GolfCanvas.instance).repaint();
    }

    /**
     * Shows the two message lines and the progress item below them.
     */
    private static void showPrompt(int startX, int startY, String text, String info) {
    	if(ClassicGolf.loaded){
    	return;
    	}
        
        cursorX3 = (short) startX;
        cursorY3 = (short) startY;
        
        ballState = 0x1;
        courseWidth = 0x0;
        
        currentItem = findSpriteByType(deferredSprites,(byte) 2);
        currentItem.text = text;
        // The layout stacks upward and downward from bottomY. With screenHeight 320, bottomY is
        // 295: the text line ends 4 pixels above its own height over 295, and the progress item
        // sits at 295 + its height + 4.
        currentItem.setPosition(centerX3,bottomY - currentItem.height - 4);
        currentItem.align = 127;
        addItem(currentItem);

        currentItem = findSpriteByType(deferredSprites,(byte) 3);
        currentItem.text=info;
        currentItem.setPosition(centerX3,bottomY);
        currentItem.align = 127;
        addItem(currentItem);


        currentItem = findSpriteByType(deferredSprites,(byte) 1);
        currentItem.width = cursorWidth;
        currentItem.height = currentCourseIndex;
        
        currentItem.setPosition(centerX3,bottomY + currentItem.height + (4));
        currentItem.align = 127;
        addItem(currentItem);
    }

    public static void beginUpdate(
            ) {
        
        if(ClassicGolf.loaded){
            return;
        }

        // Each call advances the loading progress by one tick. buildMainMenu calls it after every
        // resource so the display moves while images load.
        cursorX3++;
        if (ballState == 0x2) {
            courseWidth++;
            
        }

        ((Canvas) GolfCanvas.instance).repaint();
    }

    private static void initMenuItems() {

        // add items only once:
        if (findSpriteByType(deferredSprites, (byte) 1) == null) {

            currentItem = new Sprite((byte) 1, (byte) 5);
            currentItem.anchor = 3;
            currentItem.align = 127;

            deferSprite(currentItem);

            // the two message lines
            currentItem = new Sprite((byte) 2, (byte) 3);
            currentItem.text = "";
            currentItem.anchor = 3;
            currentItem.align = 127;
            currentItem.updateSize();
            deferSprite(currentItem);

            currentItem = new Sprite((byte) 3, (byte) 3);
            currentItem.text = "";
            currentItem.anchor = 3;
            currentItem.align = 127;
            currentItem.updateSize();
            deferSprite(currentItem);

        }

        ballState = 1;
    }

    private static void buildMainMenu()throws Exception {


        if (findSpriteByType(deferredSprites, (byte) 1) == null) {
            initMenuItems();
        }

        // Background image
        currentItem = createSprite((byte) 5, (byte) 1, bgImage, null, centerX3, cameraOffsetY, (byte) 0, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);
        beginUpdate();

        // logo
        backBuffer = loadImageFromPak("hgc_logo.png");
        currentItem = createSprite((byte) 126, (byte) 1, backBuffer, null, centerX3, menuY, (byte) 0, Graphics.TOP | Graphics.HCENTER);
        deferSprite(currentItem);
        beginUpdate();

        currentItem = createSprite((byte) 73, (byte) 1, arrowIcon, null, centerX3, titleY, (byte) 0, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);
        beginUpdate();


        // setup right arrow
        backBuffer = loadImageFromPak("select-arrow.png");
        currentItem = createSprite((byte) 9, (byte) 7, backBuffer, null, -1, -1, (byte) 127, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);
        beginUpdate();


        // setup left arrow
        currentItem = createSprite((byte) 8, (byte) 7, transformImage(backBuffer, 2), null, -1, -1, (byte) 127, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);
        beginUpdate();

        //Arrow softButton
        backBuffer = loadImageFromPak("softkey-arrow.png");
        currentItem = createSprite((byte) 71, (byte) 1, backBuffer, null, -1, -1, (byte) 127, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);

        currentItem = createSprite((byte) 72, (byte) 1, backBuffer, null, -1, -1, (byte) 127, Graphics.HCENTER | Graphics.VCENTER);
        deferSprite(currentItem);
        beginUpdate();


        bottomImage = backBuffer;

        // arrowIconFlipped is derived from the soft-key arrow image, which both sprites 71 and 72
        // also use.
        arrowIconFlipped = transformImage(bottomImage, 3);

        byte[] buttons =
                new byte[]{12, 6, 11, 7, 70, 74, 75, 76, 77};

        for (int i = 0; i < buttons.length; i++) {
            //Text button
            currentItem = createSprite(buttons[i], (byte) 6, null, null, -1, -1, (byte) 127,  -1);

            byte itemId=buttons[i];
            if (itemId == 12) {
                currentItem.text = "Select";
                // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT and 40 is Graphics.BOTTOM |
                // Graphics.RIGHT. Left-soft-key buttons use 36 and right-soft-key buttons use 40,
                // and placeItemPair picks the arrow from this value.
                currentItem.anchor = 36;
            } else if (itemId == 6) {
                currentItem.text = "Yes";
                currentItem.anchor = 36;
            } else if (itemId == 7) {
                currentItem.text = "No";
                currentItem.anchor = 40;
            } else if (itemId == 11) {
                currentItem.text = "Back";
                currentItem.anchor = 40;
            } else if (itemId == 70) {
                currentItem.text = "Next";
                currentItem.anchor = 36;
            } else if (itemId == 74) {
                currentItem.text = "Delete";
                currentItem.anchor = 36;
            } else if (itemId == 75) {
                currentItem.text = "Download";
                currentItem.anchor = 36;
            } else if (itemId == 76) {
                currentItem.text = "Continue";
                currentItem.anchor = 40;
            } else if (itemId == 77) {
                currentItem.text = "Contact Me";
                currentItem.anchor = 36;
            }

            currentItem.updateSize();
            deferSprite(currentItem);
            beginUpdate();
        }


    }


    /**
     * The game is being started here.
     */
    public final void startGame() {
       // States are set before the thread starts, so run sees them on its first pass.
       setAppState((byte) 0);
       setGameState((byte) 19);

        
        Thread clockThread = new Thread(this);
        clockThread.start();

    }
   
    /**
     * This must stay in step with sizeChanged, which repeats the same layout. For 240x320: center
     * 120/160, titleY 135, infoY 161, buttonY 169, bottomY 295, contentWidth 235, marginX 2
     * (integer halving of 5), menuBottom 285.
     */
    private void layoutScreen() {
        screenWidth = getWidth();

        screenHeight = getHeight();

        // middle position
        centerX3 = screenWidth / 2;
        cameraOffsetY = screenHeight / 2;

        centerX2 = centerX3;


        getWidth();
        menuY2 = 2;
        rightX = screenWidth - 2;
        baseY = screenHeight - 3;
        // bottomY is a short, so the screen height must stay within short range.
        bottomY = (short) (screenHeight - 25);

        contentWidth =  (screenWidth - 5);
        contentHeight =  (screenHeight - 22);

        marginX = ((screenWidth - contentWidth) / 2);

        marginY =  5;
        menuY = 7;

        titleY = cameraOffsetY - 25;
        infoY = cameraOffsetY + 1;


        cursorBaseY = titleY;
        buttonY = infoY + 8;
        menuBottom = screenHeight - 5 - 30;
    }

    /**
     * Recomputes the same layout as layoutScreen from the new size and also records viewWidth and
     * canvasHeight.
     */
    public final void sizeChanged(int width,int height) {
        System.out.println("size change " + width + "," + height);
        viewWidth = width;
        canvasHeight = height;
        
        screenWidth = width;
        screenHeight = height;

        centerX3 = screenWidth / 2;
        cameraOffsetY = screenHeight / 2;

        centerX2 = centerX3;

        getWidth();
        menuY2 = 2;
        rightX = screenWidth - 2;
        baseY = screenHeight - 3;
        bottomY = (short) (screenHeight - 25);

        contentWidth =  (screenWidth - 5);
        contentHeight =  (screenHeight - 22);

        marginX = ((screenWidth - contentWidth) / 2);

        marginY =  5;
        menuY = 7;

        titleY = cameraOffsetY - 25;
        infoY = cameraOffsetY + 1;

        cursorBaseY = titleY;
        buttonY = infoY + 8;
        menuBottom = screenHeight - 5 - 30;
    }

}
