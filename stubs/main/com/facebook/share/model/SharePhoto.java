// Stand-in for the Facebook SDK's SharePhoto (com.facebook.share.model): one picture to share; the
// stand-in share screen reads no content, so the picture is not kept.
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
    private SharePhoto() {
    }

    public static class Builder {
        public Builder setBitmap(Bitmap bitmap) {
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto();
        }
    }
}
