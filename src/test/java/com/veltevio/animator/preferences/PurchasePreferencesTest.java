/*
 * Checks that an UNLOCK_ALL purchase turns on each unlock getter. It then checks that setting the
 * list to REMOVE_ADS alone keeps ads removed but drops the GIF unlock and UNLOCK_ALL.
 */
package com.veltevio.animator.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasePreferencesTest {

    @Test
    public void unlockAllUnlocksEachTypeUntilTheBillingListDropsIt() {
        PurchasePreferences preferences = new PurchasePreferences(RuntimeEnvironment.getApplication());
        // A fresh preferences object starts with layers locked.
        assertFalse(preferences.getUnlockedLayers());

        preferences.setPurchasedTypes(List.of(PurchaseType.UNLOCK_ALL));
        assertTrue(preferences.getRemovedAds());
        assertTrue(preferences.getUnlockedGifs());
        assertTrue(preferences.getUnlockedLayers());

        // The new list replaces the old one rather than adding to it, which is why UNLOCK_ALL no
        // longer counts as purchased.
        preferences.setPurchasedTypes(List.of(PurchaseType.REMOVE_ADS));
        assertTrue(preferences.getRemovedAds());
        assertFalse(preferences.getUnlockedGifs());
        assertFalse(preferences.isPurchased(PurchaseType.UNLOCK_ALL));
    }
}
