/*
 * Checks that each menu shows an ad of its own space and that each showing adds one to that ad's
 * stored priority. It then checks that a cut-short ad package leaves none of its stores behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuAdsTest {
    @Test
    public void menusShowTheAdOfTheirSpaceAndRaiseItsStoredPriority() throws Exception {
        GameHarness.startToMainMenu();
        assertNotNull(ad(13).image);
        assertEquals(0, AdResource.findBySpace(14).priority);

        GameHarness.choose("Tee Time");
        assertEquals("Tee times: 555-0100", ad(14).text);
        // One showing took space 14's priority from 0 to 1; the second visit below brings it to 2.
        assertEquals(1, AdResource.findBySpace(14).priority);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        ad(13);
        GameHarness.choose("Tee Time");
        ad(14);
        assertEquals(2, AdResource.findBySpace(14).priority);

        // A package cut short fails after the stores were filled: none of them is kept.
        byte[] pkg = GolfCanvas.readResource("defaultPackage-US.dat");
        // Dropping the last three bytes of the packaged default data makes importData return -1.
        assertEquals(-1, AdResource.importData(Arrays.copyOf(pkg, pkg.length - 3)));
        assertFalse(Arrays.stream(RecordStore.listRecordStores()).anyMatch(name -> name.startsWith("MG_AD_")));
    }

    /** Waits for the menu's ad sprite showing an ad of this space. */
    private static Sprite ad(int space) {
        // A one-element array lets the lambda hand out the sprite it found; the wait ends only
        // when this space's ad sprite (item 117) is present and the screen is idle in state 34.
        Sprite[] found = new Sprite[1];
        GameHarness.waitUntil(() -> {
            for (Sprite s : GolfCanvas.activeSprites) {
                if (s != null && s.itemId == 117 && s.adResource.adSpaceId == space) {
                    found[0] = s;
                    return GolfCanvas.gameState == 34;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }
}
