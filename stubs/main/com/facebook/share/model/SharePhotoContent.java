// Stand-in for the Facebook SDK's SharePhotoContent (com.facebook.share.model): pictures to share
// under a hashtag; the stand-in share screen reads no content, so neither is kept.
package com.facebook.share.model;

import java.util.List;

public class SharePhotoContent {
    private SharePhotoContent() {
    }

    public static class Builder {
        public Builder setPhotos(List<SharePhoto> photos) {
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent();
        }
    }
}
