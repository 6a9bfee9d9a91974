// Stand-in for the UMP SDK's UserMessagingPlatform (com.google.android.ump): hands out the app's
// consent information and loads its consent form (on the main looper; a form only where one is
// offered).
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation information = new ConsentInformation(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (information.isConsentFormAvailable()) onSuccess.onConsentFormLoadSuccess(new ConsentForm(information));
            else onFailure.onConsentFormLoadFailure(new FormError("No consent form is offered."));
        });
    }
}
