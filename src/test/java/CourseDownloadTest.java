/*
 * Drives the Course Manager through one game in a fixed order. The first visit has no server
 * answering. Once the server is up, the courses are listed and one is downloaded. Next, a download
 * is cancelled while the server is frozen. Last, the installed-course list is checked along with
 * its deletes. Each test starts on the screen the one before left, so the letter prefixes that
 * NAME_ASCENDING sorts set the order. The helpers wrap the menu paths and confirm questions that
 * the tests repeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Course Manager screens against the stand-in server, in order on one game; the server starts late. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CourseDownloadTest {
    @BeforeClass
    public static void setUp() throws Exception {
        // The proxy is set before the game starts, but the server itself is started only at the
        // end of the first test, so that test gets no answer.
        StandInServer.useProxy();
        GameHarness.startToMainMenu();
    }

    @AfterClass
    public static void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void a_withoutServerTheErrorIsShownAndTheMenusStayUsable() throws Exception {
        openAvailableCourses();
        // The failed request must end on this error screen within 30 seconds; the right soft key
        // then has to lead back to the main menu (screen 13).
        GameHarness.waitForScreenText("Commication Error|Code(25)|", 30000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(13, 10000);
        // Started here so that every later test finds the server running.
        StandInServer.start();
    }

    @Test
    public void b_availableCoursesAreListedAndOneIsDownloaded() {
        openAvailableCourses();
        GameHarness.waitForScreen(101, 30000);
        assertTrue(GameHarness.screenText().contains("|Cedar Ridge|Ocean Dunes|21K|21K|"));
        // Before the list shows, the game has sent ADDUSR, ADUPDATE and a GETREZ for the course
        // list; a first registration carries an empty user id and name.
        assertTrue(StandInServer.request("ADDUSR").contains("&PHONE=212-5551212&USERID=&UNAME=&"));
        assertTrue(StandInServer.request("ADUPDATE").contains("&MUID=1001&ADLOCALE=US&ADPKGID=US-DEFAULT-1&"));
        assertEquals("12312099235959", AdResource.getExpiryDate());
        assertTrue(StandInServer.request("GETREZ").endsWith("&MUID=1001&REZNAME=GetCourseList&MISCPAYLOAD="));

        download("Cedar Ridge");
        // The download asks for the course by its id in the payload; afterwards only the other
        // course stays listed, and the course index names Cedar Ridge.
        assertTrue(StandInServer.request("GETREZ").endsWith("&REZNAME=GetCourse&MISCPAYLOAD=CourseId|cedar-ridge"));
        assertTrue(GameHarness.screenText().contains("|Ocean Dunes|21K|"));
        assertTrue(Arrays.asList(RecordStoreManager.courseNames).contains("Cedar Ridge"));
    }

    @Test
    public void c_key0CancelsADownload() throws Exception {
        // Relies on b having left the available list on screen with Ocean Dunes still on it;
        // choose brings up its confirm question.
        GameHarness.choose("Ocean Dunes");
        // Freezing the server process before confirming keeps the request hanging, so the download
        // is still running when key 0 arrives.
        signal("STOP");
        GameHarness.press(GameHarness.FIRE);
        // Key 0 is sent only once the game has reached state 38 after the confirm.
        GameHarness.waitUntil(() -> GolfCanvas.gameState == 38, 10000);
        GameHarness.press(Canvas.KEY_NUM0);
        GameHarness.waitForScreenText("Update Cancelled|", 10000);
        // Resuming lets the server answer the request the game has already cancelled.
        signal("CONT");
        // The store is checked only after the late answer has gone out in full, shown by the
        // status on the last log line; an earlier check could pass just because nothing had
        // arrived yet.
        GameHarness.waitUntil(() -> StandInServer.log.stream().anyMatch(l -> l.endsWith("CourseId|ocean-dunes")), 20000);
        GameHarness.waitUntil(() -> StandInServer.log.get(StandInServer.log.size() - 1).contains("-> status 0"), 20000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(13, 10000);
        // The index is read again from the record stores, so the check covers what the late answer
        // left there.
        RecordStoreManager.loadCourseIndex();
        assertFalse(Arrays.asList(RecordStoreManager.courseNames).contains("Ocean Dunes"));
    }

    @Test
    public void d_installedCoursesShowSizesAndDeleteAllButTheDefault() throws Exception {
        openAvailableCourses();
        GameHarness.waitForScreen(101, 30000);
        // Ocean Dunes was cancelled in c, so it is still listed and can be downloaded now.
        download("Ocean Dunes");
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(98, 10000);
        GameHarness.choose("Installed Courses");
        GameHarness.waitForScreen(99, 10000);
        // Names come first, then one size per name in the same order, e.g. Ocean Dunes 20K and
        // Pine Valley Links 21K.
        assertTrue(GameHarness.screenText().contains("|Ocean Dunes|Cedar Ridge|Pine Valley Links|20K|20K|21K|"));

        delete("Cedar Ridge");
        assertTrue(GameHarness.screenText().contains("|Ocean Dunes|Pine Valley Links|20K|21K|"));
        // The default course is kept: deleting it leaves the list as it was.
        delete("Pine Valley Links");
        assertTrue(GameHarness.screenText().contains("|Ocean Dunes|Pine Valley Links|20K|21K|"));

        // A course downloaded after a delete gets a store of its own.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(98, 10000);
        GameHarness.choose("Available Courses");
        GameHarness.waitForScreen(111, 10000);
        GameHarness.choose("Continue");
        GameHarness.waitForScreen(101, 30000);
        download("Cedar Ridge");
        // Record 1 of each store holds the course name, so this fails if the new Cedar Ridge store
        // had replaced the Ocean Dunes one.
        assertEquals("Ocean Dunes", new String(RecordStoreManager.readRecord(1,
                RecordStoreManager.findStoreName("Ocean Dunes"))));
        assertEquals("Cedar Ridge", new String(RecordStoreManager.readRecord(1,
                RecordStoreManager.findStoreName("Cedar Ridge"))));
    }

    /**
     * Main menu, Course (15), Course Manager (98), Available Courses (111), Continue; callers wait
     * for the list screen 101 themselves, since the first test expects the error screen there.
     */
    private static void openAvailableCourses() {
        GameHarness.choose("Course");
        GameHarness.waitForScreen(15, 10000);
        GameHarness.choose("Course Manager");
        GameHarness.waitForScreen(98, 10000);
        GameHarness.choose("Available Courses");
        GameHarness.waitForScreen(111, 10000);
        GameHarness.choose("Continue");
    }

    /**
     * Confirms the download, then waits until the list screen is back, idle in state 34, and no
     * longer shows the course.
     */
    private static void download(String course) {
        GameHarness.choose(course);
        GameHarness.waitForScreenText("want to download course?", 10000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> GolfCanvas.screenId == 101 && GolfCanvas.gameState == 34
                && !GameHarness.screenText().contains(course), 30000);
    }

    /**
     * Confirms the delete and waits for the installed list (99) to be shown again, so callers read
     * the shorter list.
     */
    private static void delete(String course) {
        GameHarness.choose(course);
        GameHarness.waitForScreenText("want to delete course?", 10000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(99, 10000);
    }

    private static void signal(String name) throws Exception {
        // Process.pid() is Java 9 API; the tests compile for Java 8 and run on a later JVM.
        Object pid = Process.class.getMethod("pid").invoke(StandInServer.process);
        // kill -STOP freezes the server process and -CONT resumes it; waitFor makes sure the
        // signal has been sent before the test goes on.
        new ProcessBuilder("kill", "-" + name, String.valueOf(pid)).start().waitFor();
    }
}
