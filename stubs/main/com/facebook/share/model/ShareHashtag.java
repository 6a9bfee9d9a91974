// Stand-in for the Facebook SDK's ShareHashtag (com.facebook.share.model): the stand-in share screen
// reads no content, so the hashtag is not kept.
package com.facebook.share.model;

public class ShareHashtag {
    private ShareHashtag() {
    }

    public static class Builder {
        public Builder setHashtag(String hashtag) {
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag();
        }
    }
}
