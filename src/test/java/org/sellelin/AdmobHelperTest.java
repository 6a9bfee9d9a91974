/*
 * Drives AdmobHelper through consent, banner, interstitial and reward flows, advancing the main
 * looper clock so that callbacks fire and then checking their arguments in NativeLog. The consent
 * answer follows the app's debuggable flag, which the test switches on between two calls. The
 * banner is polled for because its bound callback can take several looper passes to arrive. Each
 * full-screen ad can be shown once: after it is shown, its ready flag turns false.
 */
package org.sellelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.axmol.cpp.AppActivity;
import org.axmol.lib.natives.NativeLog;
import org.axmol.lib.natives.ShadowAdmobHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdmobHelper.class)
public class AdmobHelperTest {
    /**
     * Advances the looper clock by the given number of seconds and runs every task that falls due,
     * so 0 runs only tasks already pending.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void consentBannerInterstitialAndReward() throws Exception {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AdmobHelper.admobConsent();
        idleFor(0);
        assertArrayEquals(new Object[] {false}, NativeLog.last("nativeAdmobConsent"));
        // Marking the installed package debuggable turns the next consent answer from false to
        // true.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AdmobHelper.admobConsent();
        idleFor(0);
        assertArrayEquals(new Object[] {true}, NativeLog.last("nativeAdmobConsent"));

        AdmobHelper.init("interstitial-unit", "reward-unit");
        AdmobHelper.createBanner("banner-unit", 1, 4 | 32, 0, 0, 0, 0);
        // The loop polls at most 2000 times, with a 10 ms sleep and one second of looper time on
        // each pass, until the bound callback is logged.
        for (int i = 0; i < 2000 && NativeLog.last("nativeBannerBoundCallback") == null; i++) {
            Thread.sleep(10);
            idleFor(1);
        }
        assertArrayEquals(new Object[] {3, 0}, NativeLog.last("nativeBannerCallback"));
        Object[] bounds = NativeLog.last("nativeBannerBoundCallback");
        float density = activity.getResources().getDisplayMetrics().density;
        // The banner bounds are 320x50 dp scaled by density and rounded to whole pixels.
        assertEquals(Math.round(320 * density), bounds[2]);
        assertEquals(Math.round(50 * density), bounds[3]);
        assertTrue(AdmobHelper.isBannerShowed());
        AdmobHelper.closeBanner();
        idleFor(0);
        assertArrayEquals(new Object[] {5, 0}, NativeLog.last("nativeBannerCallback"));
        assertFalse(AdmobHelper.isBannerShowed());

        // Thirty seconds of looper time let both full-screen ads load.
        idleFor(30);
        assertTrue(AdmobHelper.isInterstitialReady());
        AdmobHelper.showInterstitial();
        idleFor(0);
        assertArrayEquals(new Object[] {6, 0}, NativeLog.last("nativeInterstitialCallback"));
        assertFalse(AdmobHelper.isInterstitialReady());

        assertTrue(AdmobHelper.isRewardVideoReady());
        AdmobHelper.showRewardVideo();
        idleFor(0);
        // The reward success callback also names the class of the ad that was shown.
        assertArrayEquals(new Object[] {"", 1, "com.google.android.gms.ads.rewarded.RewardedAd"},
                NativeLog.last("nativeRewardSuccessCallback"));
        assertArrayEquals(new Object[] {5, 0}, NativeLog.last("nativeRewardCallback"));
        assertFalse(AdmobHelper.isRewardVideoReady());
    }
}
