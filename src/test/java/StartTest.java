/*
 * Follows a first start from the sliding logo through loading and the sound question to the main
 * menu. It then checks that the record stores hold one installed course, some ad records and the
 * default text for ad space 14. After that ad's priority rises, the emulator is made to report a
 * new MIDlet version and the game restarts: the ad priority must be back to 0, the single course
 * kept, and the new version saved in the settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class StartTest {
    @Test
    public void firstStartInstallsTheDefaultsAndANewVersionRestoresThem() throws Exception {
        GameHarness.start();
        // fixedY is 16.16, so shifting by 16 gives the row the logo must reach, the screen's
        // center.
        GameHarness.waitUntil(() -> GolfCanvas.gameState == 25 && sprite(4) != null
                && sprite(4).fixedY >> 16 == GolfCanvas.screenCenterY, 20000); // the logo has slid in
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> sprite(5) != null && sprite(126) != null
                && GameHarness.screenText().contains("Initializing|Loading Game Assets|"), 20000);
        GameHarness.waitForScreenText("enable sound?", 30000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreenText("Tee Time|Course|Online Tour|Quit|", 10000);
        assertEquals(1, records("ctoc").size());
        assertTrue(records("ctoc").get(0).startsWith("Pine Valley Links,"));
        assertTrue(records("MG_AD_RECORDS").size() > 0);
        assertEquals("Tee times: 555-0100", AdResource.findBySpace(14).content);

        // The first session raises an ad's priority; then the MIDlet is updated to a new version.
        GameHarness.choose("Tee Time");
        GameHarness.waitForScreen(14, 10000);
        GameHarness.waitUntil(() -> AdResource.findBySpace(14).priority > 0, 10000);
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Only getAppProperty for MIDlet-Version gets the new version; every other call goes to
        // the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> method.getName().equals("getAppProperty")
                        && args[0].equals("MIDlet-Version") ? "1.0.1" : method.invoke(host, args)));
        ClassicGolf.version = "1.0.1"; // only the stored version can tell of the change

        GameHarness.restart();
        GameHarness.toMainMenu();
        assertEquals(0, AdResource.findBySpace(14).priority);
        assertEquals(1, records("ctoc").size());
        assertTrue(records("ctoc").get(0).startsWith("Pine Valley Links,"));
        // The version is cleared first so the assert reads what loadSettings took from the store.
        ClassicGolf.version = "";
        RecordStoreManager.loadSettings();
        assertEquals("1.0.1", ClassicGolf.version);
    }

    private static Sprite sprite(int id) {
        for (Sprite s : GolfCanvas.activeSprites) {
            if (s != null && s.itemId == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * Opens an existing store without creating it and decodes each record with the default
     * charset.
     */
    private static List<String> records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        List<String> out = new ArrayList<>();
        for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement();) {
            out.add(new String(e.nextRecord()));
        }
        rs.closeRecordStore();
        return out;
    }
}
