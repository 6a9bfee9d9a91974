package com.ralvenex.itw.itwfantanhd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralvenex.itw.commonlib.AppConfig;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import standin.WebServer;

/**
 * Boots the app from its start screen against the stand-in web server, as the start does, and
 * runs the main looper while the app's background tasks work.
 */
final class SingleApp
{
    private static WebServer web;

    /** Starts the stand-in web server once and points the address setting at it. */
    static void serve() throws Exception
    {
        if (web == null)
            web = new WebServer(0);
        AppConfig.webServerUrl = web.url();
    }

    /** Runs the main looper until done says so (20 s at most). */
    static void runUntil(Callable<Boolean> done) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The screen that activity started last, null for none. */
    static Intent next(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Launches the splash screen and runs its tasks until it opens the next screen. */
    static Intent boot() throws Exception
    {
        serve();
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = next(splash)) != null);
        return next[0];
    }

    /** Boots and opens the screen the splash leads to. */
    static Activity start() throws Exception
    {
        Intent next = boot();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }
}
