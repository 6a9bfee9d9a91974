// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads.LoadAdError): an AdError
// of a failed load, with the response info when an ad server answered (none here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    private final ResponseInfo mResponseInfo;

    public LoadAdError(int code, String message, AdError cause, ResponseInfo responseInfo) {
        super(code, message, cause);
        mResponseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    /** The load error of an ad unit id that is missing: nothing can be asked for. */
    public static LoadAdError invalidRequest() {
        return new LoadAdError(1, "Invalid request: the ad unit ID is empty.", null, null);
    }
}
