/*
 * Static helpers for the library. init must run before loadBitmap or any reader of context or
 * resources, because it stores the application context and its resources and sets debug from the
 * app's debuggable flag. Both log methods write to Android's log under one tag, and sendMessage
 * and onActivityResumed report through them.
 */
package com.ralvenex.itw.commonlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class DebugLog {
    private static final String TAG = "FanTan";

    public static boolean debug = false;
    public static Resources resources;
    /**
     * The application context, kept by init for the library's loaders and dialogs.
     */
    public static Context context;

    public static void init(Context ctx) {
        // Keeping the application context rather than ctx means a passed Activity is not held
        // alive by this static field.
        context = ctx.getApplicationContext();
        resources = context.getResources();
        // debug is true only when the manifest marks the app debuggable, so onActivityResumed logs
        // only in such builds.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Posts a message; a dead or missing receiver is only logged.
     */
    public static void sendMessage(Messenger m, int what, int arg1, int arg2) {
        try {
            m.send(Message.obtain(null, what, arg1, arg2));
        }
        catch (Exception e) {
            log(e);
        }
    }

    public static SoundPool createSoundPool(int maxStreams) {
        // USAGE_GAME lets the system route these sounds as game audio.
        return new SoundPool.Builder().setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
    }

    public static Bitmap loadBitmap(int resId, BitmapFactory.Options opts) {
        return BitmapFactory.decodeResource(resources, resId, opts);
    }

    public static void onActivityResumed(Activity activity) {
        if (debug) {
            log("resumed " + activity.getClass().getSimpleName());
        }
    }
}
