// Stand-in for Google Mobile Ads' AdError (com.google.android.gms.ads.AdError): an error code; the
// stand-in's errors have no cause.
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;

    AdError(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public AdError getCause() {
        return null;
    }
}
