// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads.AdSize): banner sizes in dp,
// the standard ones, the full-width smart banner (32, 50 or 90 dp high by screen height) and the
// anchored adaptive one (15 % of the screen height, kept within 50..90 dp).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Dp sizes with negative markers for full width and auto height, which the pixel getters resolve
 * from the display metrics before scaling by density.
 */
public class AdSize {
    private static final int FULL_WIDTH = -1;
    private static final int AUTO_HEIGHT = -2;

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600);
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int mWidth;
    private final int mHeight;

    /**
     * Private here, though Google Mobile Ads makes this constructor public.
     */
    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = Math.round(metrics.heightPixels / metrics.density * 0.15f);
        return new AdSize(width, Math.max(50, Math.min(90, height)));
    }

    public int getWidthInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return mWidth == FULL_WIDTH ? metrics.widthPixels : Math.round(mWidth * metrics.density);
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = mHeight;
        if (height == AUTO_HEIGHT) {
            float screenHeight = metrics.heightPixels / metrics.density;
            height = screenHeight <= 400 ? 32 : screenHeight <= 720 ? 50 : 90;
        }
        return Math.round(height * metrics.density);
    }
}
