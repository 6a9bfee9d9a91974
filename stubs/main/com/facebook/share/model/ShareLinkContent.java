// Stand-in for the Facebook SDK's ShareLinkContent (com.facebook.share.model): a link to share; the
// stand-in share screen reads no content, so the link is not kept.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private ShareLinkContent() {
    }

    public static class Builder {
        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
