/*
 * Tests the Google Play top-up screen (Xa_pgwl), the MyCard amount picker (Xa_pmycw) and the web
 * payment screen (Xa_pmyw) against the local WebServer handlers, the PaymentSite and MemberServer
 * helpers and the BillingClient test setters. setUp boots the app, then sets user 7, game 1,
 * cleared account flags and the payment address. It also wraps the shared "event" and "purchase"
 * handlers so that reports and credit requests land in lists the tests read, and tearDown puts the
 * handlers back. Top-up tests tap scene buttons and check toasts, dialogs and the pending-purchase
 * preferences. Payment tests drive the web view by calling its WebViewClient, submit the page's
 * form over HTTP and close the screen with a touch.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.graphics.scene.ItemLayer;
import com.ralvenex.itw.commonlib.net.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.MemberServer;
import standin.PaymentSite;
import standin.WebServer;

/** Google Play top-up over the store stand-in; MyCard amounts and the web payment page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest
{
    /**
     * The handler that boot left under "event", kept so that the wrapper can pass reports on to it
     * and tearDown can restore it.
     */
    private WebServer.Handler reportHandler;
    /**
     * Server threads fill this as reports arrive; a blocking queue lets the test wait for one with
     * a timeout instead of polling.
     */
    private final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write because server threads add to it while the test thread reads it; it stays
     * empty unless the app asks for a credit.
     */
    private final List<Map<String, String>> credits = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        SingleApp.boot();
        AppConfig.gameId = 1;
        AppConfig.userId = 7;
        // All four flags false is the baseline for the back routes checked below; with all of them
        // false, a screen without billing goes to Xa_py.
        AppConfig.hasAccount = AppConfig.accountLinked = AppConfig.guestLogin = AppConfig.accountEnabled = false;
        // Points payment pages at the local server's "payment" path, which the payment test
        // expects as the first address the web view loads.
        AppConfig.paymentUrl = AppConfig.webServerUrl + "payment";
        reportHandler = WebServer.handlers.get("event");
        // Records each report's fields and then answers as the original handler did, so the
        // server's behaviour is unchanged.
        WebServer.handlers.put("event", fields -> { reports.add(fields); return reportHandler.answer(fields); });
        // Each credit request is recorded and answered with code 0; the tests only assert that
        // none arrives.
        WebServer.handlers.put("purchase", fields -> { credits.add(fields); return "<result code=\"0\"/>"; });
    }

    @After
    public void tearDown()
    {
        // The handler map is static and the server is started once for the whole run, so changes
        // would otherwise carry into later test classes.
        WebServer.handlers.put("event", reportHandler);
        WebServer.handlers.remove("purchase");
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Xa_pgwl openTopUp()
    {
        // Idling after setup runs work the screen posted to the main looper, such as its billing
        // replies, before the caller asserts.
        Xa_pgwl screen = SingleApp.open(Xa_pgwl.class);
        idle();
        return screen;
    }

    private static int pendingPurchases()
    {
        // GWPU7 ends in the user id 7 set in setUp; -1 means the count key was never written,
        // unlike 0, which means records were kept and then cleared.
        return RuntimeEnvironment.getApplication().getSharedPreferences("GWPU7", Context.MODE_PRIVATE)
                .getInt("GWP_Count", -1);
    }

    @Test
    public void topUpShowsTheStorePricesAndAnUnpaidTapIsReportedAndFails() throws Exception
    {
        String[] prices = {"$1.00", "$4.99", "$10.00", "$19.00", "$35.50"};
        int[] units = {1, 5, 11, 20, 40};
        // Registers each price under product id "points_" plus the unit count, e.g. points_5 at
        // $4.99.
        for (int i = 0; i < 5; i++)
            BillingClient.setTestProductPrice("points_" + units[i], prices[i]);
        Xa_pgwl screen = openTopUp();
        // The label drops a ".00" ending but keeps other cents: "$1.00" shows "$1" and "$10.00"
        // shows "$10", while "$4.99" and "$35.50" stay as they are.
        String[] shown = {"$1", "$4.99", "$10", "$19", "$35.50"};
        for (int i = 0; i < 5; i++)
        {
            // Buttons 1001 to 1005 follow the order of units; child 0 of each is the text layer
            // with the price.
            ItemLayer button = screen.sceneView.rootLayer.findById(1001 + i);
            assertTrue(button.isEnabled());
            assertEquals(shown[i], SingleApp.text(button.findById(0)));
        }
        assertFalse(screen.sceneView.rootLayer.findById(1006).isEnabled());    // no price, no purchase

        // Design coordinates, scaled to the view by SingleApp.tap; the point (564, 263) hits the
        // button whose report below carries value 5, which is units[1].
        SingleApp.tap(screen.sceneView, 514 + 50, 213 + 50);
        // The report comes from a background task; poll returns null after 30 s, and the get calls
        // below then fail the test.
        Map<String, String> report = reports.poll(30, TimeUnit.SECONDS);
        // Joined as userid/type/value: 7 from AppConfig.userId, type 2, value 5.
        assertEquals("7/2/5", report.get("userid") + "/" + report.get("type") + "/" + report.get("value"));
        assertEquals(screen.getString(R.string.checkout_failed), SingleApp.toast());
        // The latest dialog must no longer be showing once the checkout has failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // An unpaid tap writes no pending-purchase record and sends no credit request.
        assertEquals(-1, pendingPurchases());
        assertTrue(credits.isEmpty());
    }

    @Test
    public void purchaseSetThroughTheStoreIsNotVerifiedByTheKeyAndStaysUnpaid() throws Exception
    {
        BillingClient.setTestProductPrice("points_1", "$1.00");
        Xa_pgwl screen = openTopUp();
        // From here the store reports the purchase as purchased, yet the screen still shows
        // checkout_failed and keeps no record.
        BillingClient.setTestPurchaseState(Purchase.PurchaseState.PURCHASED);
        SingleApp.tap(screen.sceneView, 230 + 50, 213 + 50);
        assertEquals(screen.getString(R.string.checkout_failed), SingleApp.toast());
        assertEquals(-1, pendingPurchases());

        // Clears the toast count so that the next open's toasts are counted alone.
        ShadowToast.reset();
        openTopUp();    // still owned at the store, but not taken for paid: no checkout_continue
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(credits.isEmpty());
    }

    @Test
    public void recordsLeftByAnEarlierRunAreConsumedAndRemoved() throws Exception
    {
        // Seeds two records the way an earlier run would leave them: count 2, with order ids under
        // GWP_oid_1 and GWP_oid_2.
        RuntimeEnvironment.getApplication().getSharedPreferences("GWPU7", Context.MODE_PRIVATE).edit()
                .putInt("GWP_Count", 2).putString("GWP_oid_1", "a").putString("GWP_oid_2", "b").commit();
        openTopUp();
        // Opening the screen consumes both records and writes the count back as 0 instead of
        // removing the key.
        assertEquals(0, pendingPurchases());
    }

    @Test
    public void billingUnavailableSaysSoAndGoesBackByTheAccountFlags() throws Exception
    {
        BillingClient.setTestBillingUnavailable();
        Xa_pgwl screen = openTopUp();
        assertEquals(screen.getString(R.string.checkout_unsupport), SingleApp.toast());
        assertEquals(Xa_py.class.getName(), SingleApp.nextScreen(screen));

        // With accountEnabled set, the same failure leads to Xa_s instead.
        AppConfig.accountEnabled = true;
        BillingClient.setTestBillingUnavailable();
        assertEquals(Xa_s.class.getName(), SingleApp.nextScreen(openTopUp()));
    }

    /**
     * Sends a GET when form is null; otherwise setDoOutput(true) makes HttpURLConnection send a
     * POST with form as its UTF-8 body. The whole response is then read and decoded as UTF-8.
     */
    private static String fetch(String url, String form) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (form != null)
        {
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** Submits the stand-in's payment form of the page at url; the address it leads to. */
    private String pay(String url) throws Exception
    {
        // The page must hold a form that posts to /payment/pay.
        String page = fetch(url, null);
        assertTrue(page.contains("action=\"/payment/pay\""));
        // Posts the query part of url as the form, e.g. "userid=7&games=1&cost=1150", and takes
        // the address after "url=/" up to the next quote; a url without "?" makes split(...)[1]
        // throw.
        Matcher m = Pattern.compile("url=/([^\"]*)").matcher(fetch(AppConfig.webServerUrl + "payment/pay", url.split("\\?")[1]));
        assertTrue(m.find());
        // The address comes HTML-escaped in the reply, so "&amp;" is turned back into "&" before
        // it is joined to the server address.
        return AppConfig.webServerUrl + m.group(1).replace("&amp;", "&");
    }

    /** Loads the address of the payment screen's web view, as its WebViewClient sees it. */
    private static void load(WebView web, String url)
    {
        // Calls onPageStarted on the client the screen installed, so the screen's handling of that
        // address runs without a real page load.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    private static void close(Xa_pmyw payment)
    {
        // Child 0 is the background view; child 1 is the web view.
        View view = payment.rootLayout.getChildAt(0);
        // Scales the point (320, 40) of the 360x640 background to the view's size; a 720x1280
        // view, for example, gives (640, 80).
        float x = 320f * view.getWidth() / 360, y = 40f * view.getHeight() / 640;    // paymentbg 360x640
        // A down and then an up at the same point, sent straight to the activity's onTouchEvent.
        payment.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        payment.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void amountOpensThePaymentPageAndAPaidPaymentClosesToXa_c() throws Exception
    {
        MemberServer.balances.clear();
        Xa_pmycw picker = SingleApp.open(Xa_pmycw.class);
        // Twelve amount buttons, with ids 1001 to 1012.
        for (int i = 0; i < 12; i++)
            assertNotNull(picker.sceneView.rootLayer.findById(1001 + i));
        SingleApp.tap(picker.sceneView, 156 + 50, 468 + 50);    // the ninth amount
        // Consumes the intent that the tap started; its Cost extra carries the amount as a string.
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(Xa_pmyw.class.getName(), intent.getComponent().getClassName());
        assertEquals("1150", intent.getStringExtra("Cost"));

        // Built from that intent so that the screen gets the same Cost extra.
        Xa_pmyw payment = Robolectric.buildActivity(Xa_pmyw.class, intent).setup().get();
        WebView web = (WebView) payment.rootLayout.getChildAt(1);
        String url = shadowOf(web).getLastLoadedUrl();
        // The first load is paymentUrl with the user id, game id and cost as its query.
        assertEquals(AppConfig.paymentUrl + "?userid=7&games=1&cost=1150", url);
        // Makes the payment site accept the next submission, so the form leads to the completed
        // page.
        PaymentSite.setTestPaid();
        String done = pay(url);
        // Hands the web view's client the form's target and then the result address, in the order
        // a browser would reach them.
        load(web, AppConfig.webServerUrl + "payment/pay");
        load(web, done);
        assertTrue(fetch(done, null).contains("Payment complete"));
        close(payment);
        // Closing after a paid payment goes to Xa_c with the checkout_continue toast, and the
        // member account then shows the new balance.
        assertEquals(Xa_c.class.getName(), SingleApp.nextScreen(payment));
        assertEquals(payment.getString(R.string.checkout_continue), SingleApp.toast());
        assertEquals(23, ServerApi.fetchAccountInfo().balance);
    }

    @Test
    public void unpaidPaymentClosesByTheAccountFlagsAndNoNetworkShowsTheOfflinePage() throws Exception
    {
        // Only accountLinked is set; the other account flags stay false from setUp.
        AppConfig.accountLinked = true;
        Xa_pmycw picker = SingleApp.open(Xa_pmycw.class);
        SingleApp.tap(picker.sceneView, 1270, 710);    // back
        assertEquals(Xa_py.class.getName(), SingleApp.nextScreen(picker));

        // An intent built by hand with Cost "50", so the payment screen opens without the picker.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Xa_pmyw.class).putExtra("Cost", "50");
        Xa_pmyw payment = Robolectric.buildActivity(Xa_pmyw.class, intent).setup().get();
        WebView web = (WebView) payment.rootLayout.getChildAt(1);
        // Without setTestPaid in this test, the submission ends on the not-paid page.
        String failed = pay(shadowOf(web).getLastLoadedUrl());
        load(web, failed);
        assertTrue(fetch(failed, null).contains("Not paid."));
        // A failed image of the page must not replace the page, so no data is loaded into the web
        // view.
        SingleApp.failSubResource(web, AppConfig.webServerUrl + "logo.png");
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        // A failed main load, reported through the older onReceivedError, replaces the page with
        // the nonetwork text loaded as data.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", failed);
        assertEquals(payment.getString(R.string.nonetwork), shadowOf(web).getLastLoadDataWithBaseURL().data);
        close(payment);
        // Closing an unpaid payment with accountLinked set leads to Xa_s.
        assertEquals(Xa_s.class.getName(), SingleApp.nextScreen(payment));
    }
}
