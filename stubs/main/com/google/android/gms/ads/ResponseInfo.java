// Stand-in for Google Mobile Ads' ResponseInfo (com.google.android.gms.ads.ResponseInfo): names the
// adapter that served the ad; here the stand-in class itself.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String mAdapterClassName;

    public ResponseInfo(String adapterClassName) {
        mAdapterClassName = adapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mAdapterClassName;
    }
}
