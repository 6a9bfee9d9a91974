// Stand-in for Facebook Audience Network's AdView (com.facebook.ads.AdView): a blank banner view of
// its ad size that shows no real ad and is never clicked. A load answers on the main looper:
// loaded, or an error when no placement id is set.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String mPlacementId;
    private final AdSize mAdSize;
    private AdListener mAdListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        mPlacementId = placementId;
        mAdSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd() {
        AdError error = AdError.forPlacement(mPlacementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener == null) return;
            if (error != null) mAdListener.onError(this, error);
            else mAdListener.onAdLoaded(this);
        });
    }

    @Override
    public void destroy() {
        mAdListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = mAdSize.getWidth() < 0 ? getResources().getDisplayMetrics().widthPixels
                : Math.round(mAdSize.getWidth() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(Math.round(mAdSize.getHeight() * density), heightMeasureSpec));
    }
}
