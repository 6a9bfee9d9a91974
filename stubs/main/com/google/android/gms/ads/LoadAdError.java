// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads.LoadAdError): an AdError
// of a failed load. The stand-in's only failure is an invalid request (code 1), a load without an ad
// unit id, which no ad server saw, so there is no response info.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    private LoadAdError() {
        super(1);
    }

    public ResponseInfo getResponseInfo() {
        return null;
    }

    /** The error of a load of this ad unit id: none when an id is given. */
    public static LoadAdError forAdUnit(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty() ? new LoadAdError() : null;
    }
}
