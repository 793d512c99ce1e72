/*
 * Overwrites the stored picture of ad space 19 with bytes that aren't an image, then opens a menu
 * that shows it. The game must land in state -2 and keep both the exception and the message. A key
 * must then end the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameErrorTest {
    @Test
    public void aDamagedAdPictureShowsTheErrorScreenAndAKeyEndsTheMidlet() throws Exception {
        GameHarness.startToMainMenu();
        RecordStore pictures = RecordStore.openRecordStore("MG_AD_RESSOURCES", false);
        byte[] damaged = "not a picture".getBytes();
        pictures.setRecord(AdResource.findBySpace(19).resourceRecordId, damaged, 0, damaged.length);
        pictures.closeRecordStore();

        GameHarness.choose("Course"); // its menu shows the ad of space 19
        GameHarness.waitUntil(() -> GolfCanvas.appState == -2, 10000);
        assertTrue(GolfCanvas.error instanceof IllegalArgumentException);
        assertEquals("Error in main-thread.", GolfCanvas.errorMessage);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> !GolfCanvas.busy, 10000);
    }
}
