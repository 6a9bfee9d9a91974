package com.ralvenex.itw.itwfantanhd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.graphics.scene.ItemLayer;
import com.ralvenex.itw.commonlib.graphics.scene.TextLayer;
import com.ralvenex.itw.commonlib.ui.AppTextStyles;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
        return waitForNext(open(SplashActivity.class));
    }

    /** Runs the looper until the screen opens another one. */
    static Intent waitForNext(final Activity screen) throws Exception
    {
        final Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = next(screen)) != null);
        return next[0];
    }

    /** The class name of the screen that this one opens, once it does. */
    static String nextScreen(Activity screen) throws Exception
    {
        return waitForNext(screen).getComponent().getClassName();
    }

    static <T extends Activity> T open(Class<T> screen)
    {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The app's preferences, as the splash names them. */
    static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences(new AppTextStyles.PrefsNameBuilder().build(), 0);
    }

    /** A player named Ann, past the old-profile migration, with these records (name, value...). */
    static void player(String... records)
    {
        SharedPreferences.Editor editor = prefs().edit().putBoolean("NewProfile", true).putString("Record_Nickname", "Ann");
        for (int i = 0; i < records.length; i += 2)
            editor.putString("Record_" + records[i], records[i + 1]);
        editor.apply();
    }

    /** The text a text layer shows. */
    static String text(ItemLayer layer) throws Exception
    {
        Field text = TextLayer.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(layer);
    }

    /** The text of the info line (id 4000) of a screen's scene. */
    static String infoText(Xa screen) throws Exception
    {
        return text(screen.sceneView.rootLayer.findById(4000));
    }

    /** The text of the latest toast. */
    static String toast()
    {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    /** Waits for a dialog that asks or tells (not a progress one) to show. */
    static AlertDialog alert() throws Exception
    {
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for that dialog and answers it with the button. */
    static AlertDialog answer(int button) throws Exception
    {
        AlertDialog dialog = alert();
        dialog.getButton(button).performClick();
        return dialog;
    }

    /** Reports a failed host lookup of an image or script of the page, as WebViewClient's newer call does. */
    static void failSubResource(WebView web, final String url)
    {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError()
        {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }

            public CharSequence getDescription() { return "no host"; }
        });
    }

    /** Taps a scene at a point of its design space. */
    static void tap(SceneLayer scene, float x, float y)
    {
        shadowOf(Looper.getMainLooper()).idle();
        x = x * scene.getWidth() / scene.sceneWidth;
        y = y * scene.getHeight() / scene.sceneHeight;
        long now = SystemClock.uptimeMillis();
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps item index of the open menu. */
    static void choose(int index)
    {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup grid = (ViewGroup) popup.getContentView();
        int columns = ((ViewGroup) grid.getChildAt(0)).getChildCount();
        ((ViewGroup) grid.getChildAt(index / columns)).getChildAt(index % columns).performClick();
    }

    /** Boots and opens the screen the splash leads to. */
    static Activity start() throws Exception
    {
        Intent next = boot();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }
}
