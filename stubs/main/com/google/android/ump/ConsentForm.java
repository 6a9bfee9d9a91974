// Stand-in for the UMP SDK's ConsentForm (com.google.android.ump): shows no real form; the user
// answers it at once, so consent is OBTAINED and the form reports itself dismissed.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation mInformation;

    ConsentForm(ConsentInformation information) {
        mInformation = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
            listener.onConsentFormDismissed(null);
        });
    }
}
