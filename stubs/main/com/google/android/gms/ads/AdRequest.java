// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads.AdRequest): a plain request
// with no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
