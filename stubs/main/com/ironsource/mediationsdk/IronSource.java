// Stand-in for IronSource's IronSource (com.ironsource.mediationsdk.IronSource): no ad network and
// no real ads. Init completes at once; every load is filled with a blank ad; a shown interstitial
// opens and closes; a shown rewarded video is watched to its end and earns its placement's reward
// (one unit, no name is set up for a stand-in placement). Consent and meta-data go to mediation
// adapters, of which there are none. Events come on the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

public final class IronSource {
    public enum AD_UNIT {
        INTERSTITIAL,
        REWARDED_VIDEO,
        BANNER
    }

    private static LevelPlayInterstitialListener sInterstitialListener;
    private static LevelPlayRewardedVideoManualListener sRewardedVideoListener;
    private static boolean sInterstitialReady;
    private static boolean sRewardedVideoReady;

    private IronSource() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * These empty methods, down to onPause, ignore their arguments, unlike the real SDK, which
     * acts on adapter debug, meta-data, network tracking, consent and lifecycle calls.
     */
    public static void setAdaptersDebug(boolean enabled) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void setConsent(boolean consent) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        sRewardedVideoListener = listener;
    }

    public static void removeRewardedVideoListener() {
        sRewardedVideoListener = null;
    }

    /**
     * The app key is never checked in this stub.
     */
    public static void init(Activity activity, String appKey, InitializationListener listener, AD_UNIT... adUnits) {
        post(listener::onInitializationComplete);
    }

    public static void loadInterstitial() {
        post(() -> {
            sInterstitialReady = true;
            if (sInterstitialListener != null) sInterstitialListener.onAdReady(new AdInfo());
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    /**
     * Plays even when no interstitial is ready, where the real SDK reports onAdShowFailed instead.
     */
    public static void showInterstitial() {
        sInterstitialReady = false;
        post(() -> {
            if (sInterstitialListener == null) return;
            AdInfo adInfo = new AdInfo();
            sInterstitialListener.onAdOpened(adInfo);
            sInterstitialListener.onAdShowSucceeded(adInfo);
            sInterstitialListener.onAdClosed(adInfo);
        });
    }

    public static void loadRewardedVideo() {
        post(() -> {
            sRewardedVideoReady = true;
            if (sRewardedVideoListener != null) sRewardedVideoListener.onAdReady(new AdInfo());
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return sRewardedVideoReady;
    }

    /**
     * Also plays when no video is ready, and rewards an empty name with amount 1 rather than the
     * placement's configured reward.
     */
    public static void showRewardedVideo() {
        sRewardedVideoReady = false;
        post(() -> {
            if (sRewardedVideoListener == null) return;
            AdInfo adInfo = new AdInfo();
            sRewardedVideoListener.onAdOpened(adInfo);
            sRewardedVideoListener.onAdRewarded(new Placement("", 1), adInfo);
            sRewardedVideoListener.onAdClosed(adInfo);
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        post(() -> {
            if (!banner.mDestroyed && banner.mListener != null) banner.mListener.onAdLoaded(new AdInfo());
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.mDestroyed = true;
    }
}
