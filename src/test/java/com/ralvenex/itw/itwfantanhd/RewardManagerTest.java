package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.util.DebugLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class RewardManagerTest {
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
    private WebServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DebugLog.init(activity);
        AppConfig.prefsName = "test";
        server = new WebServer(0);
        AppConfig.webServerUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWatchedAdIsCreditedToTheKeyAndTheNextAdLoads() throws Exception {
        RewardManager manager = new RewardManager(activity, "fantan@web_0_1_ann", listener);
        manager.enableSlot4();
        idle();
        assertEquals(Arrays.asList("ad 4 true", "slot 4 true"), events);
        events.clear();
        manager.showWatchAd();
        assertTrue(manager.handleBackPressed());
        idle();
        assertFalse(manager.handleBackPressed());
        assertEquals(Arrays.asList("ad 4 false", "slot 4 false", "finished 4 true true",
                "ad 4 true", "slot 4 true"), events);
        long points = 0;
        for (int i = 0; i < 100 && points == 0; i++) {
            Thread.sleep(50);
            points = ServerApi.fetchFreePoints("ann").points;
        }
        assertEquals(100, points);
    }

    @Test
    public void usedUpSlotsAreSkippedAndASlotWithoutAdFails() {
        RewardManager manager = new RewardManager(activity, "fantan@web_0_1_bob", listener);
        manager.enableSlot5();
        idle();
        for (int i = 0; i < 3; i++) {
            AppConfig.isSlotUsedUp(activity, 5, true);
        }
        events.clear();
        manager.showWatchAd();
        idle();
        assertTrue(events.isEmpty());
        manager.showReward(3);
        assertEquals(Arrays.asList("finished 3 false false"), events);
        manager.destroy();
        manager.enableSlot4();
        idle();
        assertEquals(1, events.size());
    }

    @Test
    public void aSlotIsUsedUpAtItsDailyLimitOfToday() {
        // slot 5 is "Bonus video ×3"; slot 12 has no entry
        assertFalse(AppConfig.isSlotUsedUp(activity, 5, false));
        assertFalse(AppConfig.isSlotUsedUp(activity, 5, true));
        assertFalse(AppConfig.isSlotUsedUp(activity, 5, true));
        assertTrue(AppConfig.isSlotUsedUp(activity, 5, true));
        assertTrue(AppConfig.isSlotUsedUp(activity, 5, false));
        activity.getSharedPreferences("test", Context.MODE_PRIVATE).edit()
                .putString("FreePointDay5", "20000101").apply();
        assertFalse(AppConfig.isSlotUsedUp(activity, 5, false));
        assertTrue(AppConfig.isSlotUsedUp(activity, 12, false));
    }
}
