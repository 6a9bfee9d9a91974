/*
 * Drives RewardManager with a recording listener. The watch button picks the first slot not used
 * up, the back key is taken while an ad shows, a slot without a loaded ad fails at once, and a
 * destroyed manager sends nothing. It also traces AppConfig.isSlotUsedUp through a slot's daily
 * count kept in the "test" preferences.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardManagerTest {
    /**
     * Each listener call is stored as one string, in call order, so whole sequences can be
     * compared.
     */
    private final List<String> events = new ArrayList<String>();
    private final RewardManager.RewardListener listener = new RewardManager.RewardListener() {
        public void onAdLoaded(int slot, boolean available) {
            events.add("ad " + slot + " " + available);
        }

        public void onSlotAvailabilityChanged(int slot, boolean enabled) {
            events.add("slot " + slot + " " + enabled);
        }

        public void onAdFinished(int slot, boolean success, boolean rewarded) {
            events.add("finished " + slot + " " + success + " " + rewarded);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = SingleApp.open(Activity.class);
        DebugLog.init(activity);
        // Slot counts go to the "test" preferences, which the second test edits directly.
        AppConfig.prefsName = "test";
    }

    @Test
    public void theWatchButtonShowsTheFirstSlotNotUsedUpAndTheBackKeyBelongsToTheAdWhileItShows() {
        RewardManager manager = new RewardManager(activity, "fantan@web_0_1_ann", listener);
        manager.enableSlot4();
        manager.enableSlot5();
        shadowOf(Looper.getMainLooper()).idle();
        // One counted use leaves slot 4 used up, so showWatchAd must fall through to slot 5.
        AppConfig.isSlotUsedUp(activity, 4, true);
        // Drops the load events so that only the watch sequence is compared.
        events.clear();
        manager.showWatchAd();
        assertTrue(manager.handleBackPressed());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.handleBackPressed());
        // Slot 5's ad is taken and the slot disabled, the rewarded finish follows, then a new ad
        // loads and the slot is enabled again.
        assertEquals(Arrays.asList("ad 5 false", "slot 5 false", "finished 5 true true",
                "ad 5 true", "slot 5 true"), events);

        // a slot without its ad fails; a destroyed manager tells nobody
        events.clear();
        manager.showReward(3);
        assertEquals(Arrays.asList("finished 3 false false"), events);
        manager.destroy();
        manager.enableSlot4();
        shadowOf(Looper.getMainLooper()).idle();
        // Still only the one event from showReward(3).
        assertEquals(1, events.size());
    }

    @Test
    public void aSlotIsUsedUpAtItsDailyLimitOfToday() {
        // slot 5 is "Bonus video ×3"; slot 12 has no entry
        assertFalse(AppConfig.isSlotUsedUp(activity, 5, false));
        assertFalse(AppConfig.isSlotUsedUp(activity, 5, true));
        assertFalse(AppConfig.isSlotUsedUp(activity, 5, true));
        // The third counted call reports the slot used up; calls with false only read the count.
        assertTrue(AppConfig.isSlotUsedUp(activity, 5, true));
        assertTrue(AppConfig.isSlotUsedUp(activity, 5, false));
        // A stored day key for slot 5 that is not today's resets its count.
        activity.getSharedPreferences("test", Context.MODE_PRIVATE).edit()
                .putString("FreePointDay5", "20000101").apply();
        assertFalse(AppConfig.isSlotUsedUp(activity, 5, false));
        // A slot with no limit entry is reported used up.
        assertTrue(AppConfig.isSlotUsedUp(activity, 12, false));
    }
}
