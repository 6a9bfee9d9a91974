/*
 * Gives the sibling screens one shared scene and menu. onCreate sets the base flags before calling
 * Xa.onCreate, then builds a StandardHandler and a StandardScene linked by a Messenger, and starts
 * the scene. Tapping the menu or back button sends that button's id to the handler. The handler
 * turns 900 into showMenu and turns 901, or the back key's 0, into the subclass's goBack. Each
 * time showMenu runs, the item list is rebuilt by buildMenu, so the music item tracks the current
 * setting.
 */
package com.ralvenex.itw.itwfantanhd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.graphics.scene.BackButton;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The standard screen of the sibling screens: the common background with the menu button (900)
 * and the back button (901) in a 1280x720 scene, and the standard menu (music, service, notice,
 * exit). A screen gives its page bit and where its back leads.
 */
public abstract class StandardScreen extends Xa
{
    protected StandardScreen(long pageType)
    {
        // Set in the constructor, so the value is in place before any lifecycle call reads it;
        // each subclass passes its own constant, for example 1L << 3 for Xa_w.
        this.pageType = pageType;
    }

    /** Where the back key and the back button lead. */
    protected abstract void goBack();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // These must be set before super.onCreate, which reads them: menuEnabled decides whether
        // Xa creates the menu popup and keepScreenOn whether the window flag is added.
        menuEnabled = true;
        keepScreenOn = true;
        bannerEnabled = false;

        super.onCreate(savedInstanceState);
        // On an uninitialised app or a restored activity no scene is built, so sceneView and
        // handler stay null; subclasses such as the lobby check sceneView before adding to it.
        if (AppConfig.gameId == 0 || savedInstanceState != null)
            return;

        // The handler is created first because the scene's Messenger wraps it.
        handler = new StandardHandler(this);
        sceneView = new StandardScene(this, new Messenger(handler));
        // Index 0 puts the scene beneath any view added to rootLayout later.
        rootLayout.addView(sceneView, 0);
        startScene();
    }

    @Override
    protected boolean buildMenu(ArrayList<MenuItem> items, int columns, int rows)
    {
        // The music item offers the opposite of the current state.
        if (AppConfig.musicEnabled)
            items.add(createMenuItem("musicoff", R.string.menu_txt_musicoff, R.id.menu_musicoff));
        else
            items.add(createMenuItem("musicon", R.string.menu_txt_musicon, R.id.menu_musicon));
        items.add(createMenuItem("service", R.string.menu_txt_service, R.id.menu_service));
        // The notice screen offers no notice item, so the screen it returns to is kept.
        if (getClass() != Xa_n.class)
            items.add(createMenuItem("notice", R.string.menu_txt_notice, R.id.menu_notice));
        items.add(createMenuItem("exit", R.string.menu_txt_exit, R.id.menu_exit));
        // The caller's columns and rows are replaced by 5 by 5; the base returns true only for a
        // non-empty list, which holds here because music, service and exit are always added.
        return super.buildMenu(items, 5, 5);
    }

    /**
     * Loads a normal and a pressed icon by name, for example menu_exit.png and menu_exit2.png for
     * "exit".
     */
    private MenuItem createMenuItem(String icon, int title, int id)
    {
        MenuItem item = new MenuItem();
        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_" + icon + ".png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_" + icon + "2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(title));
        item.setId(id);
        return item;
    }

    @Override
    public void onMenuItemSelected(MenuItem item)
    {
        switch (item.getId())
        {
            case R.id.menu_musicon:
            case R.id.menu_musicoff:
                // Both ids toggle, and the next menu build offers the opposite item.
                AppConfig.toggleMusic(this);
                break;

            case R.id.menu_service:
                AppConfig.openService(this, false);
                break;

            case R.id.menu_notice:
                // Recorded before switching so the notice screen knows where to return.
                AppConfig.returnActivity = getClass();
                switchActivity(Xa_n.class);
                break;

            case R.id.menu_exit:
                AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
                break;
        }

        // The base call dismisses the popup after every selection, including ids no case matches.
        super.onMenuItemSelected(item);
    }

    protected class StandardScene extends SceneLayer
    {
        public StandardScene(Xa activity, Messenger messenger)
        {
            super(activity, 1280, 720, messenger);
            synchronized (sceneView)
            {
                buildScene();
            }
        }

        @Override
        protected void buildScene()
        {
            rootLayer = new ImageLayer();

            ImageLayer layer = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
            // Reads the size the load just left in bitmapOptions: the image fills the scene.
            layer.setScale(1280.0f / AppConfig.bitmapOptions.outWidth, 720.0f / AppConfig.bitmapOptions.outHeight, 0, 0);
            layer.setOpaque(true);
            rootLayer.addChild(layer);

            ClickListener listener = new ClickListener()
            {
                @Override
                public void onClick(TouchEvent event)
                {
                    AppConfig.playClickSound();
                    // The button's id becomes the message's what, which is how 900 and 901 reach
                    // StandardHandler.
                    sendMessage(event.getId());
                }
            };

            SceneBase button = new SceneBase(AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
            // With the anchor at its bottom-left corner, the menu button sits in the scene's
            // bottom-left corner; the back button below mirrors this at the bottom right.
            button.setPosition(0, 720);
            button.setAnchor(0.0f, 1.0f);
            button.setId(900);
            button.setClickListener(listener);
            rootLayer.addChild(button, 100);
            registerButton(button);

            BackButton back = new BackButton(AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions));
            back.setPosition(1280, 720);
            back.setAnchor(1.0f, 1.0f);
            back.setId(901);
            back.setClickListener(listener);
            rootLayer.addChild(back, 100);
            registerButton(back);

            // Called only after rootLayer holds the background and both buttons.
            super.buildScene();
        }
    }

    /**
     * Holds the screen weakly, so queued messages do not keep it alive.
     */
    static class StandardHandler extends Handler
    {
        private final WeakReference<StandardScreen> activityRef;

        StandardHandler(StandardScreen activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Once the screen has been collected the reference is cleared, and the message falls
            // through to the default handling.
            StandardScreen activity = activityRef.get();
            if (activity != null)
            {
                switch (msg.what)
                {
                    // 0 comes from Xa.onBackPressed, 901 from the back button, so both lead to the
                    // same place.
                    case 0:
                    case 901:
                        activity.goBack();
                        return;

                    case 900:
                        // Xa.showMenu dismisses an open popup before anything else, so a second
                        // tap on the menu button closes the menu.
                        activity.showMenu(true);
                        return;
                }
            }
            super.handleMessage(msg);
        }
    }
}
