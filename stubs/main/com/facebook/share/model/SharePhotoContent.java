// Stand-in for the Facebook SDK's SharePhotoContent (com.facebook.share.model): pictures to share
// under a hashtag.
package com.facebook.share.model;

import java.util.List;

public class SharePhotoContent {
    private final List<SharePhoto> mPhotos;
    private final ShareHashtag mShareHashtag;

    private SharePhotoContent(List<SharePhoto> photos, ShareHashtag shareHashtag) {
        mPhotos = photos;
        mShareHashtag = shareHashtag;
    }

    public static class Builder {
        private List<SharePhoto> mPhotos;
        private ShareHashtag mShareHashtag;

        public Builder setPhotos(List<SharePhoto> photos) {
            mPhotos = photos;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            mShareHashtag = shareHashtag;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(mPhotos, mShareHashtag);
        }
    }
}
