// Stand-in for the Facebook SDK's FacebookBroadcastReceiver (com.facebook): receives the Facebook
// app's call-result broadcast and hands its call id, action and extras to onFailedAppCall when it
// carries an "error" extra, else to onSuccessfulAppCall.
package com.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String appCallId = intent.getStringExtra("app_call_id");
        String action = intent.getStringExtra("action");
        Bundle extras = intent.getExtras();
        if (intent.hasExtra("error")) onFailedAppCall(appCallId, action, extras);
        else onSuccessfulAppCall(appCallId, action, extras);
    }

    protected void onSuccessfulAppCall(String appCallId, String action, Bundle extras) {
    }

    protected void onFailedAppCall(String appCallId, String action, Bundle extras) {
    }
}
