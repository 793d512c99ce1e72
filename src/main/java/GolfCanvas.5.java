import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GolfCanvas extends GameCanvas implements Runnable, CommandListener {
	
	public static ClassicGolf midlet = null;
	
	public static GolfCanvas instance = null;
	
	public static long frameStartMillis = -1L;
	
	public static boolean busy = false;
	
	public static int frameCount = 0;
	
	/**
	 * <code>Sprite</code> that is currently being processed.
	 */
	public static Sprite currentItem = null;
	
	public static Sprite ballSprite = null;
	public static Sprite ballSprite2 = null;
	
	public static Image backBuffer = null;
	public static Graphics gfx = null;
	
	public static int currentState = -1;
	
	public static int cursorColumn = -1;
	
	public static int clipX = -1;
	public static int clipY = -1;
	public static int clipW = -1;
	
	public static Vector menuItems = new Vector();
	
	/**
	 * A vector of <code>Sprite</code>s that are looked up by type when a screen is built.
	 */
	public static Vector deferredSprites = new Vector();
	
	public static Sprite[] activeSprites = null;
	
	/**
	 * The fonts used to lay out text items.
	 */
	public static TextRenderer[] fonts = null;
	
	public static short cursorWidth;
	
	public static short currentCourseIndex;
	
	public static short bottomY;
	
	/**
	 * Current screen identifier.
	 */
	public static byte screenId;
	
	public static int centerX2;
	
	public static int menuY2;
	
	public static int menuX;
	
	public static int baseY;
	
	/**
	 * The screen to return to from the current one.
	 */
	public static int bufferCount;
	
	public static int cursor;
	
	public static int lineStart;
	
	public static int keyHeldCount;
	
	public static int lineCount;
	
	public static int contentWidth;
	
	public static int contentHeight;
	
	public static int marginX;
	
	public static int lineHeight;
	
	public static int screenWidth;
	
	public static int screenHeight;
	
	public static int centerX3;
	
	public static int animFrame;
	
	public static int appState;
	
	public static int delay;
	
	public static byte appState2;
	
	public static byte drawMode;
	
	/**
	 * The player whose name is being edited.
	 */
	public static int currentRow;
	
	public static int columnCount;
	
	public static int courseIndex;
	
	public static int titleY;
	
	public static int infoY;
	
	public static int cursorBaseY;
	
	public static int buttonY;
	
	public static int buttonBottomY;
	
	public static AdResource currentRecord;
	
	public static Sprite activeOverlay;
	
	public static byte[] resourceData;
	
	public static int lastIndex;
	
	public static int bytesRead;
	
	public static int sceneCode;
	
	public static int[] highScores;
	public static String[] clubNames;
	public static String[] highScoreDates;
	
	public static int courseCount2;
	public static String courseList;
	
	/**
	 * The names of the players.
	 */
	public static String[] cellTexts;
	/**
	 * Number of players, 1 to 4, set by screens 21 to 26.
	 */
	public static int ballCount2;
	
	public static int holeStrokes;
	
	public static byte lastSoftKey;
	
	private void beginUpdate() {
		
		// lastIndex + 1 is the one-based step number, and resourceData.length is the total.
		String message = " step (" + (lastIndex + 1) + " of " + resourceData.length + ")";
		showPrompt(0, 2, "Updating" + message, "");
		
		setStage(2, 0, 0);
		
		currentItem = findSpriteByType(deferredSprites, (byte) 5);
		currentItem.visible = true;
		addItem(currentItem);
		
		currentItem = findSpriteByType(deferredSprites, (byte) 73);
		currentItem.visible = true;
		addItem(currentItem);

		screenId = 110;
		commitScreen(true);
		sortSprites();
		
		ScoreService.host = ClassicGolf.serverHost;
		ScoreService.port = ClassicGolf.serverPort;
		ScoreService.header = ClassicGolf.serverPath;
		ScoreService.locale = ClassicGolf.adLocale;
		ScoreService.gameId = ClassicGolf.gameId;
		ScoreService.gameVersion = "1.0";
		ScoreService.userId = ClassicGolf.hint;		
		// performRequest runs on its own thread so the network call does not block the caller. The
		// ScoreService fields above are all set before the thread starts.
		Thread thread = new Thread() {
			public final void run() {
				performRequest();
			}
		};
		
		// The game state changes before the thread starts, so performRequest never runs under the
		// previous state.
		setGameState((byte) 38);
		thread.start();
	}
	
	/**
	 * Shows the user name and phone form.
	 * @param secondId the screen to return to
	 */
	private void showNameEntry(int secondId) {
		int x = centerX2;
		int y = 0;
		
		StringBuffer activeSet = new StringBuffer();
		String text;
		
		text = "Please enter you name and";
		
		// y accumulates each item's height plus a gap, so lines stack whatever font they use.
		currentItem = createTextItem(text, (byte) -1, (byte) 6, x, (y += 20));
		currentItem.fontIndex = 3;
		
		text = "telephone number to opt";
		
		currentItem = createTextItem(text, (byte) -1, (byte) 6, x, (y += currentItem.height + 2));
		currentItem.fontIndex = 3;
		
		text = "and register into our";
		
		currentItem = createTextItem(text, (byte) -1, (byte) 6, x, (y += currentItem.height + 2));
		currentItem.fontIndex = 3;
		
		text = "online database.";
		
		currentItem = createTextItem(text, (byte) -1, (byte) 6, x, (y += currentItem.height + 2));
		currentItem.fontIndex = 3;
		
		text = "User Name";
		
		currentItem = createTextItem(text, (byte) -1, (byte) 6, x, (y += currentItem.height + 8));
		currentItem.fontIndex = 2;
		
		text = ClassicGolf.defaultCourseName;
		
		currentItem = createTextItem(text, (byte) 118, 
				(byte) 6, x, (y += currentItem.height + 3));
		
		
		text = "Phone";
		
		currentItem = createTextItem(text, (byte) -1, (byte) 6, x, (y += currentItem.height + 8));
		currentItem.fontIndex = 2;
		
		text = ClassicGolf.supportPhone;
		
		currentItem = createTextItem(text, (byte) 119, (byte) 6, x, (y += currentItem.height + 3));
		
		
		text = "Continue";
		currentItem = createTextItem(text, (byte) 76, (byte) 6, x, y + currentItem.height + 14);
		
		 
		activeSet.append(118);
        activeSet.append(",");
        activeSet.append(119);
        activeSet.append(",");
        activeSet.append(76);
       
		placeItemPair((byte) 11, menuX, baseY);
		
		placeItemPair((byte) 12, menuY2, baseY);
  
		addMenuSprite();
		
		// Records where to go after the form. Focus starts on the name field 118.
		bufferCount = secondId;
		showScreen(false, false, true, activeSet.toString(), (byte) 118);
		setGameState((byte) 34);
	}
	  
	/**
	 * Joins all names into <code>ClassicGolf.lastMessage</code>
	 */
	private static void joinPlayerNames() {
		// Always joins exactly four names, so cellTexts must have four slots.
		StringBuffer source = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			
			/* insert a comma between each entry */
			if (i >= 1) {
				source.append(",");
			}
			
			/* insert the next array string */
			source.append(cellTexts[i]);
		}
		
		/* store the constructed string */
		ClassicGolf.lastMessage = source.toString();
	}
	
	/**
	 * Creates the items of the player name entry screen.
	 */
	private void showPlayerNameEntry() {
		
		/* if we are on the first player */
		if (currentRow == 0) {
			
			/* allocate space for all four players */
			cellTexts = new String[4];
			
			/* if we do not have a pre-defined string, start with a default entry */
			if (ClassicGolf.lastMessage.equals("")) {
				 
				/* create the string array from scratch */
				for (int i = 0; i < 4; i++) {
					cellTexts[i] = new String("Player" + (i + 1));
				}
				
				/* join all names into a comma-delimited string */
				joinPlayerNames();
			}

			/* split the compound string into its string array equivalent */
			String[] names = splitString(ClassicGolf.lastMessage, ",");
			
			/* copy the number of entries required only */
			for (int i = 0; i < ballCount2; i++) {
				cellTexts[i] = names[i];
			}
		}
		
		int x = centerX2;
		int y = infoY;
		
		currentItem = createTextItem("Player #" + (currentRow + 1) + " " + "Name", (byte) -1, (byte) 6, x, y);
		
		/* place one character item every 15 px */
		final int INITIAL_INC = 15;
		y += currentItem.height + 8;
		
		/* center the row of characters */
		int start = (columnCount - 1) * INITIAL_INC;
		// Centers the row. With 8 columns the span is 105 px, so on a 176 px screen the first
		// character starts at x 35.
		int baseX = (screenWidth - start) / 2;
		
		/* list the characters and store their sprite IDs */
		StringBuffer activeSet = new StringBuffer();
		for (int i = 0; i < columnCount; i++) {
			byte sprite = (byte) (80 + (byte) i);
			
			/* text for this character */
			String text = cellTexts[currentRow].substring(i, i + 1);
			currentItem = createTextItem(text, sprite, (byte) 6, baseX, y);
			
			if (i >= 1) {
				activeSet.append(",");
			}
			
			/* put this ID into the set */
			activeSet.append(sprite);
			
			/* add horizontal offset */
			baseX += INITIAL_INC;
		}
		
		
		currentItem = createSprite((byte) 97, (byte) 11, null, null, -1, -1, (byte) 9, 3);
		currentItem.visible = true;
		addItem(currentItem);
		
		// Returning from screen 63 keeps 63 as the back target. The soft key is cleared so this
		// applies only once.
		if (lastSoftKey == 63) {
			bufferCount = 63;
		} else {
			bufferCount = 18;
		}
		lastSoftKey = -1;
		
		placeItemPair((byte) 11, menuX, baseY);
		
		placeItemPair((byte) 70, menuY2, baseY);
		
		addMenuSprite();
		
		showScreen(true, true, false, activeSet.toString(), (byte) 80);
		setSpriteActive((byte) 11, true);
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
		sprite.items = fonts[sprite.fontIndex].wrapText(text, sprite.width);
		// Clearing the raw text leaves the wrapped lines as the sprite's only content.
		sprite.text = null;
		
		/*
		 * set the starting offset and the number of lines. also set the
		 * pixel height of each line and calculate how many lines can be displayed at one time.
		 */
		lineStart = 0;
		lineCount = sprite.items.size();
		lineHeight = fonts[sprite.fontIndex].getFontHeight() + 2;
		// Only whole lines count. A height of 100 with a 14 px font gives lineHeight 16 and 6
		// visible lines.
		keyHeldCount = sprite.height / lineHeight;
	}
	
	/**
	 * Loads the text resource file for the supplied request code.
	 * @param requestCode Request code
	 */
	private static void showTextScreen(byte requestCode) {
		try {
			
			// An unrecognized code leaves filename null. Any failure while loading is swallowed
			// and no screen is built.
			String filename = null;
			int second = 0;
			
			if (requestCode == 35) {
				filename = GameStrings.helpFiles[0];
				second = 51;
				bufferCount = 20;
			} else if (requestCode == 39) {
				filename = GameStrings.helpFiles[1];
				second = 50;
				bufferCount = 34;
			} else if (requestCode == 40) {
				filename = GameStrings.helpFiles[2];
				second = 51;
				bufferCount = 34;
			}	
			
			byte[] buffer = loadPakEntry("text.pak", filename);
			String source = new String(buffer);
			
			/* append a version string to the about text */
			if (requestCode == 35) {
				source += "\n\n" + "Version: " + ClassicGolf.version;
			}
			
			currentItem = createSprite((byte) second, (byte) 4, null, null, centerX3, 0, (byte) 10, 17);
			
		    // The size is set before setItemText, which wraps to this width and divides this
		    // height into lines.
		    currentItem.width = contentWidth;
		    
		    currentItem.height = contentHeight;
		    
		    setItemText(currentItem, source);
			
			currentItem.visible = true;
	      	addItem(currentItem);
	      	
	      	/* add left button */
	      	placeItemPair((byte) 11, menuX, baseY);
	      	
	      	commitScreen(true);

	      	sortSprites();
			setGameState((byte) 26);
			
		} catch (Exception e) { }
	}
	
	private void changeScreen(byte screenType) {
		setGameState((byte) 34);
		
		// The previous screen becomes the default back target. Most branches then overwrite
		// bufferCount with a fixed parent, and screen 13 sets it to -1.
		bufferCount = screenId;
		screenId = screenType;
		
		String[] activeSet = null;
		byte[] buttonIndices = null;
		int textY = 0;
		int buttonId = -1;
		boolean bAds = true;
		
		if (screenType == 13) {
			String[] indices = { "Tee Time", "Course", "Online Tour", "Quit" };
			
			buttonId = 14;
			bufferCount = -1;
			
			activeSet = indices;
			buttonIndices = new byte[] { 14, 15, 60, 16 };
			holeStrokes = 1;
			
		} else if (screenType == 14) {
			String[] indices = { "Resume", "New Game", "High Score", "Pro Shop" };
			String[] indices2 = { "New Game", "High Score", "Pro Shop" };
			
			buttonId = 18;
			bufferCount = 13;
			
			byte[] buttonIndices2 = { 18, 19, 20 };
			byte[] buttonIndices3 = { 17, 18, 19, 20 };
			
			
			// Resume and its ID 17 appear only while ClassicGolf.flags[0] is set. The label and ID
			// arrays must stay the same length. Focus stays on New Game (18) either way.
			activeSet = ClassicGolf.flags[0] ? indices : indices2;
			buttonIndices = ClassicGolf.flags[0] ? buttonIndices3: buttonIndices2;
			holeStrokes = 1;
			
			placeItemPair((byte) 11, menuX, baseY);
			
		} else if (screenType == 18) {
			String[] indices = { "Single Player", "Tour","Four Some" };
			
			buttonId = 21;
			bufferCount = 14;
			
			activeSet = indices;
			buttonIndices = new byte[] { 21, 22, 23 };
			
			placeItemPair((byte) 11, menuX, baseY);
		} else if (screenType == 19) {
			int y = infoY  - 50;
			currentItem = createTextItem("High Scores", (byte) -1, (byte) 3, centerX2, y);
			currentItem.updateSize();
			
			int top = y + currentItem.height + 0;
			int anchor = top;
		    
		    for (int i = 0; i < 6; i++) {
		      currentItem = createTextItem(clubNames[i], (byte) -1, (byte) 3, 5, anchor);
		      currentItem.anchor = 20;
		      currentItem.updateSize();
		
		      anchor += currentItem.height;
		
		    }
		    
		    anchor = top;
		    
		    int anchor2 = top;
		    
		    int x = screenWidth - 1;
		    
		    for(int i = 0; i < 6; i++) {
		    	currentItem = createTextItem(new StringBuffer().append(highScores[i]).append("").toString(), (byte) -1, (byte) 3, centerX3 - 33, anchor);
		        currentItem.anchor = 20;
		        currentItem.updateSize();
		        currentItem.fontIndex = 2;
		        
		        anchor += currentItem.height;
		    }
		    for (int i = 0; i < 6; i++) {
		        currentItem = createTextItem(new StringBuffer().append(highScoreDates[i]).append("").toString(), (byte) -1, (byte) 3, x, anchor2);
		        currentItem.anchor = 24;
		        currentItem.updateSize();
		        
		        anchor2 += currentItem.height;
		    }
		
		    bAds = false;
			
			placeItemPair((byte) 11, menuX, baseY);
		} else if (screenType == 20) {
			String labelStrings[] = { "Products", "Options", "Help", "About" };
			
			buttonId = 32;
			bufferCount = 14;
			
			activeSet = labelStrings;
			buttonIndices = new byte[] { 32, 33, 34, 35 };
			
			placeItemPair((byte) 11, menuX, baseY);
		
		} else if(screenType == 32) {
			
			showAdSpaces();
			return;
			
		} else if(screenType == 33) {
			showSoundMenu();
			return;
		} else if (screenType == 36 || screenType == 37 || screenType == 38) {
			
			/* toggle the sound flag */
			if (screenType == 36) {
				// The label is updated in place and the method returns without rebuilding the
				// screen.
				ClassicGolf.soundOn = !ClassicGolf.soundOn;
				currentItem = findActiveSprite((byte) 36);
				currentItem.text = "Sound: " + ClassicGolf.soundOn;
				currentItem.updateSize();
				
				/* save the changed setup data */
				RecordStoreManager.saveUserSettings();
				
				bufferCount = 20;
				if (ClassicGolf.soundOn) {
					playSound(2, true);
					return;
				}
				stopSound(2);
				return;
			}
			
			/* toggle the vibrate flag */
			if (screenType == 37) {
				// ClassicGolf.paused is the flag shown and saved as the Vibrate setting.
				ClassicGolf.paused = !ClassicGolf.paused;
				currentItem = findActiveSprite((byte) 37);
				currentItem.text = "Vibrate: " + ClassicGolf.paused;
				currentItem.updateSize();
				
				/* save the changed setup data */
				RecordStoreManager.saveUserSettings();
				
				return;
			}
			
			if (screenType == 38) {
				showOptionMenu(38);
				return;
			}
			return;
		} else if(screenType == 34) {
			String labelStrings[] = {"Controls", "Rules"};
			
			buttonId = 39;
			bufferCount = 20;
			
			activeSet = labelStrings;
			buttonIndices = new byte[] { 39, 40 };
			placeItemPair((byte) 11, menuX, baseY);
		} else if(screenType == 39 || screenType == 40 || screenType == 35) {
			showTextScreen(screenType);
			return;
		} else if(screenType == 23) {
			String[] indices = { "Two Players", "Three Players","Four Players" };
			
			buttonId = 24;
			bufferCount = 18;
			
			activeSet = indices;
			buttonIndices = new byte[] { 24, 25, 26 };

			
			placeItemPair((byte) 11, menuX, baseY);
		} else if(screenType == 22) {
			
			// Caps courseCount2 at 3, so five stored courses give 3 and two give 2.
			if(RecordStoreManager.courseCount < 3) {
				courseCount2 = RecordStoreManager.courseCount;
			} else {
				courseCount2 = 3;
			}
			
		    courseList = "";
		    
		    ballCount2 = 1;
		    currentRow = 0;
		    
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 21) {
		    
		    // Screens 21 and 24 to 26 set the player count to 1 to 4, restart at the first player
		    // and re-enter through screen 30. The nested call records this screen as the back
		    // target, and showPlayerNameEntry then replaces it.
		    ballCount2 = 1;
		    currentRow = 0;
		    
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 24) {
			
		    ballCount2 = 2;
		    currentRow = 0;
		    
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 25) {
			
		    ballCount2 = 3;
		    currentRow = 0;
		    
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 26) {
			
		    ballCount2 = 4;
		    currentRow = 0;		
		    
		    changeScreen((byte) 30);
		    
		    return;
		} else if(screenType == 30) {
			
			showPlayerNameEntry();
			return;
		} else if(screenType == 96) {
			
			showCourseInfo();
			return;
		} else if(screenType == 15) {
			
		    // The last course name matching ClassicGolf.pendingGameId wins. With no match,
		    // courseIndex keeps its previous value.
		    for (int i = 0; i < RecordStoreManager.courseCount; i++) {
		      if (RecordStoreManager.courseNames[i].equals(ClassicGolf.pendingGameId)) {
		        courseIndex = i;
		      }
		    }
		    
		    // Index 1 of 5 courses produces "Name (2 of 5)".
		    String messageString = new StringBuffer().append(RecordStoreManager.courseNames[courseIndex]).append(" (").append(
		        courseIndex + 1).append(" of ").append(RecordStoreManager.courseCount).append(")").toString();
		    /* create the course header */
	
		    currentItem = createTextItem(messageString, (byte) 120, (byte) 6, centerX2, infoY);
		    currentItem.fontIndex = 2;
		    currentItem.updateSize();
	
		    /* start listing entries below the header */
		    textY = currentItem.height + 4;
		    String[] buttonLabels = { "Next Course","Course Manager" };
		    byte[] buttonIndices2 = { 96, 98 };
		    bufferCount = 13;
			bAds = false;		
			activeSet = buttonLabels;
			buttonIndices = buttonIndices2;
			buttonId = 96;
			
			placeItemPair((byte) 11, menuX, baseY);
			
		}else if(screenType == 98) {
			String[] buttonLabels = { "Installed Courses", "Available Courses" };
			byte[] buttonIndices2 = { 99, 100 };
		    bufferCount = 15;
			bAds = false;		
			activeSet = buttonLabels;
			buttonIndices = buttonIndices2;
			buttonId = 99;
			
			placeItemPair((byte) 11, menuX, baseY);
		}else if(screenType == 99) {
			
			showCourseManager();
			return;	
		}else if(screenType == 100) {
			beginRequestSequence((byte) 1);
			return;
		} else if(screenType == 101) {
			showCourseDetails();
			return;
		} else if(screenType == 31) {
			setAppState((byte) 3);
			setGameState((byte) 41);
			// Hole 1 is always moved on to 2 here, and any other value is kept.
			if(ClassicGolf.selectedHole == 1) {
				ClassicGolf.selectedHole = 2;
			}
			return;
		}else if (screenType == 76) {
		    	  // Only a pending entry equal to 1 starts the next update step. lastIndex is
		    	  // advanced before beginUpdate builds its prompt, so from lastIndex 0 with four
		    	  // entries the prompt reads "step (2 of 4)". Any other value falls through to the
		    	  // shared code with no buttons.
		    	  if(resourceData != null && resourceData[lastIndex] == 1) {
		    		  lastIndex++;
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
		          // If destroyApp throws, control falls through to the shared code with no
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
			String[] buttonLabels = { "[Place Holder]" };
			byte[] buttonIndices2 = { -128 };
			activeSet = buttonLabels;
			buttonIndices = buttonIndices2;
			buttonId = -128;
			bufferCount = 13;
			
			placeItemPair((byte) 11, menuX, baseY);
		        }
		
		/* copy the button list */
    	StringBuffer localSet = new StringBuffer();
    	boolean hasButtons = false;
    	
		/* create all buttons and store their IDs */
		if (activeSet != null && activeSet.length > 0) {

		    int x = centerX2;
		    int y = infoY + textY;
			// buttonIndices needs at least as many entries as activeSet. Items stack by each one's
			// height, and their IDs join into a list such as "14,15,60,16" for screen 13.
			for (int i = 0; i < activeSet.length; i++) {
				
				currentItem = createTextItem(activeSet[i], buttonIndices[i], (byte) 6, x, y);
				
				if (i >= 1) {
					localSet.append(",");
				}
				
				localSet.append(buttonIndices[i]);
				y += currentItem.height;
			}
			hasButtons = true;
		}
		
		placeItemPair((byte) 12, menuY2, baseY);
		
		addMenuSprite();
		
		showScreen(true, bAds, hasButtons, localSet.toString(), (byte) buttonId);
	}
	
	/**
	 * Returns the ad space ID for the current screen.
	 * @return the ad space ID or -1 if none is used
	 */
	private static int getMenuIcon() {
		
		// Screens 20, 32 and 33 share space 18. In state 3, drawMode 50 picks the space by
		// sceneCode, and any other mode uses 10.
		if (appState2 == 2) {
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
		
		if (appState2 == 3) {
			if (drawMode == 50) {
				switch (sceneCode) {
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
	
	private static void selectSprite() {
		int iconType; 
		if ((iconType = getMenuIcon()) != -1) {
			// createAdSprite sets currentRecord and already adds the sprite to the screen. The
			// record's priority is raised and saved only when a sprite was made.
			activeOverlay = createAdSprite(iconType, 0, 0);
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
	
	
	
	private static void addMenuSprite() {
		int style;
		
		// An ad is placed only when the screen has both a layout style and an ad space. Style 1
		// uses cursorBaseY, 2 uses buttonY and 3 uses buttonBottomY.
		if ((style = getMenuType()) != -1) {
			int x = centerX3;	
			int y = -1;
			if (style == 1) {
				y = cursorBaseY;
			} else if (style == 2) {
				y = buttonY;
			} else if (style == 3) {
				y = buttonBottomY;
			}
			
			int iconType;
			
			if ((iconType = getMenuIcon()) == -1) {
				return;
			}
			
			
			currentItem = createAdSprite(iconType, x, y);
			if (currentItem != null) {
				currentItem.adResource.priority++;
				currentItem.adResource.saveRecord();
				addItem(currentItem);
			}
		}
	}
		
	/**
	 * Defines the main screen layout being used.
	 * @param breadcrumbs add the sprites of types 5 and 126
	 * @param ads add the ad bar and raise the priority of the client's ad record
	 * @param buttons add the sprites of types 8 and 9
	 * @param optionList the comma-separated IDs of the selectable items
	 * @param focusId the ID of the item to select
	 */
	private static void showScreen(boolean breadcrumbs, boolean ads, boolean buttons, String optionList, byte focusId) {
		
		if (breadcrumbs) {
			currentItem = findSpriteByType(deferredSprites, (byte) 5);
			currentItem.visible = true;
			addItem(currentItem);
			
			currentItem = findSpriteByType(deferredSprites, (byte) 126);
			currentItem.visible = true;
			addItem(currentItem);
		}
		
		/* ad bar */
		if (ads) {
			currentItem = findSpriteByType(deferredSprites, (byte) 73);
			currentItem.visible = true;
			addItem(currentItem);
			
			
			// Failures in the ad lookup are ignored, so the screen is still shown.
			try {
				
				if (ClassicGolf.selectedIndex == -1) {
					// -1 means the client ID is not known yet, so it is fetched once and kept.
					ClassicGolf.selectedIndex = fetchAdClientId(ClassicGolf.pendingLocale);
				}
				
				Vector vResults = new Vector();
				AdResource.findRecords("clientId=" + ClassicGolf.selectedIndex, vResults);
				if (vResults.size() == 0) {
					
					/* nothing bound for this client, fall back to client 1 */
					AdResource.findRecords("clientId=1", vResults);
					// When no record is bound to this client, the first record of client 1 is
					// rebound to it and saved, so later lookups find it directly.
					if (vResults.size() != 0) {
						AdResource record = (AdResource) vResults.elementAt(0);
						record.clientId = (short) ClassicGolf.selectedIndex;
						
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
		
		if (buttons) {
			
			currentItem = findSpriteByType(deferredSprites, (byte) 8);
			currentItem.visible = true;
			addItem(currentItem);
			
			currentItem = findSpriteByType(deferredSprites, (byte) 9);
			currentItem.visible = true;
			addItem(currentItem);
		}
		
		// Sprites are committed and sorted before the option list is set. The list is set before
		// selectOption looks up focusId in it.
		commitScreen(true);

	    sortSprites();
		
	    setArrows(true);
		
    	if (optionList != null && optionList.toString().length() > 0) {	
    		setOptionList(optionList.toString());
    		selectOption(focusId);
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
		// The item is added to the screen here, so callers do not add it again.
		currentItem = new Sprite(spriteId, type);
		currentItem.text = text;
		currentItem.updateSize();
		currentItem.anchor = 3;
		currentItem.setPosition(x, y);
		currentItem.align = 10;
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
			
			// Content type 1 is decoded as an image and anything else as text. The raw data is
			// dropped once converted. Image.createImage throws IllegalArgumentException on
			// undecodable data, and that reaches the caller.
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
			
			currentItem.anchor = 3;
			currentItem.setPosition(x, y);

			currentItem.align = 126;
			
			addItem(currentItem);
			
			return currentItem;
			
		} else {
			return null;
		}
	}
	
}
