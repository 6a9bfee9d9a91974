/*
 * Receives the Facebook SDK's app-call result broadcasts and only logs them. Success and failure
 * are each written to DebugLog as a photo-upload message with the call id, and the action and
 * extras are ignored.
 */
package com.ralvenex.itw.commonlib.facebook;

import android.os.Bundle;

import com.ralvenex.itw.commonlib.util.DebugLog;
import com.facebook.FacebookBroadcastReceiver;

import java.util.Locale;

public class KFacebookBroadcastReceiver extends FacebookBroadcastReceiver
{
    @Override
    protected void onSuccessfulAppCall(String appCallId, String action, Bundle extras)
    {
        DebugLog.log(String.format(Locale.US, "Photo upload succeeded by call %s.", appCallId));
    }

    @Override
    protected void onFailedAppCall(String appCallId, String action, Bundle extras)
    {
        DebugLog.log(String.format(Locale.US, "Photo upload failed by call %s.", appCallId));
    }
}
