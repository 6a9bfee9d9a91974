// Stand-in for Facebook Audience Network's AdError (com.facebook.ads.AdError): why an ad failed.
package com.facebook.ads;

public class AdError {
    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    /** The error of an ad asked for without a placement id. */
    static AdError noPlacement() {
        return new AdError(1002, "No placement id");
    }
}
