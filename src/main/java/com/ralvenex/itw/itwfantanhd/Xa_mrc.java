/*
 * Shows a menu page made of a web view with an info page and a 1280×720 scene holding a
 * background, an info panel, a menu button and a back button. The back button and the web client's
 * logout detection send codes through messenger, which wraps a WeakMessageHandler that maps them
 * to activity switches. The menu button instead posts straight to handler. The options menu is
 * filled by buildMenu and dispatched by onMenuItemSelected, and handler, messenger, the web view
 * and the scene exist only when onCreate runs to its end.
 */
package com.ralvenex.itw.itwfantanhd;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.commonlib.graphics.scene.BackButton;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Xa_mrc extends Xa
{
    /**
     * Wraps handler so that codes sent from the scene and the web client reach
     * WeakMessageHandler.handleMessage. It stays null on the early-return path of onCreate.
     */
    private Messenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // These are assigned before super.onCreate is called, so anything that reads them during
        // that call sees the menu-page values.
        menuEnabled = true;
        keepScreenOn = true;
        bannerEnabled = false;
        pageType = 0x1000;
        pageConfig = AppConfig.menuPageConfig;

        super.onCreate(savedInstanceState);
        // With gameId 0 or a recreated instance, the method returns here, so no handler,
        // messenger, web view or menu scene is built; later code that uses handler or
        // messenger assumes this path ran.
        if (AppConfig.gameId == 0 || savedInstanceState != null)
            return;

        handler = new WeakMessageHandler(this);
        messenger = new Messenger(handler);

        // The web view is appended to rootLayout first and the scene is then inserted at index 0,
        // so the scene comes before the web view in child order and is drawn beneath it.
        addWebView();

        sceneView = new MenuScene(this, messenger);
        rootLayout.addView(sceneView, 0);
        startScene();
    }

    private void addWebView()
    {
        // Positions and sizes are set for a 1280×720 design and scaled to the screen, and each
        // cast truncates. On a 1920×1080 screen the view goes at 150, 315 with a size of 1620×592
        // (592.5 truncated).
        int webLeft = (int) (100.0f * ((float) AppConfig.screenWidth / 1280.0f));
        int webTop = (int) (210.0f * ((float) AppConfig.screenHeight / 720.0f));
        int webWidth = (int) (1080.0f * ((float) AppConfig.screenWidth / 1280.0f));
        int webHeight = (int) (395.0f * ((float) AppConfig.screenHeight / 720.0f));

        WebView webView = AppConfig.createWebView(this);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Only host-lookup and timeout errors replace the page with the no-network string
                // as HTML. Other codes fall to the default handling.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT)
                {
                    view.loadDataWithBaseURL(null,
                            getString(CommonResources.strings.noNetwork), "text/html", "UTF-8", null);
                }
                else
                    super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                String url = request.getUrl().toString();
                // The API 23 overload forwards the page's own errors to the older one so both
                // paths share the offline-page handling.
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Scans the query of every page that starts loading for logout=1. For
                // page?a=1&logout=1, the split on ? gives a=1&logout=1, and the & split gives a=1
                // and logout=1, which sets logout. A later logout pair overwrites an earlier one,
                // and pairs without = are skipped.
                boolean logout = false;
                String[] vals;
                String[] urlPara = url.split("\\?", 2);
                if (urlPara.length > 1)
                {
                    String[] sepPara = urlPara[1].split("&", -1);
                    for (int idx = 0; idx < sepPara.length; idx++)
                    {
                        vals = sepPara[idx].split("=", 2);
                        if (vals.length > 1)
                        {
                            if (vals[0].equals("logout"))
                                logout = (Long.parseLong(vals[1]) == 1);
                        }
                    }

                    // The -1 sent here matches the -1 case of WeakMessageHandler, which switches
                    // to Xa_w. The page load itself still continues through super.onPageStarted.
                    if (logout)
                        DebugLog.sendMessage(messenger, -1, 0, 0);
                }

                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(webWidth, webHeight, Gravity.START | Gravity.TOP);
        clp.leftMargin = webLeft;
        clp.topMargin = webTop;
        webView.setLayoutParams(clp);
        // buildWebUrl gets the scaled width and height computed above, the same values that size
        // the view.
        webView.loadUrl(AppConfig.buildWebUrl(AppConfig.webServerUrl + AppConfig.infoPagePath, 0, webWidth, webHeight, ""));
        rootLayout.addView(webView);
    }

    @Override
    protected boolean buildMenu(ArrayList<MenuItem> menuItems, int columns, int rows)
    {
        MenuItem menuItem;
        menuItem = new MenuItem();
        // The music item offers the opposite of the current state: with music on it carries the
        // off icon and id, otherwise the on icon and id. Both ids lead to toggleMusic.
        if (AppConfig.musicEnabled)
        {
            menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png", AppConfig.bitmapOptions));
            menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png", AppConfig.bitmapOptions));
            menuItem.setTitle(getString(R.string.menu_txt_musicoff));
            menuItem.setId(R.id.menu_musicoff);
        }
        else
        {
            menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png", AppConfig.bitmapOptions));
            menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png", AppConfig.bitmapOptions));
            menuItem.setTitle(getString(R.string.menu_txt_musicon));
            menuItem.setId(R.id.menu_musicon);
        }
        // Items are added in the order music, service, notice, exit, and that list order is what
        // super.buildMenu receives.
        menuItems.add(menuItem);

        menuItem = new MenuItem();
        menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png", AppConfig.bitmapOptions));
        menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png", AppConfig.bitmapOptions));
        menuItem.setTitle(getString(R.string.menu_txt_service));
        menuItem.setId(R.id.menu_service);
        menuItems.add(menuItem);

        menuItem = new MenuItem();
        menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png", AppConfig.bitmapOptions));
        menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png", AppConfig.bitmapOptions));
        menuItem.setTitle(getString(R.string.menu_txt_notice));
        menuItem.setId(R.id.menu_notice);
        menuItems.add(menuItem);

        menuItem = new MenuItem();
        menuItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
        menuItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
        menuItem.setTitle(getString(R.string.menu_txt_exit));
        menuItem.setId(R.id.menu_exit);
        menuItems.add(menuItem);

        // The fixed 5, 5 replaces the columns and rows passed in.
        return super.buildMenu(menuItems, 5, 5);
    }

    @Override
    public void onMenuItemSelected(MenuItem item)
    {
        switch (item.getId())
        {
            case R.id.menu_language:
            {
                AppConfig.showLanguageDialog(this);
                break;
            }

            case R.id.menu_musicon:
            case R.id.menu_musicoff:
            {
                AppConfig.toggleMusic(this);
                break;
            }

            case R.id.menu_service:
            {
                AppConfig.openService(this, false);
                break;
            }

            case R.id.menu_notice:
            {
                // getClass stores the runtime class of this activity in AppConfig.returnActivity
                // before the switch to Xa_n.
                AppConfig.returnActivity = this.getClass();
                switchActivity(Xa_n.class);
                break;
            }

            case R.id.menu_exit:
            {
                AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
                break;
            }
        }

        // Runs after every case, including ids the switch does not match.
        super.onMenuItemSelected(item);
    }

    /**
     * Scene laid out in 1280×720 units. buildScene puts its children on rootLayer and then calls
     * the base buildScene.
     */
    protected class MenuScene extends SceneLayer
    {
        private Sprite infoBackground = null;

        public MenuScene(Xa activity, Messenger messenger)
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
            ImageLayer layer;
            rootLayer = new ImageLayer();

            // add background ...
            layer = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
            // Reads outWidth and outHeight from the shared AppConfig.bitmapOptions right after the
            // background load, before any later load uses the same options. A 640×360 image gets a
            // scale of 2, 2.
            layer.setScale((float) 1280 / AppConfig.bitmapOptions.outWidth,
                    (float) 720 / AppConfig.bitmapOptions.outHeight, 0, 0);
            layer.setOpaque(true);
            layer.setPosition(0, 0);
            rootLayer.addChild(layer);

            infoBackground = new Sprite(AppConfig.imageLoader.loadBitmap("infobg.png", AppConfig.bitmapOptions));
            infoBackground.update();
            rootLayer.addChild(infoBackground);

            // add menu button ...
            SceneBase button = new SceneBase(AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
            button.setPosition(0, 720);
            button.setAnchor(0.0f, 1.0f);
            // Id 900 matches the showMenu case of WeakMessageHandler, though this button's click
            // posts showMenu itself rather than sending 900.
            button.setId(900);
            button.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent event)
                {
                    // Posting to handler runs the sound and showMenu on that handler's
                    // thread, the one onCreate ran on.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AppConfig.playClickSound();
                            Xa_mrc.this.showMenu(true);
                        }
                    });
                }
            });
            rootLayer.addChild(button, 100);
            registerButton(button);

            // add back button ...
            BackButton bButton = new BackButton(AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions));
            bButton.setPosition(1280, 720);
            bButton.setAnchor(1.0f, 1.0f);
            bButton.setId(901);
            bButton.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent event)
                {
                    AppConfig.playClickSound();
                    // The 901 sent here matches the 901 case of WeakMessageHandler, which switches
                    // to Xa_m.
                    MenuScene.this.sendMessage(901);
                }
            });

            rootLayer.addChild(bButton, 100);
            registerButton(bButton);

            super.buildScene();
        }
    }

    /**
     * Static, and holding the activity only through a WeakReference, so queued messages do not
     * keep a finished activity reachable. Once the activity has been collected, every message goes
     * to the default Handler handling.
     */
    static class WeakMessageHandler extends Handler
    {
        private final WeakReference<Xa_mrc> activityRef;

        WeakMessageHandler(Xa_mrc activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Xa_mrc activity = activityRef.get();
            if (activity == null)
            {
                super.handleMessage(msg);
                return;
            }

            // -1 comes from the web client's logout detection, 901 from the back button, and 900
            // matches the menu button's id. Any other code falls to the default handling.
            switch (msg.what)
            {
                case -1:
                {
                    activity.switchActivity(Xa_w.class);
                    break;
                }

                case 0:
                case 901:
                {
                    activity.switchActivity(Xa_m.class);
                    break;
                }

                case 900:
                {
                    activity.showMenu(true);
                    break;
                }

                default :
                    super.handleMessage(msg);
            }
        }
    }
}
