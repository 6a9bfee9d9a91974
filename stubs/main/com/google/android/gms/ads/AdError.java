// Stand-in for Google Mobile Ads' AdError (com.google.android.gms.ads.AdError): a code, a message and
// an optional cause.
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;
    private final String mMessage;
    private final AdError mCause;

    public AdError(int code, String message, AdError cause) {
        mCode = code;
        mMessage = message;
        mCause = cause;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public AdError getCause() {
        return mCause;
    }
}
