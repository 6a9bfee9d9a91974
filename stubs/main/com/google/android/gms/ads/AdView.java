// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads.AdView): a blank banner view of
// its ad size that shows no real ad. A load answers on the main looper: loaded, or failed when no
// ad unit id is set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String mAdUnitId = "";
    private AdSize mAdSize;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener == null) return;
            if (mAdUnitId == null || mAdUnitId.isEmpty()) mAdListener.onAdFailedToLoad(LoadAdError.invalidRequest());
            else mAdListener.onAdLoaded();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = mAdSize == null ? 0 : mAdSize.getWidthInPixels(getContext());
        int height = mAdSize == null ? 0 : mAdSize.getHeightInPixels(getContext());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
