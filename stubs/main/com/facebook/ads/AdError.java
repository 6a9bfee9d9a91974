// Stand-in for Facebook Audience Network's AdError (com.facebook.ads.AdError): an ad failed. The
// stand-in's only failure is a load without a placement id, and its callers read nothing more.
package com.facebook.ads;

public class AdError {
    private AdError() {
    }

    /** The error of a load of this placement id: none when an id is given. */
    static AdError forPlacement(String placementId) {
        return placementId == null || placementId.isEmpty() ? new AdError() : null;
    }
}
