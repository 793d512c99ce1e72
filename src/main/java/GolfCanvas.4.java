import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas builds the menu screens and runs the networked request steps. Its state is all
 * static, so every screen shares one set of layout and request fields.
 */
public final class GolfCanvas extends GameCanvas
    implements Runnable, CommandListener
{

    public static ClassicGolf midlet = null;
    public static GolfCanvas instance = null;
    public static long frameStartMillis = -1L;
    public static boolean busy = false;
    public static int frameCount = 0;
    public static ScreenItem currentItem = null;
    public static ScreenItem auxItem = null;
    public static Image backBuffer = null;
    public static int currentState = -1;
    public static int currentColIndex = -1;
    public static int clipX = -1;
    public static int clipY = -1;
    public static int clipW = -1;
    public static Vector deferredItems = new Vector();
    public static ScreenItem activeItems[] = null;
    public static short timerTicks;
    public static byte screenId;
    public static int centerX2;
    public static int menuY2;
    public static int tick;
    public static int baseY;
    public static int bufferCount;
    public static int titleY;
    public static int lineHeight;
    public static int footerY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX3;
    public static int itemX;
    public static int contentWidth;
    public static int marginY;
    public static int animFrame;
    public static int currentRow;
    public static TextField inputField;
    public static int appState;
    public static int infoY;
    public static String playerName;
    public static String courseName;
    public static int holeScores[];
    public static ScoreService courseMap;
    public static boolean settingsChanged;
    public static byte musicTrack;
    /**
     * This is the ordered list of request step codes for the current sequence, and courseDataIndex
     * selects the step performRequest runs.
     */
    public static byte resourceData[];
    public static int courseDataIndex;
    /**
     * These are the message lines shown in state 39 once a request step ends.
     */
    public static String courseNames[];
    public static String infoText;
    /**
     * This is set on the first failed step so later steps don't raise state 39 again.
     */
    public static boolean downloadFailed;
    public static String scoreCard[];
    public static int ballCount2;
    public static int holeStrokes;
    public static byte lastSoftKey;

    // Replaces the last tour record with its finished score and gives each matched player a score.
    private static void recordScore(String score)
    {
        String playerSpec;
        if((playerSpec = ClassicGolf.playerName).length() > 0)
        {

            StringBuffer sb = new StringBuffer();
            String playerData[] = splitString(playerSpec, ",");
            boolean flag = false;
            // All records but the last are copied unchanged. The last one is the open tour and is
            // rewritten below.
            for(int i = 0; i < -1 + playerData.length; i++)
            {
                if(i >= 1)
                    sb.append(",");
                sb.append(playerData[i]);
                flag = true;
            }


            String spec[];
            int tourNo = Integer.parseInt((spec = splitString(playerData[-1 + playerData.length], ":"))[0]);
            String teeTime = spec[1];
            // Example: the record "3:123456:0" with score "72" becomes "3:123456:72:" followed by
            // scoreCard[0], ":" and the tour course.
            String scoreEntry = (new StringBuffer()).append(tourNo).append(":").append(teeTime).append(":").append(score).append(":").append(scoreCard[0]).append(":").append(ClassicGolf.tourCourse).toString();
            if(flag)
                sb.append(",");
            sb.append(scoreEntry);
            // 3 marks a finished tour. showTourMenu offers Resume only for 2, and the non-empty
            // playerCode makes it offer Upload Latest Score.
            ClassicGolf.selectedHole = 3;
            ClassicGolf.playerCode = scoreEntry;
            ClassicGolf.playerName = sb.toString();
            System.out.println((new StringBuffer()).append("-->score updated ").append(ClassicGolf.playerCode).toString());
            System.out.println((new StringBuffer()).append("-->total ").append(ClassicGolf.playerName).toString());
            // Each matched player "name:score" gets a fresh score from randomBetween(60, 90). This
            // replaces the ":0" placeholder set when the contest was entered.
            for(int i = 0; i < ClassicGolf.courseNames.length; i++)
            {
                String parts[] = splitString(ClassicGolf.courseNames[i], ":");
                int playerScore = randomBetween(60, 90);
                ClassicGolf.courseNames[i] = (new StringBuffer()).append(parts[0]).append(":").append(playerScore).toString();
            }

            RecordStoreManager.saveUserSettings();
            return;
        } else
        {
            // An empty record list is treated as an error, since a score can only close a tour
            // that was started.
            throw new RuntimeException("Now Tour Record exists but it should....");
        }
    }

    // Appends a new unfinished tour record, keeping at most five records.
    private static void appendTourRecord()
    {
        int tourNo;
        long checksum;
        String playerSpec;
        if((playerSpec = ClassicGolf.playerName).length() > 0)
        {

            StringBuffer sb = new StringBuffer();
            String playerData[] = splitString(playerSpec, ",");
            int i = 0;
            // With five or more records the oldest is dropped before appending. A list of five
            // stays at five: four are kept and one is added.
            if(playerData.length >= 5)
                i = 1;
            for(int j = i; j < playerData.length; j++)
            {
                if(j >= i + 1)
                    sb.append(",");
                sb.append(playerData[j]);
            }

            String spec[];
            tourNo = Integer.parseInt((spec = splitString(playerData[-1 + playerData.length], ":"))[0]);
            // The current time in milliseconds is stored as the tee time. showCompletedTours turns
            // it back into a date, and the upload step sends it as teeTime.
            checksum = System.currentTimeMillis();
            tourNo++;
            sb.append(",");
            sb.append((new StringBuffer()).append(tourNo).append(":").append(checksum).append(":").append("0").toString());
            ClassicGolf.playerName = sb.toString();
            return;
        } else
        {
            // With no records yet, the first tour is numbered 1.
            tourNo = 0;
            checksum = System.currentTimeMillis();
            int score = 0;
            ClassicGolf.playerName = (new StringBuffer()).append(tourNo + 1).append(":").append(checksum).append(":").append(score).toString();
            return;
        }
    }

    private void showCompletedTours()
    {
        int yPos = infoY;
        StringBuffer sb = new StringBuffer();
        String tourRecords;
        if((tourRecords = readTourRecords()).length() > 0)
        {
            String data[] = splitString(tourRecords, ",");
            boolean hasFinished = false;
            for(int i = 0; i < data.length; i++)
            {
                String spec[];
                String tourId = (spec = splitString(data[i], ":"))[0];
                String timestamp = spec[1];
                String status = spec[2];
                String formattedDate = ScoreService.formatTimestamp(new Date(Long.parseLong(timestamp)));
                // The first four characters of the formatted timestamp are shown as two pairs, so
                // "1207..." shows as "12/07". formatTimestamp must return at least four
                // characters.
                String displayDate = (new StringBuffer()).append(formattedDate.substring(0, 2)).append("/").append(formattedDate.substring(2, 4)).toString();
                // spec[4] is read for every record, so each record needs five colon-separated
                // fields.
                String scoreText = spec[4];
                String tourLabel = status.equals("0") ? (new StringBuffer()).append("#").append(tourId).append(" ").append(displayDate).append(" (unfinished)").toString() : (new StringBuffer()).append("#").append(tourId).append(" ").append(displayDate).append(" ").append(scoreText).toString();
                if(i >= 1)
                    sb.append(",");
                hasFinished = true;
                // Button ids run from 80 upward by record position. The get-scores step maps the
                // chosen id back by subtracting 80.
                byte tourButtonId = (byte)(80 + i);
                currentItem = createTextItem(tourLabel, tourButtonId, (byte)6, centerX3, yPos);
                yPos += currentItem.height + 1;
                sb.append(tourButtonId);
            }

            placeItemPair((byte)11, tick, baseY);
            bufferCount = 60;
            if(hasFinished)
            {
                showScreen(true, true, true, sb.toString(), (byte)80);
                placeItemPair((byte)12, menuY2, baseY);
            } else
            {
                showScreen(true, true, false, null, (byte)-1);
            }
        } else
        {
            currentItem = createTextItem("No Tours Completed Yet", (byte)-1, (byte)3, centerX3, yPos);
            placeItemPair((byte)11, tick, baseY);
            bufferCount = 60;
            showScreen(true, true, false, null, (byte)-1);
        }
    }

    /**
     * Menu entries depend on tour state: Resume for selectedHole 2, Upload when a finished score
     * awaits upload, and View Scores only when none does.
     */
    private void showTourMenu()
    {
        int yPos = infoY;
        StringBuffer sb = new StringBuffer();
        if(ClassicGolf.selectedHole == 2)
        {
            currentItem = createTextItem("Resume Tour", (byte)17, (byte)6, centerX3, yPos);
            yPos += currentItem.height + 1;
            sb.append("17,");
        }
        if(ClassicGolf.playerCode.length() > 0)
        {
            currentItem = createTextItem("Upload Latest Score", (byte)64, (byte)6, centerX3, yPos);
            yPos += currentItem.height + 1;
            sb.append("64,");
        }
        currentItem = createTextItem("Start Tour", (byte)62, (byte)6, centerX3, yPos);
        yPos += currentItem.height + 1;
        sb.append("62,");
        if(ClassicGolf.playerCode.length() < 1)
        {
            currentItem = createTextItem("View Scores", (byte)65, (byte)6, centerX3, yPos);
            sb.append("65");
        }
        holeStrokes = 2;
        placeItemPair((byte)11, tick, baseY);
        bufferCount = 13;
        showScreen(true, true, true, sb.toString(), (byte)62);
    }

    private void showRankings()
    {
        int yPos = infoY;
        // sessionToken holds the reply of the last get-scores or post-scores step.
        String scoreData = ClassicGolf.sessionToken;
        String rankings[];
        rankings = splitString(scoreData, ",");
        currentItem = createTextItem("Rankings", (byte)-1, (byte)3, centerX3, yPos);
        yPos += currentItem.height + 1;
        for(int i = 0; i < rankings.length; i++)
        {
            String spec[];
            // Each ranking is "|"-separated, with the rank in field 0, the name in field 2 and the
            // score in field 4.
            String rank = (spec = splitString(rankings[i], "|"))[0];
            String playerName = spec[2];
            String score = spec[4];
            currentItem = createTextItem((new StringBuffer()).append("#").append(rank).toString(), (byte)-1, (byte)3, 20, yPos);
            // Anchor 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT. Together they place
            // rank, name and score as three columns of one row, and only the last item's height
            // advances the row.
            currentItem.anchor = 20;
            currentItem = createTextItem(playerName, (byte)-1, (byte)3, centerX3, yPos);
            currentItem.anchor = 17;
            currentItem = createTextItem(score, (byte)-1, (byte)3, screenWidth - 20, yPos);
            currentItem.anchor = 24;
            yPos += currentItem.height + 1;
        }

        placeItemPair((byte)11, tick, baseY);
        bufferCount = 60;
        showScreen(true, true, false, null, (byte)-1);
    }

    private void showMatchedPlayers()
    {
        int yPos = infoY;
        currentItem = createTextItem("You will have been matched", (byte)-1, (byte)3, centerX3, yPos);
        yPos += currentItem.height + 1;
        currentItem = createTextItem("with the following players:", (byte)-1, (byte)3, centerX3, yPos);
        yPos += currentItem.height + 1;
        yPos += 5;
        for(int i = 0; i < ClassicGolf.courseNames.length; i++)
        {
            String spec[];
            currentItem = createTextItem((spec = splitString(ClassicGolf.courseNames[i], ":"))[0], (byte)-1, (byte)3, centerX3, yPos);
            currentItem.fontIndex = 2;
            yPos += currentItem.height + 1;
        }

        StringBuffer sb = new StringBuffer();
        currentItem = createTextItem("Continue", (byte)30, (byte)6, centerX3, yPos + 5);
        sb.append(30);
        ballCount2 = 1;
        currentRow = 0;
        lastSoftKey = 63;
        holeStrokes = 2;
        placeItemPair((byte)11, tick, baseY);
        bufferCount = 13;
        showScreen(true, true, true, sb.toString(), (byte)30);
    }

    private void showAdSpaces()
    {
        Vector matchingRecords = new Vector();
        AdResource.findRecords((new StringBuffer()).append("adSpaceId=").append((byte)30).toString(), matchingRecords);
        int imgCount = 0;
        AdResource ads[] = new AdResource[matchingRecords.size()];
        for(int i = 0; i < matchingRecords.size(); i++)
        {
            ads[i] = (AdResource)matchingRecords.elementAt(i);
            // Only items of content type 3 are counted and loaded. The caption loop indexes
            // ads[0..imgCount-1], so those items must come first in the matched list.
            if(ads[i].contentType == 3)
            {
                imgCount++;
                ads[i].loadResource();
            }
        }

        holeScores = new int[imgCount];
        int loadedCount = 0;
        byte firstButtonId = 0;
        int yPos = infoY;
        StringBuffer sb = new StringBuffer();
        // The loop walks backwards, so the last matched item is listed first. holeScores[k] keeps
        // the record id behind button 80+k.
        for(int i = -1 + imgCount; i >= 0; i--)
        {
            String record[] = splitString(new String(ads[i].data), "|");
            byte buttonId = (byte)(80 + loadedCount);
            String caption = record[0];
            holeScores[loadedCount] = ads[i].recordId;
            currentItem = createTextItem(caption, buttonId, (byte)6, centerX3, yPos);
            yPos += currentItem.height + 2;
            loadedCount++;
            // firstButtonId is 80 whenever any item exists and stays 0 when none does.
            if(i == -1 + imgCount)
                firstButtonId = buttonId;
            if(i < -1 + imgCount)
                sb.append(",");
            sb.append(buttonId);
        }

        placeItemPair((byte)11, tick, baseY);
        addMenuSprite();
        bufferCount = 20;
        showScreen(true, false, true, sb.toString(), firstButtonId);
    }

    private void showCourseManager()
    {
        RecordStoreManager.loadCourseIndex();
        int freeBytes;
        // Sizes use 1000 bytes per K, so 25600 free bytes show as 25K.
        int freeKB = (freeBytes = RecordStoreManager.getAvailableSpace()) / 1000;
        int yPos = 5;
        currentItem = createTextItem("Course Manager", (byte)-1, (byte)3, centerX3, yPos);
        currentItem.anchor = 17;
        yPos += currentItem.height + 2;
        currentItem = createTextItem((new StringBuffer()).append("Space Available ").append(freeKB).append("K").toString(), (byte)-1, (byte)3, centerX3, yPos);
        currentItem.anchor = 17;
        int rightAlignX = screenWidth - 5;
        int rowCount = RecordStoreManager.courseCount;
        StringBuffer sb = new StringBuffer();
        yPos = 45;
        for(int i = 0; i < rowCount; i++)
        {
            byte buttonId = (byte)(80 + (byte)i);
            String courseLabel = RecordStoreManager.courseNames[i];
            currentItem = createTextItem(courseLabel, buttonId, (byte)6, 15, yPos);
            currentItem.anchor = 20;
            yPos += currentItem.height + 2;
            if(i >= 1)
                sb.append(",");
            sb.append(buttonId);
        }

        // yPos is reset to the same start so each size lands on the row of its course name,
        // provided both columns' items have equal heights.
        yPos = 45;
        for(int i = 0; i < rowCount; i++)
        {
            int storeSize = RecordStoreManager.getStoreSize(RecordStoreManager.findCourseFile(RecordStoreManager.courseNames[i]));
            int sizeKB = storeSize / 1000;
            String sizeLabel = (new StringBuffer()).append(sizeKB).append("K").toString();
            currentItem = createTextItem(sizeLabel, (byte)-1, (byte)6, rightAlignX, yPos);
            currentItem.anchor = 24;
            yPos += currentItem.height + 2;
        }

        placeItemPair((byte)11, tick, baseY);
        placeItemPair((byte)74, menuY2, baseY);
        addMenuSprite();
        screenId = 99;
        showScreen(false, false, true, sb.toString(), (byte)80);
        bufferCount = 98;
    }

    private void showProfileForm(byte formAction)
    {
        String fieldLabel = "";
        String fieldValue = "";
        int maxLength = -1;
        // Only actions 118 and 119 set a positive length. Any other value leaves -1, which the
        // TextField constructor rejects with IllegalArgumentException.
        if(formAction == 118)
        {
            fieldLabel = "User Name";
            fieldValue = ClassicGolf.defaultCourseName;
            maxLength = 10;
        } else
        if(formAction == 119)
        {
            fieldLabel = "Phone";
            fieldValue = ClassicGolf.supportPhone;
            maxLength = 12;
        }
        Form formScreen = new Form("");
        // Constraint 0 is TextField.ANY.
        inputField = new TextField(fieldLabel, fieldValue, maxLength, 0);
        // Type 2 is Command.BACK, and the press is delivered to this canvas's commandAction.
        Command backCommand = new Command("Back", 2, 1);
        formScreen.append(inputField);
        formScreen.addCommand(backCommand);
        formScreen.setCommandListener(this);
        Display display = Display.getDisplay(midlet);
        display.setCurrent(formScreen);
    }

    private void showOptionList(byte bufferId, String options[])
    {
        int xPos = centerX2;
        int yPos = infoY;
        for(int i = 0; i < options.length; i++)
        {
            String optionText = options[i];
            currentItem = createTextItem(optionText, (byte)-1, (byte)3, xPos, yPos);
            currentItem.fontIndex = 1;
            yPos += currentItem.height + 8;
        }

        placeItemPair((byte)11, tick, baseY);
        showScreen(true, false, false, null, (byte)-1);
        bufferCount = bufferId;
    }

    private void startCourseFetch()
    {
        // This is a one-step sequence: step 7 fetches the course whose id is in infoText.
        resourceData = new byte[1];
        resourceData[0] = 7;
        courseDataIndex = 0;
        beginUpdate();
    }

    /**
     * Each feature code loads the list of request steps that performRequest runs in order. Codes 1
     * to 4 share the first three steps and differ only in the last.
     */
    private void beginRequestSequence(byte featureCode)
    {
        musicTrack = featureCode;
        if(musicTrack == 1)
        {
            resourceData = new byte[4];
            resourceData[0] = 1;
            resourceData[1] = 2;
            resourceData[2] = 4;
            resourceData[3] = 5;
            courseDataIndex = 0;
            downloadFailed = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        if(musicTrack == 2)
        {
            resourceData = new byte[4];
            resourceData[0] = 1;
            resourceData[1] = 2;
            resourceData[2] = 4;
            resourceData[3] = 8;
            courseDataIndex = 0;
            downloadFailed = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        if(musicTrack == 3)
        {
            resourceData = new byte[4];
            resourceData[0] = 1;
            resourceData[1] = 2;
            resourceData[2] = 4;
            resourceData[3] = 9;
            courseDataIndex = 0;
            downloadFailed = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        if(musicTrack == 4)
        {
            resourceData = new byte[4];
            resourceData[0] = 1;
            resourceData[1] = 2;
            resourceData[2] = 4;
            resourceData[3] = 10;
            courseDataIndex = 0;
            downloadFailed = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        if(musicTrack == 5)
        {
            resourceData = new byte[3];
            resourceData[0] = 1;
            resourceData[1] = 2;
            resourceData[2] = 11;
            courseDataIndex = 0;
            downloadFailed = false;
            settingsChanged = false;
            changeScreen((byte)111);
            return;
        }
        // Code 6 runs only the ad update. Unlike the other codes, it neither clears
        // settingsChanged nor changes screen.
        if(musicTrack == 6)
        {
            resourceData = new byte[1];
            resourceData[0] = 4;
            courseDataIndex = 0;
            downloadFailed = false;
        }
    }

    public static void performRequest()
    {
        String requestBody = null;
        try
        {
            courseMap = new ScoreService();
            // Step codes: 2 registers the user, 4 updates ads, 5 lists courses, 7 fetches one
            // course, 8 enters the contest, 9 posts scores, 10 gets scores and 11 opts in to ads.
            if(resourceData[courseDataIndex] == 2)
            {
                if(ClassicGolf.adsEnabled)
                {
                    // With ads already enabled and no settings change, the register step ends the
                    // sequence without sending anything.
                    if(!settingsChanged)
                    {
                        courseNames = new String[1];
                        courseNames[0] = "Update Complete";
                        if(!downloadFailed)
                            setGameState((byte)39);
                        return;
                    }
                    // Rewriting the step to 3 in place keeps a MODUSR reply from being stored as
                    // the hint. Only the ADDUSR path leaves the code at 2, and only that path
                    // saves the reply and enables ads.
                    resourceData[courseDataIndex] = 3;
                    requestBody = ScoreService.buildRegisterRequest("MODUSR", ClassicGolf.supportPhone, "", ClassicGolf.defaultCourseName, new Hashtable());
                } else
                {
                    requestBody = ScoreService.buildRegisterRequest("ADDUSR", ClassicGolf.supportPhone, "", ClassicGolf.defaultCourseName, new Hashtable());
                }
            } else
            if(resourceData[courseDataIndex] == 4)
            {
                String expDate;
                long expTime = AdResource.parseDate(expDate = AdResource.getTitle()).getTime();
                System.out.println((new StringBuffer()).append("AD_PACKAGE expDate=").append(expDate).append(" hours to expiration=").append(AdResource.hoursBetween(expTime, System.currentTimeMillis())).toString());
                // A negative hour count from hoursBetween skips the ad update and reports the step
                // as complete.
                if(AdResource.hoursBetween(expTime, System.currentTimeMillis()) < 0)
                {
                    courseNames = new String[1];
                    courseNames[0] = "Update Complete";
                    if(!downloadFailed)
                        setGameState((byte)39);
                    return;
                }
                String url = AdResource.url;
                String packageName = AdResource.date;
                String transTime = (new StringBuffer()).append(AdResource.flag).append("").toString();
                String records[] = AdResource.getSummaries();
                String userId = ClassicGolf.supportPhone;
                String userPin = "";
                String storeId = ClassicGolf.defaultCourseName;
                Hashtable headers = new Hashtable();
                String credentials[] = new String[7];
                credentials[0] = "ADUPDATE";
                credentials[1] = url;
                credentials[2] = packageName;
                credentials[3] = userId;
                credentials[4] = userPin;
                credentials[5] = storeId;
                credentials[6] = transTime;
                requestBody = ScoreService.buildAdUpdateRequest(credentials, records, headers);
            } else
            if(resourceData[courseDataIndex] == 5)
            {
                Hashtable headers = new Hashtable();
                requestBody = ScoreService.buildGetRezRequest("GetCourseList", headers);
            } else
            if(resourceData[courseDataIndex] == 7)
            {
                Hashtable headers = new Hashtable();
                headers.put("CourseId", infoText);
                requestBody = ScoreService.buildGetRezRequest("GetCourse", headers);
            } else
            if(resourceData[courseDataIndex] == 11)
            {
                String url = AdResource.url;
                Hashtable headers = new Hashtable();
                headers.put("action", "optin");
                headers.put("clientId", playerName);
                headers.put("adSpaceId", courseName);
                requestBody = ScoreService.buildAdRequest(url, headers);
            } else
            if(resourceData[courseDataIndex] == 8)
            {
                Hashtable headers = new Hashtable();
                requestBody = ScoreService.buildGetRezRequest("EnterContest", headers);
            } else
            if(resourceData[courseDataIndex] == 10)
            {
                String tourRecords = readTourRecords();
                byte selectedId = Byte.parseByte(ClassicGolf.serverNote);
                // serverNote is cleared once read. Running this step again without a new pick
                // fails to parse and lands in the exception path.
                ClassicGolf.serverNote = "";
                String records[];
                String record;
                // serverNote holds the id of the button picked on the completed-tours screen. Ids
                // start at 80, so id 82 selects the third record.
                String spec[] = splitString(record = (records = splitString(tourRecords, ","))[selectedId - 80], ":");
                int maxCount = ClassicGolf.maxPlayers;
                String userIds[] = new String[1];
                userIds[0] = spec[4];
                long teeTime = Long.parseLong(spec[1]);
                Hashtable headers = new Hashtable();
                headers.put("teeTime", String.valueOf(teeTime));
                headers.put("maxCount", String.valueOf(maxCount));
                requestBody = ScoreService.buildGetScoresRequest(userIds, maxCount, headers);
            } else
            if(resourceData[courseDataIndex] == 9)
            {
                // playerCode has the layout written by recordScore,
                // tourNo:teeTime:score:scoreCard[0]:tourCourse. So spec[2] is the score and
                // spec[4] is the tour course.
                String spec[] = splitString(ClassicGolf.playerCode, ":");
                String delimiter = "|";
                int tourNo = Integer.parseInt(spec[0]);
                long teeTime = Long.parseLong(spec[1]);
                int playerIndex = Integer.parseInt(spec[2]);
                int maxPlayers = ClassicGolf.maxPlayers;
                String playerId = spec[4];
                // There is room for the player's own record plus three matched players. A fourth
                // entry in ClassicGolf.courseNames overflows the array and ends in the Code(57)
                // message.
                String records[] = new String[4];
                long scoreTime = -1L;
                records[0] = (new StringBuffer()).append(ScoreService.userId).append(delimiter).append(ClassicGolf.defaultCourseName).append(delimiter).append(playerId).append(delimiter).append(String.valueOf(playerIndex)).append(delimiter).append(String.valueOf(scoreTime)).append(delimiter).append(String.valueOf(teeTime)).toString();
                for(int i = 0; i < ClassicGolf.courseNames.length; i++)
                {
                    String parts[];
                    records[i + 1] = (new StringBuffer()).append("").append(delimiter).append((parts = splitString(ClassicGolf.courseNames[i], ":"))[0]).append(delimiter).append(playerId).append(delimiter).append(parts[1]).append(delimiter).append(String.valueOf(scoreTime)).append(delimiter).append(String.valueOf(teeTime)).toString();
                }

                Hashtable headers = new Hashtable();
                headers.put("maxCount", String.valueOf(maxPlayers));
                requestBody = ScoreService.buildPostScoresRequest(records, headers);
            }
            tickAnimation();
            courseMap.sendRequest(requestBody);
            tickAnimation();
            if(courseMap.status == 0)
            {
                if(resourceData[courseDataIndex] == 2)
                {
                    ClassicGolf.hint = new String(courseMap.responseBody);
                    ClassicGolf.adsEnabled = true;
                    RecordStoreManager.saveUserSettings();
                } else
                if(resourceData[courseDataIndex] != 3)
                {
                    if(resourceData[courseDataIndex] == 4)
                    {
                        AdResource.importData(courseMap.responseBody);
                        ScoreService.userId = ClassicGolf.hint;
                    } else
                    if(resourceData[courseDataIndex] == 5)
                        RecordStoreManager.saveRemoteList(courseMap.responseBody);
                    else
                    if(resourceData[courseDataIndex] != 7)
                    {
                        if(resourceData[courseDataIndex] == 11)
                        {
                            courseNames = new String[1];
                            courseNames[0] = "Thank you";
                            if(!downloadFailed)
                                setGameState((byte)39);
                            return;
                        }
                        if(resourceData[courseDataIndex] == 8)
                        {
                            // The reply is a comma-separated list of matched players. Each gets
                            // ":0" as a placeholder score until recordScore fills it in.
                            String tourRecords = new String(courseMap.responseBody);
                            ClassicGolf.courseNames = splitString(tourRecords, ",");
                            ClassicGolf.selectedHole = 1;
                            for(int i = 0; i < ClassicGolf.courseNames.length; i++)
                                ClassicGolf.courseNames[i] = (new StringBuffer()).append(ClassicGolf.courseNames[i]).append(":0").toString();

                            appendTourRecord();
                            RecordStoreManager.saveUserSettings();
                        } else
                        if(resourceData[courseDataIndex] == 9 || resourceData[courseDataIndex] == 10)
                        {
                            // The reply feeds showRankings. Clearing playerCode removes Upload
                            // Latest Score from the tour menu and brings back View Scores.
                            ClassicGolf.sessionToken = new String(courseMap.responseBody);
                            ClassicGolf.selectedHole = -1;
                            ClassicGolf.playerCode = "";
                            RecordStoreManager.saveUserSettings();
                        }
                    }
                }
                courseNames = new String[1];
                courseNames[0] = "Update Complete";
                if(!downloadFailed)
                    setGameState((byte)39);
                return;
            }
            if(courseMap.status == 26)
            {
                // Host Not Found jumps courseDataIndex to the last step of the sequence, since
                // every remaining step would need the same host.
                courseDataIndex = -1 + resourceData.length;
                courseNames = new String[2];
                courseNames[0] = "Host Not Found";
                courseNames[1] = (new StringBuffer()).append("Code(").append(courseMap.status).append(")").toString();
            } else
            {
                courseNames = new String[2];
                courseNames[0] = "Commication Error";
                courseNames[1] = (new StringBuffer()).append("Code(").append(courseMap.status).append(")").toString();
            }
            // Only the first failure raises state 39. downloadFailed keeps later failures and
            // successes in the same sequence from raising it again.
            if(!downloadFailed)
            {
                downloadFailed = true;
                setGameState((byte)39);
            }
        }
        catch(Exception exception)
        {
            // Any exception, including a malformed record or an unparsable selection, is shown as
            // Code(57).
            courseNames = new String[2];
            courseNames[0] = "Commication Error";
            courseNames[1] = "Code(57)";
            if(!downloadFailed)
            {
                downloadFailed = true;
                setGameState((byte)39);
            }
        }
    }
}
