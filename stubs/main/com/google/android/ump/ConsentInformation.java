// Stand-in for the UMP SDK's ConsentInformation (com.google.android.ump): there is no consent
// server. A user is in the EEA only when the debug settings say so; there consent is REQUIRED
// until the consent form has been answered (OBTAINED, kept in the app's preferences), elsewhere
// it is NOT_REQUIRED and no form is offered. Answers come on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences mPrefs;

    ConsentInformation(Context context) {
        mPrefs = context.getSharedPreferences("ump", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        boolean eea = params.mDebugSettings != null
                && params.mDebugSettings.mDebugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        int status = !eea ? ConsentStatus.NOT_REQUIRED
                : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        setConsentStatus(status);
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        int status = getConsentStatus();
        return status == ConsentStatus.REQUIRED || status == ConsentStatus.OBTAINED;
    }

    public int getConsentStatus() {
        return mPrefs.getInt("status", ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        mPrefs.edit().putInt("status", status).apply();
    }
}
