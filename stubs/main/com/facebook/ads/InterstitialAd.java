// Stand-in for Facebook Audience Network's InterstitialAd (com.facebook.ads.InterstitialAd): a load
// answers on the main looper (loaded, or an error when no placement id is set). Showing a loaded ad
// displays no real ad: it reports itself displayed, seen and dismissed, never clicked.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final String mPlacementId;
    private InterstitialAdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd() {
        AdError error = AdError.forPlacement(mPlacementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            mLoaded = error == null;
            if (mAdListener == null) return;
            if (mLoaded) mAdListener.onAdLoaded(this);
            else mAdListener.onError(this, error);
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    public boolean show() {
        if (!mLoaded) return false;
        mLoaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener == null) return;
            mAdListener.onInterstitialDisplayed(this);
            mAdListener.onLoggingImpression(this);
            mAdListener.onInterstitialDismissed(this);
        });
        return true;
    }

    @Override
    public void destroy() {
        mAdListener = null;
        mLoaded = false;
    }
}
