package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.graphics.scene.ItemLayer;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.game.GameState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.MemberServer;
import standin.WebServer;

/** A.12 Xa_mfp (free points), A.13 Xa_mrc (info page) and A.14 Xa_mrl (region update) against the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberScreensTest
{
    private WebServer server;

    @Before
    public void setUp() throws Exception
    {
        DebugLog.init(RuntimeEnvironment.getApplication());
        AppConfig.initGame();
        CommonResources.strings.noNetwork = R.string.nonetwork;
        CommonResources.layouts.notify = R.layout.notify;
        CommonResources.ids.message = R.id.message;
        server = new WebServer(0);
        AppConfig.webServerUrl = server.url();
        AppConfig.screenWidth = 1920;
        AppConfig.screenHeight = 1080;
        AppConfig.userId = 42;
        AppConfig.currentRegion = 5;
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private static String next(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static WebView webView(Xa screen)
    {
        for (int i = 0; i < screen.rootLayout.getChildCount(); i++)
            if (screen.rootLayout.getChildAt(i) instanceof WebView)
                return (WebView) screen.rootLayout.getChildAt(i);
        return null;
    }

    @Test
    public void infoPageLoadsScaledAndItsLogoutLinkLeadsToTheOnlineRoot() throws Exception
    {
        Xa_mrc screen = Robolectric.buildActivity(Xa_mrc.class).setup().get();
        WebView web = webView(screen);
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(150, box.leftMargin);
        assertEquals(315, box.topMargin);
        assertEquals(1620, box.width);
        assertEquals(592, box.height);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "info?mode=0&w=1620&h=592"));

        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        shadowOf(web).getWebViewClient().onPageStarted(web, new URL(new URL(url), link.group(1)).toString(), null);
        assertEquals(Xa_w.class.getName(), next(screen));
    }

    @Test
    public void onlyHostLookupAndTimeoutErrorsShowTheOfflinePage()
    {
        Xa_mrc screen = Robolectric.buildActivity(Xa_mrc.class).setup().get();
        WebView web = webView(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://x/");
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://x/");
        assertEquals(screen.getString(R.string.nonetwork), shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void infoMenuOpensTheNoticeAndBackGoesToTheMemberHub()
    {
        Xa_mrc screen = Robolectric.buildActivity(Xa_mrc.class).setup().get();
        screen.sceneView.layout(0, 0, 1280, 720);
        tap(screen.sceneView, 4, 716);      // the menu button
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        screen.onMenuItemSelected(menuItem(R.id.menu_notice));
        assertEquals(Xa_n.class.getName(), next(screen));
        assertEquals(Xa_mrc.class, AppConfig.returnActivity);

        screen = Robolectric.buildActivity(Xa_mrc.class).setup().get();
        screen.onBackPressed();
        assertEquals(Xa_m.class.getName(), next(screen));
    }

    private static MenuItem menuItem(int id)
    {
        MenuItem item = new MenuItem();
        item.setId(id);
        return item;
    }

    private static void tap(View view, float x, float y)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper until the update's result dialog is up. */
    private static AlertDialog resultDialog() throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing())
                return (AlertDialog) dialog;
            Thread.sleep(20);
        }
        throw new AssertionError("no result dialog");
    }

    private static String message(AlertDialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void regionPagesLeaveOutTheCurrentRegionAndPickingOneMovesThere() throws Exception
    {
        Xa_mrl screen = Robolectric.buildActivity(Xa_mrl.class).setup().get();
        SceneLayer scene = screen.sceneView;
        scene.layout(0, 0, 1280, 720);
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        scene.draw(new Canvas(shot));
        int dots = 0;
        for (int x = 0, previous = 0; x < 1280; x++)
        {
            int c = shot.getPixel(x, 590), dot = Color.red(c) > 120 && Color.blue(c) > 100 || Color.blue(c) < 100 && Color.red(c) > 200 ? 1 : 0;
            dots += dot > previous ? 1 : 0;
            previous = dot;
        }
        assertEquals(8, dots);

        tap(scene, 640, 360);       // the centred page: region 1
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        AlertDialog dialog = resultDialog();
        assertEquals(screen.getString(R.string.success_update), message(dialog));
        assertEquals(1, AppConfig.currentRegion);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Xa_m.class.getName(), next(screen));
    }

    @Test
    public void failedUpdateShowsWhyAndLoggedOutGoesToTheOnlineRoot() throws Exception
    {
        Xa_mrl screen = Robolectric.buildActivity(Xa_mrl.class).setup().get();
        screen.handler.sendMessage(Message.obtain(null, 1001, 3, 0));
        AlertDialog dialog = resultDialog();
        assertEquals("Unknown region 3", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Xa_m.class.getName(), next(screen));

        AppConfig.webServerUrl = "http://127.0.0.1:1/";
        screen = Robolectric.buildActivity(Xa_mrl.class).setup().get();
        screen.handler.sendMessage(Message.obtain(null, 1001, 2, 0));
        assertEquals(screen.getString(R.string.error_update, 0), message(resultDialog()));

        AppConfig.webServerUrl = server.url();
        AppConfig.userId = 0;
        screen = Robolectric.buildActivity(Xa_mrl.class).setup().get();
        screen.handler.sendMessage(Message.obtain(null, 1001, 2, 0));
        for (int i = 0; i < 200 && !screen.isFinishing(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Xa_w.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static String lastToast()
    {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void watchedRewardIsReportedAndTheFetchedBalanceBecomesThePoints() throws Exception
    {
        GameState.stats.setPoint(30);
        Xa_mfp screen = Robolectric.buildActivity(Xa_mfp.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();        // the slots' ads load
        assertEquals(screen.getString(R.string.freepoint), lastToast());
        ItemLayer root = screen.sceneView.rootLayer;
        assertNull(root.findById(1001));
        for (int slot : new int[] {3, 4, 5, 6, 7})
            assertTrue(root.findById(1000 + slot).isEnabled());
        assertTrue(root.findById(1101).isEnabled());

        root.findById(1004).click();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.rewardnotice), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();        // the ad is watched to its end
        assertEquals(screen.getString(R.string.delaypoint), lastToast());
        assertTrue(!root.findById(1004).isEnabled());   // once a day
        for (int i = 0; i < 200 && MemberServer.reports.size() < 2; i++)
            Thread.sleep(20);
        assertTrue(MemberServer.reports.containsAll(java.util.Arrays.asList("42 4 0", "42 4 1")));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 200 && GameState.stats.getPoint() == 30; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(100, GameState.stats.getPoint());
        assertEquals(screen.getString(R.string.pointincome), lastToast());
    }

    @Test
    public void withNoSlotLeftTheFreePointScreenGoesBack()
    {
        AppConfig.slot3Enabled = AppConfig.slot4Enabled = AppConfig.slot5Enabled = AppConfig.slot6Enabled = AppConfig.slot7Enabled = false;
        Xa_mfp screen = Robolectric.buildActivity(Xa_mfp.class).setup().get();
        assertEquals(screen.getString(R.string.no_rewardvideo), lastToast());
        assertEquals(Xa_s.class.getName(), next(screen));
    }
}
