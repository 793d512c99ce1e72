/*
 * Keeps the game's persistent data in MIDP record stores and mirrors part of it in static fields.
 * The "ctoc" store indexes installed courses with one "name,storeName,timestamp" record each, and
 * loadCourseIndex copies it into three parallel arrays that findStoreName and deleteCourse search,
 * so it must run before them. installCourse fills a new ten-record "course-" store from a
 * downloaded archive, then appends its index record. "usersetts" holds settings, two saved games
 * and the high-score table in records 1 to 4, which saveSettings creates on its first run, and
 * saveGame and loadGame depend on them existing. Most methods catch failures and return quietly,
 * or with -1 or null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreManager {
   /**
    * Set from the index record count by loadCourseIndex, reset to 0 by deleteAllStores, and raised
    * by one in createCourseStore, so it can run ahead of the arrays until the index is loaded
    * again.
    */
   public static int courseCount = 0;
   /**
    * courseNames, courseStoreNames and courseRecordIds are parallel, so position i in each
    * describes the same "ctoc" record. They are null until loadCourseIndex runs and again after
    * deleteAllStores.
    */
   public static String[] courseNames = null;
   public static String[] courseStoreNames = null;
   /**
    * Record id of each entry inside "ctoc", which deleteCourse needs in order to remove that
    * entry.
    */
   public static int[] courseRecordIds = null;

   /**
    * Opens the store without creating it, so a missing name fails inside openRecordStore. The
    * store is closed in finally after getRecord has produced the bytes being returned.
    */
   public static byte[] readRecord(int recordId, String storeName) throws RecordStoreException {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, false);
         if (store != null) {
            return store.getRecord(recordId);
         }

         throw new RecordStoreNotFoundException("Cant locate recordStore " + storeName);
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   /**
    * Each delete is tried on its own, so one store that cannot be deleted does not stop the
    * others.
    */
   public static void deleteAllStores() {
      try {
         String[] storeNames = RecordStore.listRecordStores();
         if (storeNames != null) {
            for(int i = 0; i < storeNames.length; ++i) {
               try {
                  RecordStore.deleteRecordStore(storeNames[i]);
               } catch (Exception ex) {
               }
            }
         }

         // The cached index is cleared even when some single deletes failed, but it is left
         // unchanged when listing the stores throws.
         courseNames = null;
         courseStoreNames = null;
         courseCount = 0;
         courseRecordIds = null;
      } catch (Exception ex) {
      }

   }

   /**
    * Deletes the course store first and then removes its "ctoc" record, found by matching the
    * store name in the cached arrays. If the name is not in the cache, the store is gone but its
    * index record stays. A null cache ends the method quietly after the delete. The cached arrays
    * still list the course until loadCourseIndex runs again.
    */
   public static void deleteCourse(String storeName) {
      RecordStore indexStore = null;

      try {
         RecordStore.deleteRecordStore(storeName);
         int recordId = -1;

         // The loop does not stop at the first hit, so if a store name is listed twice, the later
         // record id is the one used.
         for(int i = 0; i < courseStoreNames.length; ++i) {
            if (courseStoreNames[i].equals(storeName)) {
               recordId = courseRecordIds[i];
            }
         }

         if (recordId != -1) {
            indexStore = RecordStore.openRecordStore("ctoc", true);
            indexStore.deleteRecord(recordId);
         }
      } catch (Exception ex) {
      } finally {
         try {
            if (indexStore != null) {
               indexStore.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   /**
    * Exact, case-sensitive match on the cached names, where the first match wins and null means
    * not found. It needs loadCourseIndex to have filled courseNames first, or the loop throws
    * NullPointerException.
    */
   public static String findStoreName(String courseName) {
      for(int i = 0; i < courseNames.length; ++i) {
         if (courseNames[i].equals(courseName)) {
            return courseStoreNames[i];
         }
      }

      return null;
   }

   public static void loadCourseIndex() {
      RecordStore indexStore = null;

      try {
         // Opening with create set to true means a first run finds an empty index and ends with
         // three empty arrays and a count of 0.
         indexStore = RecordStore.openRecordStore("ctoc", true);
         RecordEnumeration records = indexStore.enumerateRecords(null, null, false);
         // The count and all three arrays are replaced before any record is read, so a failure
         // partway leaves arrays of the new size with trailing nulls.
         courseCount = records.numRecords();
         courseNames = new String[courseCount];
         courseStoreNames = new String[courseCount];
         courseRecordIds = new int[courseCount];
         int idIndex = 0;
         if (courseCount > 0) {
            // The first pass collects only the ids. reset rewinds the same enumeration, so the
            // second pass visits the records in the same order, and entryIndex i lines up with
            // courseRecordIds[i].
            while(records.hasNextElement()) {
               courseRecordIds[idIndex] = records.nextRecordId();
               ++idIndex;
            }

            records.reset();

            // Each index entry is "name,storeName,timestamp"
            for(int entryIndex = 0; records.hasNextElement(); ++entryIndex) {
               byte[] entry = records.nextRecord();
               // For an entry such as "Pine Hills,course-42,99", field 0 becomes the name and
               // field 1 the store name. The trailing timestamp is not kept.
               String[] fields = GolfCanvas.splitString(new String(entry), ",");
               courseNames[entryIndex] = fields[0];
               courseStoreNames[entryIndex] = fields[1];
            }
         }

         records.destroy();
      } catch (Exception ex) {
      } finally {
         try {
            if (indexStore != null) {
               indexStore.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   /**
    * Opening with create set to true makes an empty store when the name is missing. The result is
    * the reported size less 100, so a store of 5100 bytes gives 5000. Any failure gives -1.
    */
   public static int getStoreSize(String storeName) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, true);
         return store.getSize() - 100;
      } catch (Exception ex) {
         return -1;
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   /**
    * Space is read through "ctoc", which is created if it is absent. A device reporting 20100
    * bytes free gives 20000, and a failure gives -1.
    */
   public static int getAvailableSpace() {
      RecordStore indexStore = null;

      try {
         indexStore = RecordStore.openRecordStore("ctoc", true);
         return indexStore.getSizeAvailable() - 100;
      } catch (Exception ex) {
         return -1;
      } finally {
         try {
            if (indexStore != null) {
               indexStore.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   // Slot 1 is stored in record 2 of "usersetts", any other slot in record 3
   public static void saveGame(GolfCanvas canvas, int slot) {
      // The field order here must match loadGame exactly. setRecord needs record 2 or 3 to exist
      // already, which saveSettings arranges on its first run. Otherwise the failure is swallowed
      // and nothing is saved.
      RecordStore store = null;

      try {
         // writeUTF throws on null, so a missing courseList is stored as an empty string.
         if (GolfCanvas.courseList == null) {
            GolfCanvas.courseList = "";
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(canvas.ball.x);
         out.writeInt(canvas.ball.y);
         out.writeInt(GolfCanvas.currentHoleIndex);
         out.writeInt(GolfCanvas.activeBallIndex);
         out.writeInt(GolfCanvas.windStrength);
         out.writeInt(GolfCanvas.windDirection);
         out.writeInt(GolfCanvas.playerCount);
         out.writeInt(GolfCanvas.remainingCourses);
         out.writeUTF(GolfCanvas.courseList);
         out.writeInt(GolfCanvas.tileCountY);
         out.writeBoolean(GolfCanvas.menuOpen);
         // playerCount is written a second time as a short. loadGame reads both copies, and this
         // later one is the value that remains.
         out.writeShort(GolfCanvas.playerCount);

         // Each player block is a UTF name, 18 stroke ints, two position ints, a boolean and a
         // byte. A player named "Ann" takes 5 + 72 + 8 + 1 + 1 = 87 bytes.
         for(int player = 0; player < GolfCanvas.playerCount; ++player) {
            // A null name makes writeUTF throw, which abandons the whole save before the store is
            // opened.
            out.writeUTF(GolfCanvas.playerNames[player]);

            for(int hole = 0; hole < 18; ++hole) {
               out.writeInt(GolfCanvas.playerStrokes[player][hole]);
            }

            out.writeInt(GolfCanvas.ballXs[player]);
            out.writeInt(GolfCanvas.ballYs[player]);
            out.writeBoolean(GolfCanvas.holeCompleted[player]);
            out.writeByte(GolfCanvas.shotActions[player]);
         }

         byte[] data = bytes.toByteArray();
         store = RecordStore.openRecordStore("usersetts", true);
         if (slot == 1) {
            store.setRecord(2, data, 0, data.length);
         } else {
            store.setRecord(3, data, 0, data.length);
         }
      } catch (Exception ex) {
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   public static void loadGame(GolfCanvas canvas, int slot) {
      RecordStore store = null;

      try {
         // A record with no data fails during stream setup or on the first read, before any field
         // is assigned, so the current game state is left unchanged.
         store = RecordStore.openRecordStore("usersetts", true);
         byte[] data;
         if (slot == 1) {
            data = store.getRecord(2);
         } else {
            data = store.getRecord(3);
         }

         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         // Fields are assigned as soon as they are read, so a record that ends early leaves the
         // earlier fields already changed.
         canvas.ball.x = in.readInt();
         canvas.ball.y = in.readInt();
         GolfCanvas.currentHoleIndex = in.readInt();
         GolfCanvas.activeBallIndex = in.readInt();
         GolfCanvas.windStrength = in.readInt();
         GolfCanvas.windDirection = in.readInt();
         GolfCanvas.playerCount = in.readInt();
         GolfCanvas.remainingCourses = in.readInt();
         GolfCanvas.courseList = in.readUTF();
         GolfCanvas.tileCountY = in.readInt();
         GolfCanvas.menuOpen = in.readBoolean();
         // This short, written last by saveGame, replaces the int read a few lines above and
         // decides how many player blocks follow.
         GolfCanvas.playerCount = in.readShort();
         // Only four name slots are allocated, so a save with more players throws here and leaves
         // the state half loaded. playerStrokes and the other per-player arrays are not reallocated
         // and must already be large enough.
         GolfCanvas.playerNames = new String[4];

         for(int player = 0; player < GolfCanvas.playerCount; ++player) {
            GolfCanvas.playerNames[player] = in.readUTF();

            for(int hole = 0; hole < 18; ++hole) {
               GolfCanvas.playerStrokes[player][hole] = in.readInt();
            }

            GolfCanvas.ballXs[player] = in.readInt();
            GolfCanvas.ballYs[player] = in.readInt();
            GolfCanvas.holeCompleted[player] = in.readBoolean();
            GolfCanvas.shotActions[player] = in.readByte();
         }
      } catch (Exception ex) {
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   // Record 1 of "usersetts" holds the settings, record 4 the high score table
   public static void saveSettings() {
      // The whole settings record is built in memory before the store is opened, so a failure
      // while writing fields leaves every stored record untouched. The write order must match
      // loadSettings.
      RecordStore store = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(ClassicGolf.soundOn);
         out.writeBoolean(ClassicGolf.vibrationEnabled);
         out.writeBoolean(ClassicGolf.firstRun);
         out.writeBoolean(ClassicGolf.savedGameFlags[0]);
         out.writeBoolean(ClassicGolf.savedGameFlags[1]);
         // A null tourRecords makes writeUTF throw before the store is opened, so nothing is saved.
         out.writeUTF(ClassicGolf.tourRecords);
         out.writeUTF(ClassicGolf.phoneNumber);
         out.writeBoolean(ClassicGolf.bg);
         out.writeBoolean(ClassicGolf.registered);
         out.writeUTF(ClassicGolf.version);
         // A null course name or store name is written as an empty string, which loadSettings
         // turns back into null for both.
         if (ClassicGolf.currentCourseName == null) {
            out.writeUTF("");
         } else {
            out.writeUTF(ClassicGolf.currentCourseName);
         }

         if (ClassicGolf.currentCourseStoreName == null) {
            out.writeUTF("");
         } else {
            out.writeUTF(ClassicGolf.currentCourseStoreName);
         }

         out.writeUTF(ClassicGolf.userName);
         out.writeByte(ClassicGolf.tourStatus);
         out.writeUTF(ClassicGolf.userId);
         out.writeUTF(ClassicGolf.scoreToUpload);
         // The number of matched players is not written; loadSettings reads as many entries as its
         // own array holds, which is 3 when it allocates the array.
         if (ClassicGolf.matchedPlayers != null) {
            for(int i = 0; i < ClassicGolf.matchedPlayers.length; ++i) {
               out.writeUTF(ClassicGolf.matchedPlayers[i]);
            }
         }

         byte[] settings = bytes.toByteArray();
         store = RecordStore.openRecordStore("usersetts", true);
         // A new store hands out ids from 1, so these four adds produce records 1 to 4. saveGame
         // and the high-score write below rely on them, because setRecord only replaces records
         // that already exist.
         if (store.getNumRecords() == 0) {
            // First save: create the settings record and three empty ones after it
            store.addRecord(settings, 0, settings.length);
            byte[] empty = new byte[0];
            store.addRecord(empty, 0, empty.length);
            store.addRecord(empty, 0, empty.length);
            store.addRecord(empty, 0, empty.length);
         } else {
            // On later saves only record 1 is replaced, so saved games in records 2 and 3 are
            // kept.
            store.setRecord(1, settings, 0, settings.length);
         }

         ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
         DataOutputStream scoreOut = new DataOutputStream(scoreBytes);
         // The count is a fixed 6, so the three high-score arrays must each hold at least six
         // entries, with non-null strings for the UTF fields.
         scoreOut.writeInt(6);

         for(int i = 0; i < 6; ++i) {
            scoreOut.writeUTF(GolfCanvas.highScoreNames[i]);
            scoreOut.writeInt(GolfCanvas.highScores[i]);
            scoreOut.writeUTF(GolfCanvas.highScoreCourses[i]);
         }

         byte[] scores = scoreBytes.toByteArray();
         // High scores are written after settings, so a failure here still leaves the new settings
         // stored.
         store.setRecord(4, scores, 0, scores.length);
      } catch (Exception ex) {
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   public static void loadSettings() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("usersetts", true);
         // On an empty store the state is reset to defaults and saved first, which creates records
         // 1 to 4, and the store is then reopened so the reads below find them.
         if (store.getNumRecords() == 0) {
            try {
               store.closeRecordStore();
            } catch (Exception ex) {
            }

            ClassicGolf.resetState();
            saveSettings();
            store = RecordStore.openRecordStore("usersetts", true);
         }

         byte[] settings = store.getRecord(1);
         // An empty settings record skips the field reads and keeps the current values, but the
         // high scores are still read.
         if (settings.length > 0) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(settings);
            DataInputStream in = new DataInputStream(bytes);
            ClassicGolf.soundOn = in.readBoolean();
            ClassicGolf.vibrationEnabled = in.readBoolean();
            ClassicGolf.firstRun = in.readBoolean();
            ClassicGolf.savedGameFlags[0] = in.readBoolean();
            ClassicGolf.savedGameFlags[1] = in.readBoolean();
            ClassicGolf.tourRecords = in.readUTF();
            ClassicGolf.phoneNumber = in.readUTF();
            ClassicGolf.bg = in.readBoolean();
            ClassicGolf.registered = in.readBoolean();
            ClassicGolf.version = in.readUTF();
            String courseName = in.readUTF();
            String storeName = in.readUTF();
            // The course is kept only when both its name and store name are non-blank. Either
            // check failing clears both, even after the name check has set the name.
            if (courseName != null && courseName.trim().length() != 0) {
               ClassicGolf.currentCourseName = courseName;
            } else {
               ClassicGolf.currentCourseName = null;
               ClassicGolf.currentCourseStoreName = null;
            }

            if (storeName != null && storeName.trim().length() != 0) {
               ClassicGolf.currentCourseStoreName = storeName;
            } else {
               ClassicGolf.currentCourseName = null;
               ClassicGolf.currentCourseStoreName = null;
            }

            ClassicGolf.userName = in.readUTF();
            ClassicGolf.tourStatus = in.readByte();
            ClassicGolf.userId = in.readUTF();
            ClassicGolf.scoreToUpload = in.readUTF();
            if (ClassicGolf.matchedPlayers == null) {
               ClassicGolf.matchedPlayers = new String[3];
            }

            // One UTF string is read for each slot of the array, whether the array came from the
            // load itself or already existed.
            for(int i = 0; i < ClassicGolf.matchedPlayers.length; ++i) {
               ClassicGolf.matchedPlayers[i] = in.readUTF();
            }
         }

         // Any exception while reading settings reaches the outer catch, so the high scores are
         // then not loaded at all.
         byte[] scores = store.getRecord(4);
         if (scores.length > 0) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(scores);
            DataInputStream in = new DataInputStream(bytes);
            // The stored count sets the size of all three arrays, so a count of 6 gives three new
            // arrays of 6 that replace the old ones.
            int count = in.readInt();
            GolfCanvas.highScoreNames = new String[count];
            GolfCanvas.highScores = new int[count];
            GolfCanvas.highScoreCourses = new String[count];

            for(int i = 0; i < count; ++i) {
               GolfCanvas.highScoreNames[i] = in.readUTF();
               GolfCanvas.highScores[i] = in.readInt();
               GolfCanvas.highScoreCourses[i] = in.readUTF();
            }
         }
      } catch (Exception ex) {
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   /**
    * Replaces "remotelist" as a whole: the old store is deleted, with its absence ignored, and
    * then recreated. Each non-blank line becomes one record made of its first four comma fields,
    * trimmed, so " a , b ,c,d,e" is stored as "a,b,c,d". A line with fewer than four fields
    * throws, which stops further adds but keeps the records already added.
    */
   public static void saveRemoteList(byte[] data) throws RecordStoreException {
      RecordStore store = null;

      try {
         try {
            RecordStore.deleteRecordStore("remotelist");
         } catch (Exception ex) {
         }

         store = RecordStore.openRecordStore("remotelist", true);
         String[] lines = GolfCanvas.splitString(new String(data), "\n");

         for(int i = 0; i < lines.length; ++i) {
            if (!lines[i].trim().equals("")) {
               String[] fields = GolfCanvas.splitString(lines[i], ",");
               String entry = fields[0].trim() + "," + fields[1].trim() + "," + fields[2].trim() + "," + fields[3].trim();
               store.addRecord(entry.getBytes(), 0, entry.getBytes().length);
            }
         }
      } catch (Exception ex) {
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   public static String[] loadRemoteList() {
      RecordStore store = null;

      try {
         // Opening with create set to true means a missing list gives an empty array rather than
         // null. Null is returned only on failure.
         store = RecordStore.openRecordStore("remotelist", true);
         int recordCount = store.getNumRecords();
         String[] entries = new String[recordCount];

         // Reads ids 1 to count, which matches the consecutive ids given by the fresh store that
         // saveRemoteList builds.
         for(int i = 1; i <= recordCount; ++i) {
            byte[] record = store.getRecord(i);
            entries[i - 1] = new String(record);
         }

         return entries;
      } catch (Exception ex) {
         return null;
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   // Unpacks a downloaded course archive into a new course store and adds it to the index
   public static void installCourse(byte[] archive) throws RecordStoreException {
      RecordStore courseStore = null;
      RecordStore indexStore = null;
      String storeName = null;

      try {
         // A null name from createCourseStore makes the next open throw. A failure after this line
         // deletes the new store and passes the failure on, with no index entry added.
         storeName = createCourseStore();
         courseStore = RecordStore.openRecordStore(storeName, true);
         // The metadata is parsed first because it names the course file to extract and gives the
         // course name stored in record 1. A missing "course-name" key makes getBytes throw, which
         // triggers the cleanup below.
         byte[] entry = GolfCanvas.extractPakEntryFromBytes(archive, "course-meta.props");
         Hashtable meta = GolfCanvas.parseKeyValues(new String(entry), "\n", "=");
         String courseFile = (String)meta.get("course-file");
         String courseName = (String)meta.get("course-name");
         entry = courseName.getBytes();
         // The course record layout is name in 1, course file in 2, attribute map in 3, tile map
         // in 4, the two yardage tables in 5 and 6, pars in 7, raw metadata in 8, logo in 9 and
         // splash in 10.
         courseStore.setRecord(1, entry, 0, entry.length);
         GolfCanvas.stepProgress();
         entry = GolfCanvas.extractPakEntryFromBytes(archive, courseFile);
         courseStore.setRecord(2, entry, 0, entry.length);
         GolfCanvas.stepProgress();
         entry = GolfCanvas.extractPakEntryFromBytes(archive, "attribute-map.csv");
         courseStore.setRecord(3, entry, 0, entry.length);
         GolfCanvas.stepProgress();

         // The tile map is optional. If it is missing, record 4 stays empty, but progress still
         // steps, so the number of steps does not depend on which entries exist.
         try {
            entry = GolfCanvas.extractPakEntryFromBytes(archive, "tile-map.png");
            courseStore.setRecord(4, entry, 0, entry.length);
            GolfCanvas.stepProgress();
         } catch (Exception ex) {
            GolfCanvas.stepProgress();
         }

         entry = GolfCanvas.extractPakEntryFromBytes(archive, "yardage-champ.csv");
         courseStore.setRecord(5, entry, 0, entry.length);
         GolfCanvas.stepProgress();
         entry = GolfCanvas.extractPakEntryFromBytes(archive, "yardage-reg.csv");
         courseStore.setRecord(6, entry, 0, entry.length);
         GolfCanvas.stepProgress();
         entry = GolfCanvas.extractPakEntryFromBytes(archive, "pars.csv");
         courseStore.setRecord(7, entry, 0, entry.length);
         GolfCanvas.stepProgress();
         entry = GolfCanvas.extractPakEntryFromBytes(archive, "course-meta.props");
         courseStore.setRecord(8, entry, 0, entry.length);
         GolfCanvas.stepProgress();
         entry = GolfCanvas.extractPakEntryFromBytes(archive, "course-logo.png");
         courseStore.setRecord(9, entry, 0, entry.length);
         GolfCanvas.stepProgress();

         // The splash is optional in the same way as the tile map, and leaves record 10 empty when
         // it is absent.
         try {
            entry = GolfCanvas.extractPakEntryFromBytes(archive, "course-splash.png");
            courseStore.setRecord(10, entry, 0, entry.length);
            GolfCanvas.stepProgress();
         } catch (Exception ex) {
            GolfCanvas.stepProgress();
         }

         // This extra step and the one after the index add bring a successful install to twelve
         // progress steps in all.
         GolfCanvas.stepProgress();
         StringBuffer indexEntry = new StringBuffer();
         indexEntry.append(courseName);
         indexEntry.append(",");
         indexEntry.append(storeName);
         indexEntry.append(",");
         // The timestamp completes the three-field index format, and loadCourseIndex does not keep
         // it.
         indexEntry.append(System.currentTimeMillis());
         entry = indexEntry.toString().getBytes();
         indexStore = RecordStore.openRecordStore("ctoc", true);
         indexStore.addRecord(entry, 0, entry.length);
         GolfCanvas.stepProgress();
      } catch (Exception ex) {
         if (courseStore != null) {
            courseStore.closeRecordStore();
            // Clearing the reference keeps the finally block from closing the store a second time.
            courseStore = null;
            RecordStore.deleteRecordStore(storeName);
         }
         // Every failure reaches the caller as a RecordStoreException that carries the text of the
         // original exception.
         throw new RecordStoreException(ex.toString());
      } finally {
         try {
            if (courseStore != null) {
               courseStore.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         try {
            if (indexStore != null) {
               indexStore.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

   }

   // Creates a new "course-N" store, N the current time, with ten empty records
   private static String createCourseStore() throws RecordStoreException {
      RecordStore store = null;

      try {
         byte[] empty = new byte[0];
         // The name comes from the millisecond clock, so a value of 1700 gives "course-1700".
         String storeName = "course-" + System.currentTimeMillis();
         store = RecordStore.openRecordStore(storeName, true);
         // Ten empty records give ids 1 to 10, so installCourse can fill each one with setRecord.
         store.addRecord(empty, 0, empty.length);
         store.addRecord(empty, 0, empty.length);
         store.addRecord(empty, 0, empty.length);
         store.addRecord(empty, 0, empty.length);
         store.addRecord(empty, 0, empty.length);
         store.addRecord(empty, 0, empty.length);
         store.addRecord(empty, 0, empty.length);
         store.addRecord(empty, 0, empty.length);
         store.addRecord(empty, 0, empty.length);
         store.addRecord(empty, 0, empty.length);
         // Only the count changes here. The name arrays catch up on the next loadCourseIndex, and
         // the count stays raised even if installCourse later deletes this store.
         ++courseCount;
         return storeName;
      } catch (Exception ex) {
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }

      // Reached only after a caught failure, which makes the open in installCourse throw in turn.
      return null;
   }
}
