// Stand-in for IronSource's IronSourceBannerLayout (com.ironsource.mediationsdk): a blank banner
// view of its size that shows no real ad, and the listener of its events.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private final ISBannerSize mSize;
    LevelPlayBannerListener mListener;
    boolean mDestroyed;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        mSize = size;
    }

    public void setLevelPlayBannerListener(LevelPlayBannerListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(mSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(mSize.getHeight() * density), heightMeasureSpec));
    }
}
