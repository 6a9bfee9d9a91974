// Stand-in for Google Mobile Ads' old InterstitialAd (com.google.android.gms.ads.InterstitialAd):
// a load answers on the main looper (loaded, or failed when no ad unit id is set). Showing a loaded
// ad displays no real ad: it reports itself opened and closed, never clicked.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private String mAdUnitId = "";
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            LoadAdError error = LoadAdError.forAdUnit(mAdUnitId);
            mLoaded = error == null;
            if (mAdListener != null) mAdListener.answerLoad(error);
        });
    }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener == null) return;
            mAdListener.onAdOpened();
            mAdListener.onAdClosed();
        });
    }
}
