// Stand-in for IronSource's IntegrationHelper (com.ironsource.mediationsdk.integration): the
// stand-in has no adapters to check, and says so in the log.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "Stand-in SDK: no mediation adapters to validate");
    }
}
