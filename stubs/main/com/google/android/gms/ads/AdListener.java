// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener): banner and
// (old API) interstitial events, each empty until overridden; the old API's error-code and
// left-application events too.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    /** Answers a load: loaded, or failed with the error in the new and the old API's form. */
    void answerLoad(LoadAdError error) {
        if (error == null) {
            onAdLoaded();
        } else {
            onAdFailedToLoad(error);
            onAdFailedToLoad(error.getCode());
        }
    }
}
