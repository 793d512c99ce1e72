/*
 * Changes every kind of stored data (a second course, a saved phone number and high-score name, a
 * raised ad priority), then confirms Reset in Options and checks that only one course, the default
 * ad and the default settings remain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ResetOptionTest {
    @Test
    public void resetWipesStoresAndSettingsAndRestoresTheDefaults() throws Exception {
        GameHarness.startToMainMenu();
        // Installing the shipped pak again is what makes two course stores exist before Reset.
        RecordStoreManager.installCourse(GolfCanvas.readResource("default-course.pak")); // a second course
        ClassicGolf.phoneNumber = "555-0199";
        GolfCanvas.highScoreNames[0] = "Ann";
        RecordStoreManager.saveSettings();
        GameHarness.toProShop();
        GameHarness.choose("Options");
        GameHarness.waitForScreen(33, 10000);
        assertTrue(AdResource.findBySpace(14).priority > 0);
        assertEquals(2, GameHarness.courseStores());

        GameHarness.choose("Reset");
        GameHarness.waitForScreenText("you want to reset?", 10000);
        GameHarness.press(GameHarness.FIRE); // Yes
        GameHarness.waitForScreen(13, 30000);
        assertEquals(1, GameHarness.courseStores());
        RecordStoreManager.loadCourseIndex();
        assertEquals(Arrays.asList("Pine Valley Links"), Arrays.asList(RecordStoreManager.courseNames));
        assertEquals(0, AdResource.findBySpace(14).priority);
        assertEquals("Tee times: 555-0100", AdResource.findBySpace(14).content);
        // These are overwritten in memory first, so the values asserted below must come from the
        // stored settings.
        ClassicGolf.phoneNumber = "cleared";
        GolfCanvas.highScoreNames[0] = "cleared";
        RecordStoreManager.loadSettings();
        assertEquals("212-5551212", ClassicGolf.phoneNumber);
        assertEquals("none", GolfCanvas.highScoreNames[0]);
    }
}
