package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A.19: the plain screens, their menu and their back; the restart guard of Xa. */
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
        AppConfig.musicEnabled = true;
        AppConfig.returnActivity = null;
    }

    private static Xa open(Class<? extends Xa> screen)
    {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static String next(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks a cell of the open menu. */
    private static void chooseMenuItem(int index)
    {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup row = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        row.getChildAt(index).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void eachScreenDrawsItsSceneOpensItsMenuAndGoesBack()
    {
        Object[][] routes = {{Xa_w.class, Xa_b.class}, {Xa_m.class, Xa_w.class}, {Xa_s.class, Xa_w.class},
                {Xa_py.class, Xa_w.class}, {Xa_c.class, Xa_w.class}};
        for (Object[] route : routes)
        {
            Xa screen = open((Class<? extends Xa>) route[0]);
            Bitmap shot = Bitmap.createBitmap(screen.rootLayout.getWidth(), screen.rootLayout.getHeight(), Bitmap.Config.ARGB_8888);
            screen.rootLayout.draw(new Canvas(shot));
            int background = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
            int menuButton = shot.getPixel(4, shot.getHeight() - 4);
            assertTrue(Color.green(background) > 80 && Color.blue(background) < 60);    // common.jpg
            assertTrue(Color.blue(menuButton) > 150);

            assertTrue(screen.showMenu(true));
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            screen.showMenu(false);
            screen.onBackPressed();
            assertEquals(((Class<?>) route[1]).getName(), next(screen));
        }
    }

    @Test
    public void noticeScreenReturnsToTheScreenThatOpenedIt()
    {
        Xa hub = open(Xa_m.class);
        hub.showMenu(true);
        chooseMenuItem(2);
        assertEquals(Xa_n.class.getName(), next(hub));

        Xa notice = open(Xa_n.class);
        SceneLayer scene = notice.sceneView;
        float x = scene.getWidth() - 4, y = scene.getHeight() - 4;     // the back button
        scene.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        scene.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(Xa_m.class.getName(), next(notice));
    }

    @Test
    public void musicItemTogglesMusicAndTheStoredSetting()
    {
        Xa screen = open(Xa_w.class);
        for (boolean expected : new boolean[] {false, true})
        {
            screen.showMenu(true);
            chooseMenuItem(0);
            assertEquals(expected, AppConfig.musicEnabled);
            assertEquals(expected, screen.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE)
                    .getBoolean("Music", !expected));
        }
    }

    @Test
    public void screenOpenedBeforeInitOrRestoredGoesBackToTheStart()
    {
        AppConfig.gameId = 0;
        Xa screen = open(Xa_s.class);
        assertEquals("com.ralvenex.itw.itwfantanhd.SplashActivity", next(screen));
        assertTrue(screen.isFinishing());
        assertNull(screen.sceneView);

        AppConfig.gameId = 1;
        screen = Robolectric.buildActivity(Xa_c.class).setup(new Bundle()).get();
        assertEquals("com.ralvenex.itw.itwfantanhd.SplashActivity", next(screen));
    }
}
