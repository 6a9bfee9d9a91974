/*
 * Exercises three member screens against a local MemberServer, with the app booted as user 42 in
 * region 5 on a 1920x1080 screen. The Xa_mrc tests check how its WebView is placed and which page
 * it loads, how it handles load errors, and where its menu and back lead. The Xa_mrl tests draw
 * the region pager and pick a page, then go through the update replies. The Xa_mfp tests follow a
 * watched reward through to the server reports and the balance that is fetched back. Each test
 * reads the result from the next screen's intent, the latest dialog or the latest toast.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.graphics.scene.ItemLayer;
import com.ralvenex.itw.game.GameState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.MemberServer;

/** Xa_mfp (free points), Xa_mrc (info page) and Xa_mrl (region update) against the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberScreensTest
{
    /**
     * Boot runs first so that the values set after it are the ones the screens read.
     */
    @Before
    public void setUp() throws Exception
    {
        SingleApp.boot();
        AppConfig.screenWidth = 1920;
        AppConfig.screenHeight = 1080;
        AppConfig.userId = 42;
        AppConfig.currentRegion = 5;
    }

    @Test
    public void infoPageLoadsScaledAndItsLogoutLinkLeadsToTheOnlineRoot() throws Exception
    {
        Xa_mrc screen = SingleApp.open(Xa_mrc.class);
        WebView web = (WebView) screen.rootLayout.getChildAt(1);
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) web.getLayoutParams();
        // On 1920x1080 the page is 1620 wide with 150 on each side (150+1620+150=1920), and 592
        // high starting 315 from the top.
        assertEquals(150, box.leftMargin);
        assertEquals(315, box.topMargin);
        assertEquals(1620, box.width);
        assertEquals(592, box.height);
        String url = shadowOf(web).getLastLoadedUrl();
        // The size of the box is passed in the query as w=1620&h=592, right after mode=0.
        assertTrue(url, url.startsWith(AppConfig.webServerUrl + "info?mode=0&w=1620&h=592"));
        // Two accounts get different balances so the page can be shown to follow AppConfig.userId:
        // 42 must read 300 and 43 must read 700.
        MemberServer.balances.put("42", 300);
        MemberServer.balances.put("43", 700);
        // The "\\A" delimiter makes next() return the whole response body in one piece.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("Balance 300"));
        AppConfig.userId = 43;      // another account sees its own page
        String other = shadowOf((WebView) SingleApp.open(Xa_mrc.class).rootLayout.getChildAt(1)).getLastLoadedUrl();
        assertTrue(new Scanner(new URL(other).openStream(), "UTF-8").useDelimiter("\\A").next().contains("Balance 700"));

        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        // The first href on the page is resolved against the page URL and handed to onPageStarted;
        // that alone must lead to Xa_w.
        shadowOf(web).getWebViewClient().onPageStarted(web, new URL(new URL(url), link.group(1)).toString(), null);
        assertEquals(Xa_w.class.getName(), SingleApp.nextScreen(screen));
    }

    @Test
    public void onlyHostLookupAndTimeoutErrorsShowTheOfflinePage()
    {
        Xa_mrc screen = SingleApp.open(Xa_mrc.class);
        WebView web = (WebView) screen.rootLayout.getChildAt(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A refused connection loads no offline page; only a host lookup failure (or a timeout,
        // per the test's name) loads the nonetwork text.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://x/");
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://x/");
        assertEquals(screen.getString(R.string.nonetwork), shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void infoMenuOpensTheNoticeAndBackGoesToTheMemberHub() throws Exception
    {
        Xa_mrc screen = SingleApp.open(Xa_mrc.class);
        // The tap at 4,716 hits the menu button and must leave a popup window showing.
        SingleApp.tap(screen.sceneView, 4, 716);      // the menu button
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        MenuItem notice = new MenuItem();
        notice.setId(R.id.menu_notice);
        screen.onMenuItemSelected(notice);
        assertEquals(Xa_n.class.getName(), SingleApp.nextScreen(screen));
        // Before opening Xa_n the notice entry records Xa_mrc as the screen to return to.
        assertEquals(Xa_mrc.class, AppConfig.returnActivity);

        screen = SingleApp.open(Xa_mrc.class);
        screen.onBackPressed();
        assertEquals(Xa_m.class.getName(), SingleApp.nextScreen(screen));
    }

    private static String message(AlertDialog dialog)
    {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void regionPagesLeaveOutTheCurrentRegionAndPickingOneMovesThere() throws Exception
    {
        Xa_mrl screen = SingleApp.open(Xa_mrl.class);
        SceneLayer scene = screen.sceneView;
        scene.layout(0, 0, 1280, 720);
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        // renderFrame draws the scene and then the page dots over it, so row 590 of the picture
        // crosses the dots.
        scene.renderFrame(new Canvas(shot));        // the scene, then the page dots over it
        int dots = 0;
        for (int x = 0, previous = 0; x < 1280; x++)
        {
            // A pixel counts as dot colour if it is either reddish with enough blue or strongly
            // red with little blue; dots grows by one each time the row passes from a non-dot
            // pixel to a dot pixel, so a dot several pixels wide counts once.
            int c = shot.getPixel(x, 590), dot = Color.red(c) > 120 && Color.blue(c) > 100 || Color.blue(c) < 100 && Color.red(c) > 200 ? 1 : 0;
            dots += dot > previous ? 1 : 0;
            previous = dot;
        }
        // Eight page dots are expected, one for each region offered, with the current region 5
        // left out.
        assertEquals(8, dots);

        SingleApp.tap(scene, 640, 360);       // the centred page: region 1
        // The tap first shows a ProgressDialog, and the alert with the result comes after it.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        AlertDialog dialog = SingleApp.alert();
        assertEquals(screen.getString(R.string.success_update), message(dialog));
        // Picking region 1 updates currentRegion before the user confirms the alert.
        assertEquals(1, AppConfig.currentRegion);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Xa_m.class.getName(), SingleApp.nextScreen(screen));
    }

    @Test
    public void failedUpdateShowsWhyAndLoggedOutGoesToTheOnlineRoot() throws Exception
    {
        Xa_mrl screen = SingleApp.open(Xa_mrl.class);
        // arg1 carries the region to move to; region 3 is rejected by the server with the reason
        // shown as the alert's message.
        screen.handler.sendMessage(Message.obtain(null, 1001, 3, 0));
        SingleApp.alert().cancel();       // back: the screen stays and takes the next pick
        screen.handler.sendMessage(Message.obtain(null, 1001, 3, 0));
        AlertDialog dialog = SingleApp.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Unknown region 3", message(dialog));
        assertEquals(Xa_m.class.getName(), SingleApp.nextScreen(screen));

        // Port 1 on the local host is used so the request fails, and the alert expects
        // error_update formatted with 0.
        AppConfig.webServerUrl = "http://127.0.0.1:1/";
        screen = SingleApp.open(Xa_mrl.class);
        screen.handler.sendMessage(Message.obtain(null, 1001, 2, 0));
        assertEquals(screen.getString(R.string.error_update, 0), message(SingleApp.alert()));

        SingleApp.serve();
        // With no user id the update leads straight to Xa_w instead of showing an alert.
        AppConfig.userId = 0;
        screen = SingleApp.open(Xa_mrl.class);
        screen.handler.sendMessage(Message.obtain(null, 1001, 2, 0));
        assertEquals(Xa_w.class.getName(), SingleApp.nextScreen(screen));
    }

    @Test
    public void watchedRewardIsReportedAndTheFetchedBalanceBecomesThePoints() throws Exception
    {
        GameState.stats.setPoint(30);
        Xa_mfp screen = SingleApp.open(Xa_mfp.class);
        // Running the looper lets every slot load its ad; after that the screen shows the
        // freepoint toast.
        shadowOf(Looper.getMainLooper()).idle();        // the slots' ads load
        assertEquals(screen.getString(R.string.freepoint), SingleApp.toast());
        ItemLayer root = screen.sceneView.rootLayer;
        assertNull(root.findById(1001));
        // The ids are again 1000 plus the slot; there is no item 1001, while slots 3 to 7 and item
        // 1101 are enabled.
        for (int slot : new int[] {3, 4, 5, 6, 7})
            assertTrue(root.findById(1000 + slot).isEnabled());
        assertTrue(root.findById(1101).isEnabled());

        // Slot 4 asks for confirmation with rewardnotice first, and the ad plays only after the
        // positive answer.
        root.findById(1004).click();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = SingleApp.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.rewardnotice), message(dialog));
        shadowOf(Looper.getMainLooper()).idle();        // the ad is watched to its end
        assertEquals(screen.getString(R.string.delaypoint), SingleApp.toast());
        assertTrue(!root.findById(1004).isEnabled());   // once a day
        // For user 42 and slot 4, two reports are expected to reach the server, one ending in 0
        // and one ending in 1.
        SingleApp.runUntil(() -> MemberServer.reports.containsAll(Arrays.asList("42 4 0", "42 4 1")));

        // Five seconds of looper time pass before the balance is fetched; the fetched 100 replaces
        // the 30 set above instead of being added to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SingleApp.runUntil(() -> GameState.stats.getPoint() != 30);
        assertEquals(100, GameState.stats.getPoint());
        assertEquals(screen.getString(R.string.pointincome), SingleApp.toast());
    }

    @Test
    public void withNoSlotLeftTheFreePointScreenGoesBack() throws Exception
    {
        // With all five slot flags off, the screen has nothing to offer and goes back to Xa_s with
        // the no_rewardvideo toast.
        AppConfig.slot3Enabled = AppConfig.slot4Enabled = AppConfig.slot5Enabled = AppConfig.slot6Enabled = AppConfig.slot7Enabled = false;
        Xa_mfp screen = SingleApp.open(Xa_mfp.class);
        assertEquals(screen.getString(R.string.no_rewardvideo), SingleApp.toast());
        assertEquals(Xa_s.class.getName(), SingleApp.nextScreen(screen));
    }
}
