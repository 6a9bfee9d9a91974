// Stand-in for the Facebook SDK's AccessToken (com.facebook.AccessToken): the signed-in user's grant
// to this app, until it expires. The current one is kept for the process.
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken sCurrent;

    private final String mApplicationId;
    private final String mUserId;
    private final Date mExpires;

    public AccessToken(String applicationId, String userId, Date expires) {
        mApplicationId = applicationId;
        mUserId = userId;
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }
}
