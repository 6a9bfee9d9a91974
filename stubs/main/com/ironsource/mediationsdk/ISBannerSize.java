// Stand-in for IronSource's ISBannerSize (com.ironsource.mediationsdk.ISBannerSize): a banner
// description and its size in dp.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize("BANNER", 320, 50);
    public static final ISBannerSize LARGE = new ISBannerSize("LARGE", 320, 90);
    public static final ISBannerSize RECTANGLE = new ISBannerSize("RECTANGLE", 300, 250);

    private final String mDescription;
    private final int mWidth;
    private final int mHeight;

    public ISBannerSize(String description, int width, int height) {
        mDescription = description;
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
