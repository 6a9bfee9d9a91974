/*
 * Drives IronSourceHelper through banner, interstitial and rewarded-video flows, advancing the
 * main looper clock so that delayed loads fire and then reading the callbacks in NativeLog. The
 * xhdpi qualifier fixes the screen density, on which the pixel sizes of the banner depend.
 */
package org.lanmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.axmol.cpp.AppActivity;
import org.axmol.lib.natives.NativeLog;
import org.axmol.lib.natives.ShadowIronSourceHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIronSourceHelper.class, qualifiers = "xhdpi")
public class IronSourceHelperTest {
    /**
     * Advances the looper clock by the given number of seconds and runs every task that falls due;
     * 0 runs only tasks already pending.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bannerInterstitialAndReward() {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        IronSourceHelper.init("");
        IronSourceHelper.createBanner(1, 4 | 32, 0, 0);
        // With an empty app key, createBanner reports -2 with 1.
        assertArrayEquals(new Object[] {-2, 1}, NativeLog.last("nativeBannerCallback"));

        IronSourceHelper.init("app-key");
        IronSourceHelper.createBanner(1, 4 | 32, 0, 0);
        IronSourceHelper.createBanner(1, 4 | 32, 0, 0);
        // Before the looper runs, the latest banner callback is -2 with 3; one second later it is
        // 3 with 0.
        assertArrayEquals(new Object[] {-2, 3}, NativeLog.last("nativeBannerCallback"));
        idleFor(1);
        assertArrayEquals(new Object[] {3, 0}, NativeLog.last("nativeBannerCallback"));
        float density = activity.getResources().getDisplayMetrics().density;
        // The bound height is 50 dp rounded to pixels, which is 100 at xhdpi density 2.
        assertEquals(Math.round(50 * density), NativeLog.last("nativeBannerBoundCallback")[3]);
        // a smart banner spans the screen
        int[] screen = new int[2];
        ((AppActivity) activity).getSurfaceViewResolution(screen);
        // Banner type 7 spans the width of the surface, at the same 100-pixel height.
        assertEquals(screen[0] + ",100", IronSourceHelper.getBannerSize(7));
        assertTrue(IronSourceHelper.isBannerShowed());
        IronSourceHelper.closeBanner();
        idleFor(0);
        assertArrayEquals(new Object[] {5, 0}, NativeLog.last("nativeBannerCallback"));

        // Thirty seconds of looper time let the interstitial and the reward video load.
        idleFor(30);
        assertTrue(IronSourceHelper.isInterstitialReady());
        IronSourceHelper.showInterstitial();
        idleFor(0);
        assertArrayEquals(new Object[] {6, 0}, NativeLog.last("nativeInterstitialCallback"));

        assertTrue(IronSourceHelper.isRewardVideoReady());
        IronSourceHelper.showRewardVideo();
        idleFor(0);
        assertArrayEquals(new Object[] {"", 1}, NativeLog.last("nativeRewardSuccessCallback"));
        assertArrayEquals(new Object[] {5, 0}, NativeLog.last("nativeRewardCallback"));
        IronSourceHelper.showRewardVideo();
        idleFor(0);
        // A second show with no reload in between reports -2 with 8.
        assertArrayEquals(new Object[] {-2, 8}, NativeLog.last("nativeRewardCallback"));
    }
}
