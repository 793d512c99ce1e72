import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MenuAdsTest {
    @Test
    public void menusShowTheAdOfTheirSpaceAndRaiseItsStoredPriority() {
        GameHarness.startToMainMenu();
        assertNotNull(ad(13).image);
        assertEquals(0, AdResource.findBySpace(14).priority);

        GameHarness.choose("Tee Time");
        assertEquals("Tee times: 555-0100", ad(14).text);
        assertEquals(1, AdResource.findBySpace(14).priority);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        ad(13);
        GameHarness.choose("Tee Time");
        ad(14);
        assertEquals(2, AdResource.findBySpace(14).priority);
    }

    /** Waits for the menu's ad sprite showing an ad of this space. */
    private static Sprite ad(int space) {
        Sprite[] found = new Sprite[1];
        GameHarness.waitUntil(() -> {
            for (Sprite s : GolfCanvas.gameImages) {
                if (s != null && s.itemId == 117 && s.adResource.adSpaceId == space) {
                    found[0] = s;
                    return GolfCanvas.drawMode == 34;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }
}
