// Stand-in for Google Mobile Ads' AdapterStatus (com.google.android.gms.ads.initialization): the
// state of one adapter.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    private final String mState;

    public AdapterStatus(String state) {
        mState = state;
    }

    @Override
    public String toString() {
        return mState;
    }
}
