/*
 * Checks that Xa_w, Xa_m, Xa_s, Xa_py and Xa_c draw their scene, open and close the menu, and go
 * back to the expected screen. It also checks that the notice screen returns to its opener, that
 * the music item flips the setting, and that Xa sends a screen to SplashActivity when no game is
 * set or when its state is restored. Native graphics mode makes drawing real, so pixels of the
 * rendered scene can be read. setUp resets AppConfig without booting the app.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The plain screens, their menu and their back; the restart guard of Xa. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlainScreensTest
{
    @Before
    public void setUp()
    {
        DebugLog.init(RuntimeEnvironment.getApplication());
        AppConfig.initGame();
        AppConfig.gameId = 1;
        // Music starts on, so the first toggle below must turn it off.
        AppConfig.musicEnabled = true;
        // Cleared so that a return target left by another test does not change a back route.
        AppConfig.returnActivity = null;
    }

    @Test
    public void eachScreenDrawsItsSceneOpensItsMenuAndGoesBack() throws Exception
    {
        // Each pair is a screen and the screen its back key opens.
        Object[][] routes = {{Xa_w.class, Xa_b.class}, {Xa_m.class, Xa_w.class}, {Xa_s.class, Xa_w.class},
                {Xa_py.class, Xa_w.class}, {Xa_c.class, Xa_w.class}};
        for (Object[] route : routes)
        {
            Xa screen = SingleApp.open((Class<? extends Xa>) route[0]);
            Bitmap shot = Bitmap.createBitmap(screen.rootLayout.getWidth(), screen.rootLayout.getHeight(), Bitmap.Config.ARGB_8888);
            screen.rootLayout.draw(new Canvas(shot));
            // The centre pixel samples the background image; the pixel 4 px in from the
            // bottom-left corner samples the menu button.
            int background = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
            int menuButton = shot.getPixel(4, shot.getHeight() - 4);
            assertTrue(Color.green(background) > 80 && Color.blue(background) < 60);    // common.jpg
            assertTrue(Color.blue(menuButton) > 150);

            assertTrue(screen.showMenu(true));
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            // The menu is closed before the back key so that back acts on the screen.
            screen.showMenu(false);
            screen.onBackPressed();
            assertEquals(((Class<?>) route[1]).getName(), SingleApp.nextScreen(screen));
        }
    }

    @Test
    public void noticeScreenReturnsToTheScreenThatOpenedIt() throws Exception
    {
        Xa hub = SingleApp.open(Xa_m.class);
        hub.showMenu(true);
        // Menu item 2 opens the notice screen.
        SingleApp.choose(2);
        assertEquals(Xa_n.class.getName(), SingleApp.nextScreen(hub));

        Xa notice = SingleApp.open(Xa_n.class);
        SingleApp.tap(notice.sceneView, 1278, 718);     // the back button
        assertEquals(Xa_m.class.getName(), SingleApp.nextScreen(notice));
    }

    @Test
    public void musicItemTogglesMusicAndTheStoredSetting()
    {
        Xa screen = SingleApp.open(Xa_w.class);
        for (boolean expected : new boolean[] {false, true})
        {
            screen.showMenu(true);
            SingleApp.choose(0);
            assertEquals(expected, AppConfig.musicEnabled);
            // The default !expected makes a missing key fail the check.
            assertEquals(expected, screen.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE)
                    .getBoolean("Music", !expected));
        }
    }

    @Test
    public void screenOpenedBeforeInitOrRestoredGoesBackToTheStart() throws Exception
    {
        // With gameId 0 the screen sends the app to SplashActivity, finishes, and builds no scene.
        AppConfig.gameId = 0;
        Xa screen = SingleApp.open(Xa_s.class);
        assertEquals(SplashActivity.class.getName(), SingleApp.nextScreen(screen));
        assertTrue(screen.isFinishing());
        assertNull(screen.sceneView);

        AppConfig.gameId = 1;
        // Passing a saved-state Bundle to setup acts as a restore, which also goes to the splash
        // even with gameId 1.
        screen = Robolectric.buildActivity(Xa_c.class).setup(new Bundle()).get();
        assertEquals(SplashActivity.class.getName(), SingleApp.nextScreen(screen));
    }
}
