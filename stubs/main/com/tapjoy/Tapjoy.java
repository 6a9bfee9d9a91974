// Stand-in for the Tapjoy offer-wall SDK (com.tapjoy.Tapjoy): there is no offer wall to reach, so a
// connect only checks that an SDK key was given and answers on the main looper. It logs nothing, so
// debug output has nothing to turn on.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    public static void setDebugEnabled(boolean enabled) {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
            final TJConnectListener listener) {
        final boolean connected = sdkKey != null && !sdkKey.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (connected) listener.onConnectSuccess();
            else listener.onConnectFailure();
        });
    }
}
