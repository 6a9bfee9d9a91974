/*
 * Boots the app under Robolectric and checks three start-up paths. The first is the splash
 * drawing, the assets it loads and the lobby it opens. The second moves an older preferences file
 * into the current profile exactly once. The third is the background process watch and the
 * Facebook call-result broadcast. The tests share static state through AppConfig and the SingleApp
 * helper, so each one sets the flags it reads before it acts.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.ralvenex.itw.commonlib.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

/** The boot, the running-app watch and the Facebook call results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest
{
    @Test
    public void bootShowsTheSplashLoadsTheAppStartsTheWatchAndOpensTheLobby() throws Exception
    {
        SingleApp.serve();
        final Xa splash = SingleApp.open(SplashActivity.class);
        // The root layout is drawn into an off-screen bitmap so its pixels can be sampled; the
        // NATIVE graphics mode set on the class is what gives these pixels real colours.
        Bitmap shot = Bitmap.createBitmap(splash.rootLayout.getWidth(), splash.rootLayout.getHeight(), Bitmap.Config.ARGB_8888);
        splash.rootLayout.draw(new Canvas(shot));
        // Both samples sit two pixels in from opposite corners, so one falls on the background
        // near the bottom right and the other on the frame at the top left.
        int background = shot.getPixel(shot.getWidth() - 2, shot.getHeight() - 2), frame = shot.getPixel(2, 2);
        assertTrue(Color.green(background) > 40 && Color.red(background) < 40);     // splash.jpg
        assertTrue(Color.red(frame) > 200 && Color.blue(frame) < 120);              // the first frame

        // Besides opening the lobby, the splash must have started the running-app service and
        // filled the shared icon, level and sound tables; levelBitmaps[20] needs at least 21
        // entries to be read.
        assertEquals(Xa_sgl.class.getName(), SingleApp.nextScreen(splash));
        assertEquals(RunningAppDetectService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotNull(AppConfig.iconBitmaps[2]);
        assertNotNull(AppConfig.levelBitmaps[20]);
        assertEquals(4, AppConfig.waveSounds.size());
    }

    @Test
    public void anOldProfileIsMovedOnceAndItsAccountLoggedIn() throws Exception
    {
        // The older profile is a separate preferences file holding longs, while the current
        // profile keeps every record as a string.
        SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences("Avector.ITWFanTanHD", 0);
        old.edit().putLong("Record_TotalWinPoint", 120).putLong("LoginCount", 3).putLong("SinglePoint", 5000)
                .putString("SingleNickname", "Old").putString("Login_Account", "old").putString("Login_Password", "pw").apply();
        // Cleared first, so the assertion below proves that the moved login details are what set
        // it.
        AppConfig.hasAccount = false;
        SingleApp.boot();
        SharedPreferences prefs = SingleApp.prefs();
        assertEquals("120", prefs.getString("Record_TotalWinPoint", ""));
        // CWinRounds had no old value, so the moved profile gets "0" for it, and no Role entry is
        // created.
        assertEquals("0", prefs.getString("Record_CWinRounds", ""));
        assertEquals("5000", prefs.getString("Record_Point", ""));
        assertEquals("Old", prefs.getString("Record_Nickname", ""));
        assertEquals("4", prefs.getString("Record_LoginCount", ""));     // this start counts too
        assertFalse(prefs.contains("Record_Role1"));
        assertTrue(AppConfig.hasAccount);
        assertEquals("old", prefs.getString("Login_Account", ""));
        // The old file is emptied once its values are moved.
        assertTrue(old.getAll().isEmpty());

        // A value written back into the old file later must not be moved again: the second boot
        // keeps 5000 and leaves the old entry where it is.
        old.edit().putLong("SinglePoint", 1).apply();
        SingleApp.boot();
        assertEquals("5000", prefs.getString("Record_Point", ""));
        assertEquals(1, old.getLong("SinglePoint", 0));
    }

    @Test
    public void theWatchFlagsTheStoreInFrontAndFacebookCallResultsAreLogged()
    {
        // The watch sees one foreground process, and it carries the store's package name.
        ActivityManager.RunningAppProcessInfo store = new ActivityManager.RunningAppProcessInfo("com.android.vending", 1, null);
        store.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(store));
        AppConfig.vendingFound = false;
        Robolectric.buildService(RunningAppDetectService.class).create().startCommand(0, 1);
        // Idling two seconds of main-looper time lets the service's delayed work run before the
        // flag is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppConfig.vendingFound);

        // The broadcast carries only a call id, and the logged success line echoes it, so id 7
        // gives "call 7".
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.facebook.platform.AppCallResultBroadcast").putExtra("app_call_id", "7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "Photo upload succeeded by call 7.".equals(log.msg)));
    }
}
