package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.game.GameState;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;
import standin.WebServer;

/** A.17: the server list from the web stand-in, the login to the game stand-in, its errors. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest
{
    private WebServer web;
    private GameServer game;

    @Before
    public void setUp() throws Exception
    {
        DebugLog.init(RuntimeEnvironment.getApplication());
        AppConfig.initGame();
        AppConfig.gameId = 1;
        CommonResources.strings.tipsServer = R.string.tips_server;
        CommonResources.layouts.notify = R.layout.notify;
        CommonResources.ids.message = R.id.message;
        AppConfig.serverList.clear();
        web = new WebServer(0);
        AppConfig.webServerUrl = web.url();
        game = new GameServer(0);
    }

    @After
    public void tearDown() throws Exception
    {
        GameState.connection.close();
        game.stop();
        web.stop();
    }

    /** Runs the main thread's work, the delayed too, until done. */
    static void until(BooleanSupplier done) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(done.getAsBoolean());
    }

    static String next(Activity activity) throws InterruptedException
    {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens the server screen once its list has come, and taps the server in the middle. */
    private Xa_svr pickServer() throws InterruptedException
    {
        Xa_svr screen = Robolectric.buildActivity(Xa_svr.class).setup().get();
        until(() -> AppConfig.serverList.size() == 1);
        tapCentre(screen);
        return screen;
    }

    /** A tap in the middle of the screen's scene. */
    static void tapCentre(Xa screen)
    {
        shadowOf(Looper.getMainLooper()).idle();
        float x = screen.sceneView.getWidth() / 2f, y = screen.sceneView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.sceneView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.sceneView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() throws InterruptedException
    {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theListedServerLogsInAndOpensTheLobby() throws Exception
    {
        Xa_svr screen = pickServer();
        assertEquals(game.port(), AppConfig.serverList.get(0).port);
        assertEquals(Xa_lb.class.getName(), next(screen));
        assertEquals(GameState.loginKey, game.received(1000, 1)[0]);
    }

    @Test
    public void aKeyTheServerDidNotIssueIsRefusedWithItsMessage() throws Exception
    {
        Xa_svr screen = Robolectric.buildActivity(Xa_svr.class).setup().get();
        until(() -> AppConfig.serverList.size() == 1);
        GameState.loginKey = "stale";
        screen.handler.obtainMessage(1001, AppConfig.serverList.get(0).id, 0).sendToTarget();
        assertEquals(screen.getString(R.string.error_login_wrongloginkey), dialogMessage());
        assertEquals(Xa_w.class.getName(), next(screen));
    }

    @Test
    public void anEmptyListFallsBackToTheDefaultHostAndItsDeadPortGives11001() throws Exception
    {
        game.stop();
        Xa_svr screen = pickServer();
        assertEquals(AppConfig.defaultHost, AppConfig.serverList.get(0).host);
        assertEquals(2104, AppConfig.serverList.get(0).port);
        assertEquals(screen.getString(R.string.error_login_connectfailed), dialogMessage());
        assertEquals(11001, AppConfig.loginErrorCode);

        screen.onBackPressed();
        assertEquals(Xa_s.class.getName(), next(screen));
    }
}
