/*
 * Checks that a failed course install leaves no store. It then installs two more courses and steps
 * through them on the Course screen. The shown course must become the active one with its pars
 * loaded. After a restart with the in-memory choice cleared, the game must load that course again
 * from its settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class CourseTest {
    @Test
    public void browsingCoursesMakesTheShownOneActiveAndKeepsIt() throws Exception {
        GameHarness.startToMainMenu();
        // an archive without the course files fails and leaves no store behind
        assertThrows(RecordStoreException.class, () -> RecordStoreManager.installCourse(GolfCanvas.readResource("text.pak")));
        // Only the default course's store remains.
        assertEquals(1, GameHarness.courseStores());
        // two more courses, installed as a download installs them
        for (String pak : new String[] {"cedar-ridge.pak", "ocean-dunes.pak"}) {
            RecordStoreManager.installCourse(Files.readAllBytes(Paths.get("stubs/data/courses", pak)));
            // The index is reloaded after each install so the Course screen offers all three.
            RecordStoreManager.loadCourseIndex();
        }
        GameHarness.choose("Course");
        GameHarness.waitForScreenText("Pine Valley Links (", 10000);
        String pine = pars();
        GameHarness.press(GameHarness.RIGHT);
        String next = shownCourse();
        assertNotEquals("Pine Valley Links", next);
        // Right then left, and left then right, must each land on the course shown after the first
        // step.
        GameHarness.press(GameHarness.RIGHT, GameHarness.LEFT);
        assertEquals(next, shownCourse());
        GameHarness.press(GameHarness.LEFT, GameHarness.RIGHT);
        assertEquals(next, shownCourse());
        // the shown course is the active one, with its data loaded
        assertEquals(next, ClassicGolf.currentCourseName);
        assertEquals(RecordStoreManager.findStoreName(next), ClassicGolf.currentCourseStoreName);
        // Record 7 of the active store holds the pars as text; once trimmed it must equal pars(),
        // which no longer matches the default course's.
        assertEquals(new String(RecordStoreManager.readRecord(7, ClassicGolf.currentCourseStoreName)).trim(), pars());
        assertNotEquals(pine, pars());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForScreen(13, 10000);

        // The next start reads the course back from the settings store and loads it.
        ClassicGolf.currentCourseName = null;
        ClassicGolf.currentCourseStoreName = null;
        GolfCanvas.courseIndex = 0;
        GameHarness.restart();
        GameHarness.toMainMenu();
        assertEquals(next, ClassicGolf.currentCourseName);
        assertNotEquals(pine, pars());
        GameHarness.choose("Course");
        GameHarness.waitForScreenText(next + " (", 10000);
    }

    /**
     * Takes the text ending " of 3)" and cuts it at its last " (", so "Ocean Dunes (2 of 3)" gives
     * "Ocean Dunes"; three courses are installed by then.
     */
    private static String shownCourse() {
        for (String text : GameHarness.screenText().split("\\|")) {
            if (text.endsWith(" of 3)")) {
                return text.substring(0, text.lastIndexOf(" ("));
            }
        }
        throw new AssertionError(GameHarness.screenText());
    }

    /**
     * Joins the loaded pars with commas, e.g. {4, 3, 5} gives "4,3,5", the form record 7 is
     * compared in.
     */
    private static String pars() {
        StringBuilder b = new StringBuilder();
        for (byte par : GolfCanvas.instance.holePar) {
            b.append(b.length() > 0 ? "," : "").append(par);
        }
        return b.toString();
    }
}
