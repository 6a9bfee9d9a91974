/*
 * Gives every scene screen a full-screen, black-backed FrameLayout and an optional menu popup, and
 * hands the back key and the menu key to the screen. Lifecycle calls pause and resume both the
 * shared music player and the scene's running state; onDestroy releases the scene and drops
 * pending messages. switchTo opens the next activity with the zoom animation and finishes this
 * one, at most once per instance. showMenu, buildMenu and onMenuItemSelected form a cycle: a
 * subclass fills the list, the base hands it to the popup, and a selection closes it.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralvenex.itw.commonlib.AppConfig;

import java.util.ArrayList;

/**
 * The base of every scene screen. A subclass sets the fields below before super.onCreate, then
 * builds its handler and scene, adds the scene to rootLayout and calls startScene(). The back key
 * reaches its handler as message 0. A screen opened before the app is initialised, or restored by
 * the system, goes back to the start screen.
 */
public class Xa extends Activity implements MenuPopup.MenuListener
{
    /**
     * Read in onCreate, showMenu and onKeyUp; when false the menu key falls through to the default
     * handling.
     */
    protected boolean menuEnabled = false;
    protected boolean keepScreenOn = false;
    protected boolean bannerEnabled = false;
    /**
     * Only when true is the root painted black.
     */
    protected boolean backgroundEnabled = true;
    /** The screen's single page bit, matched against bitmask settings; never a window flag. */
    protected long pageType = 0;
    protected int pageConfig = 0;

    protected FrameLayout rootLayout;
    protected SceneLayer sceneView = null;
    protected Handler handler = null;

    private MenuPopup menuPopup = null;
    /**
     * Set by the first switch and never reset, so later switch requests from the same instance,
     * such as a double tap, are ignored.
     */
    private boolean switching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        rootLayout = new FrameLayout(this);
        if (backgroundEnabled)
            rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout);

        if (menuEnabled)
            menuPopup = new MenuPopup(this, this, getLayoutInflater());

        // The start screen is the package's launch activity; it initialises the app itself.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Comparing class names keeps the launch activity itself from redirecting; every other
        // screen goes to it when gameId is 0 or the activity is being restored.
        if (launch != null && !getClass().getName().equals(launch.getComponent().getClassName())
                && (AppConfig.gameId == 0 || savedInstanceState != null))
            switchTo(new Intent().setComponent(launch.getComponent()));
    }

    protected void startScene()
    {
        if (sceneView != null)
        {
            // The scene takes focus, and its running flag is set.
            sceneView.requestFocus();
            sceneView.setRunning(true);
        }
    }

    protected void switchActivity(Class<?> target)
    {
        switchTo(new Intent(this, target));
    }

    private void switchTo(Intent intent)
    {
        if (switching)
            return;
        switching = true;
        startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        finish();
    }

    protected boolean showMenu(boolean show)
    {
        // Works as a toggle: an open popup is closed and true returned whatever show is, so the
        // menu key pressed twice opens and then closes the menu.
        if (menuPopup != null && menuPopup.isShowing())
        {
            menuPopup.dismiss();
            return true;
        }
        if (show && menuEnabled && menuPopup != null)
        {
            ArrayList<MenuItem> items = new ArrayList<>();
            // The list is filled by the subclass override, which in turn calls the base to hand it
            // to the popup.
            if (buildMenu(items, 5, 5))
            {
                menuPopup.show(rootLayout);
                return true;
            }
        }
        return false;
    }

    protected boolean buildMenu(ArrayList<MenuItem> items, int columns, int rows)
    {
        if (menuPopup == null)
            return false;
        menuPopup.setColumns(columns);
        menuPopup.setRows(rows);
        menuPopup.setItems(items);
        // An empty list returns false, so showMenu does not open the popup.
        return !items.isEmpty();
    }

    @Override
    public void onMenuItemSelected(MenuItem item)
    {
        if (menuPopup != null && menuPopup.isShowing())
            menuPopup.dismiss();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open menu; otherwise it goes to the handler as message 0, and
        // screens without a handler simply finish.
        if (menuPopup != null && menuPopup.isShowing())
            menuPopup.dismiss();
        else if (handler != null)
            handler.sendEmptyMessage(0);
        else
            finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU && menuEnabled)
        {
            showMenu(true);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // While the menu is open every touch is consumed, and only the lift of a finger closes it.
        if (menuPopup != null && menuPopup.isShowing())
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
                menuPopup.dismiss();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Sticky immersive mode: the system bars hide again after each swipe.
        if (hasFocus)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onPause()
    {
        if (AppConfig.musicPlayer != null)
            AppConfig.musicPlayer.pause();
        if (sceneView != null)
            sceneView.setRunning(false);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A null active network counts as disconnected: 1 means connected, 0 otherwise, refreshed
        // on every resume.
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        AppConfig.networkState = network != null && network.isConnected() ? 1 : 0;
        // Music restarts only when the user has it enabled.
        if (AppConfig.musicEnabled && AppConfig.musicPlayer != null)
            AppConfig.musicPlayer.start();
        if (sceneView != null)
            sceneView.setRunning(true);
    }

    @Override
    protected void onDestroy()
    {
        if (sceneView != null)
        {
            // Released under the scene's own lock, the same one held while the scene's layers are
            // built or changed.
            synchronized (sceneView)
            {
                sceneView.release();
            }
        }
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (menuPopup != null && menuPopup.isShowing())
            menuPopup.dismiss();
        super.onDestroy();
    }
}
