/*
 * Shows a 1280x720 purchase page with six product buttons, a menu button and a back button, and
 * runs in-app purchases for those products through BillingClient. onCreate builds PurchaseScene,
 * then initBilling sets up billing, queries product details and fills prices; the connected
 * message then makes the scene enable each button that received a price. Button clicks and billing
 * callbacks become message codes that PurchaseHandler handles by starting purchases, showing
 * toasts or switching activity. Each purchase that succeeds or is found unconsumed is appended to
 * a per-user SharedPreferences store before processing. restorePendingPurchases then consumes
 * stored records one at a time, oldest first, and each consumed record is removed and the store
 * compacted until it is empty.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.billing.BillingClient;
import com.ralvenex.itw.commonlib.billing.BillingResult;
import com.ralvenex.itw.commonlib.billing.Inventory;
import com.ralvenex.itw.commonlib.billing.ProductDetails;
import com.ralvenex.itw.commonlib.billing.PurchaseManager;
import com.ralvenex.itw.commonlib.billing.PurchaseRecord;
import com.ralvenex.itw.commonlib.data.strings.BillingKeyPart1;
import com.ralvenex.itw.commonlib.data.strings.BillingKeyPart2;
import com.ralvenex.itw.commonlib.data.strings.BillingKeyPart3;
import com.ralvenex.itw.commonlib.data.strings.ProductSku1;
import com.ralvenex.itw.commonlib.data.strings.ProductSku2;
import com.ralvenex.itw.commonlib.data.strings.ProductSku3;
import com.ralvenex.itw.commonlib.data.strings.ProductSku4;
import com.ralvenex.itw.commonlib.data.strings.ProductSku5;
import com.ralvenex.itw.commonlib.data.strings.ProductSku6;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.graphics.scene.BackButton;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TextLayer;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 儲值頁面
 */
public class Xa_pgwl extends Xa {
    /** 儲值頁面類別. */
    protected class PurchaseScene extends SceneLayer {
        /** 儲值頁面背景物件. */
        private Sprite background = null;

        /**
         * Instantiates a new purchase scene.
         *
         * @param activity the activity
         * @param messenger the messenger
         */
        public PurchaseScene(Xa activity, Messenger messenger) {
            // The scene uses a 1280x720 design space, and every position and scale in buildScene
            // is in these units. For example, the background scale 1280f / outWidth stretches any
            // source image to exactly that width.
            super(activity, 1280, 720, messenger);

            // buildScene runs while holding the lock on sceneView. refreshPrices locks the same
            // expression before it changes buttons, so the two do not modify the layer tree at the
            // same time.
            synchronized (sceneView) {
                buildScene();
            }
        }

        @Override
        protected void buildScene() {
            // rootLayer is created fresh on every build. refreshPrices later finds the product
            // buttons in it by id, so those buttons must be added to this layer and no other.
            rootLayer = new ImageLayer();

            // 儲值頁面背景
            ImageLayer commonBackground = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
            // Uses the size that the load just wrote into AppConfig.bitmapOptions, so no other
            // image may be loaded with those options in between. Example: a 1024x576 image gives
            // 1.25 on both axes.
            commonBackground.setScale(1280f / AppConfig.bitmapOptions.outWidth, 720f / AppConfig.bitmapOptions.outHeight, 0f, 0f); // 設定背景顯示大小
            commonBackground.setOpaque(true);
            commonBackground.setPosition(0, 0);
            rootLayer.addChild(commonBackground);

            // 儲值頁面內容背景
            background = new Sprite(AppConfig.imageLoader.loadBitmap("infobg.png", AppConfig.bitmapOptions));
            background.update();
            rootLayer.addChild(background);

            // 儲值商品按鈕座標
            Point[] positions = new Point[] {
                    new Point(230, 213),
                    new Point(514, 213),
                    new Point(798, 213),
                    new Point(230, 405),
                    new Point(514, 405),
                    new Point(798, 405)
            };
            // 儲值商品按鈕圖片名稱
            String[][] buttonImages = new String[][] {
                    { "payment_purchase1btn.png", "payment_purchase1btn2.png", "payment_purchase1btn3.png" },
                    { "payment_purchase2btn.png", "payment_purchase2btn2.png", "payment_purchase2btn3.png" },
                    { "payment_purchase3btn.png", "payment_purchase3btn2.png", "payment_purchase3btn3.png" },
                    { "payment_purchase4btn.png", "payment_purchase4btn2.png", "payment_purchase4btn3.png" },
                    { "payment_purchase5btn.png", "payment_purchase5btn2.png", "payment_purchase5btn3.png" },
                    { "payment_purchase6btn.png", "payment_purchase6btn2.png", "payment_purchase6btn3.png" }
            };
            // 儲值商品按鈕
            SceneBase button;

            // 建立儲值商品按鈕
            for (int i = 0; i < 6; i++) {
                // Each button takes its three bitmaps from row i of buttonImages and its position
                // from positions[i]. Product 1 sits at (230,213) and product 6 at (798,405),
                // giving three columns 284 units apart and two rows 192 units apart.
                button = new SceneBase(
                        AppConfig.buttonImages.loadBitmap(buttonImages[i][0], AppConfig.bitmapOptions),
                        AppConfig.buttonImages.loadBitmap(buttonImages[i][1], AppConfig.bitmapOptions),
                        AppConfig.buttonImages.loadBitmap(buttonImages[i][2], AppConfig.bitmapOptions)
                );
                button.setPosition(positions[i].x, positions[i].y);
                // An anchor of (0,0) makes the given position the button's top-left corner. This
                // matches the bottom anchors used below for the menu and back buttons.
                button.setAnchor(0f, 0f);
                // Ids run from EVENT_BUY1 to EVENT_BUY1 + 5, that is 1001 to 1006. This relies on
                // EVENT_BUY1 to EVENT_BUY6 being consecutive, because PurchaseHandler and
                // startPurchase switch on these values and refreshPrices looks buttons up by them.
                button.setId(EVENT_BUY1 + i); // set id
                // Buttons start disabled so a product cannot be bought before its price has
                // arrived. refreshPrices later enables only the buttons whose price is non-empty.
                button.setEnabled(false);
                button.setClickListener(new ClickListener() {
                    // The click sends the button id as the message code. PurchaseHandler matches
                    // that code against EVENT_BUY1 to EVENT_BUY6 and passes it on to
                    // startPurchase.
                    public void onClick(TouchEvent event) {
                        // 播放點擊音效
                        AppConfig.playClickSound();

                        // 通知按鈕點擊事件
                        sendMessage(event.getId());
                    }
                });
                rootLayer.addChild(button, 100);
                registerButton(button);
            }

            // 建立功能選單按鈕
            button = new SceneBase(
                    AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions)
            );
            // An anchor of (0,1) pins the menu button's bottom-left corner to the scene's
            // bottom-left corner at (0,720).
            button.setPosition(0, 720);
            button.setAnchor(0f, 1f);
            button.setId((long) EVENT_MENU); // set id
            button.setClickListener(new ClickListener() {
                public void onClick(TouchEvent event) {
                    // Posted to the handler, so showMenu runs on the thread that created it in
                    // onCreate instead of inside the touch callback.
                    Xa_pgwl.this.handler.post(new Runnable() {
                        public void run() {
                            // 播放點擊音效
                            AppConfig.playClickSound();

                            // 顯示選單
                            Xa_pgwl.this.showMenu(true);
                        }
                    });
                }
            });
            rootLayer.addChild(button, 100);
            registerButton(button);

            // 建立回上頁按鈕
            BackButton back = new BackButton(
                    AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions)
            );
            // With the anchor (1,1) set below, the back button's bottom-right corner sits at
            // (1280,720), the scene's bottom-right corner.
            back.setPosition(1280, 720);
            back.setAnchor(1f, 1f);
            back.setId((long) CAMEVENT_BACK); // set id
            back.setClickListener(new ClickListener() {
                // CAMEVENT_BACK reaches PurchaseHandler, which leaves the page to Xa_s or to Xa_py
                // depending on the account flags in AppConfig.
                public void onClick(TouchEvent event) {
                    // 播放點擊音效
                    AppConfig.playClickSound();

                    // 返回上一頁
                    sendMessage(CAMEVENT_BACK);
                }
            });
            rootLayer.addChild(back, 100);
            registerButton(back);

            // 在內容區域加入背景圖片
            Rect bgRect = new Rect(0, 110, 1280, 625);
            AppConfig.addBanner(rootLayer, AppConfig.bannerItems, 8, bgRect, null);

            // Called last, after every button, the background and the banner have been added to
            // rootLayer.
            super.buildScene();
        }

        /**
         * 刷新商品按鈕.
         */
        public void refreshPrices() {
            // Called after SCENECALLBACK_BILLINGCONNECTED arrives, by which time initBilling has
            // filled prices. It takes the same sceneView lock that the constructor holds around
            // buildScene.
            synchronized (sceneView) {
                TextLayer text;
                SceneBase button;
                // Only the rectangle's size and top edge are used: the text box is 192 by 49 units
                // and is placed 32 units below the top of the button.
                Rect textRect = new Rect(30, 32, 222, 81);

                // 更新商品按鈕圖片與價格
                for (int i = 0; i < 6; i++) {
                    // A lookup that finds no button gives null, and that slot is skipped.
                    button = (SceneBase)rootLayer.findById((long) (EVENT_BUY1 + i));
                    if (button != null) {
                        // A price is null when the query returned no details for that product, and
                        // such a button stays disabled and shows no price. An empty string is
                        // treated the same way.
                        if (prices[i] != null && !"".equals(prices[i])) {
                            text = new TextLayer(prices[i], new Rect(0, 0, textRect.width(), textRect.height()));
                            text.setAnchor(0.5f, 0f);
                            // Placing the text at half the button width with a horizontal anchor
                            // of 0.5 centres it. For example, a 240-wide button puts the centre of
                            // the text at x 120.
                            text.setPosition(button.getWidth() / 2, textRect.top);
                            text.setTextSize(32f);
                            text.setColor(Color.WHITE);

                            // Adding the text and enabling the button happen together, so every
                            // enabled product button also carries its price text.
                            button.addChild(text);
                            button.setEnabled(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns scene and billing message codes into actions on the activity, holding the activity
     * only through a WeakReference so queued messages do not keep it alive. Once the activity has
     * been collected, every message is dropped, including unknown codes.
     */
    static class PurchaseHandler extends Handler {
        private final WeakReference<Xa_pgwl> activityRef;

        PurchaseHandler(Xa_pgwl activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Handle the message.
         *
         * @param msg the message
         */
        @Override
        public void handleMessage(Message msg) {
            Xa_pgwl activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case EVENT_MENU:
                        activity.showMenu(true);
                        break;
                    // All six product codes go to startPurchase unchanged, and it maps each one to
                    // a product index and an amount.
                    case EVENT_BUY1:
                    case EVENT_BUY2:
                    case EVENT_BUY3:
                    case EVENT_BUY4:
                    case EVENT_BUY5:
                    case EVENT_BUY6:
                        activity.startPurchase(msg.what);
                        break;
                    // Billing could not be set up or queried. After the toast, the page is left by
                    // the same route as the back button.
                    case SCENECALLBACK_BILLINGERROR:
                        AppConfig.showToast(activity, activity.getString(R.string.checkout_unsupport));

                        // The page goes to Xa_s only when accounts are enabled, the user is not a
                        // guest and has not logged out. Any other combination goes to Xa_py.
                        if (AppConfig.accountEnabled && !AppConfig.guestLogin && !AppConfig.loggedOut) {
                            activity.switchActivity(Xa_s.class);
                        } else {
                            activity.switchActivity(Xa_py.class);
                        }
                        break;
                    // initBilling sends this once prices are filled, so refreshPrices can enable
                    // the priced buttons.
                    case SCENECALLBACK_BILLINGCONNECTED:
                        activity.refreshScene();
                        break;
                    // CAMEVENT_CONFIRM shares the exit handling of the back button.
                    case CAMEVENT_CONFIRM:
                    case CAMEVENT_BACK:
                        if (AppConfig.accountEnabled && !AppConfig.guestLogin && !AppConfig.loggedOut) {
                            activity.switchActivity(Xa_s.class);
                        } else {
                            activity.switchActivity(Xa_py.class);
                        }
                        break;
                    // Sent by every failure path in startPurchase and for an unknown product code.
                    // The page stays open so another product can be chosen.
                    case SCENECALLBACK_BILLINGFAILED:
                        AppConfig.showToast(activity, activity.getString(R.string.checkout_failed));
                        break;
                    case SCENECALLBACK_BILLINGSUCCESS:
                        // arg1 and arg2 carry the coin and milage values reported by
                        // PurchaseManager's progress listener. They are formatted into the success
                        // text with Locale.US, and then the activity switches to Xa_c.
                        AppConfig.showToast(activity, String.format(Locale.US, activity.getString(R.string.checkout_success), msg.arg1, msg.arg2));
                        activity.switchActivity(Xa_c.class);
                        break;
                    // Shows the pending toast and stays on the page.
                    case SCENECALLBACK_BILLINGPENDING:
                        AppConfig.showToast(activity, activity.getString(R.string.checkout_pending));
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    /** Scene callback code:  The billing error. */
    private static final int SCENECALLBACK_BILLINGERROR = 2000;
    /** Scene callback code:  The billing connected. */
    private static final int SCENECALLBACK_BILLINGCONNECTED = 2001;
    /** Scene callback code:  The billing failed. */
    private static final int SCENECALLBACK_BILLINGFAILED = 2002;
    /** Scene callback code:  The billing success. */
    private static final int SCENECALLBACK_BILLINGSUCCESS = 2003;
    /**
     * All callback, button and exit codes share one switch in PurchaseHandler, so each value here
     * must differ from every other code in that switch.
     */
    private static final int SCENECALLBACK_BILLINGPENDING = 2004;

    /** 儲值頁面按鈕事件編號. */
    private static final int EVENT_MENU   = 900;
    /**
     * Buttons get the ids EVENT_BUY1 + i, so these six values must stay consecutive and in product
     * order.
     */
    private static final int EVENT_BUY1   = 1001;
    private static final int EVENT_BUY2   = 1002;
    private static final int EVENT_BUY3   = 1003;
    private static final int EVENT_BUY4   = 1004;
    private static final int EVENT_BUY5   = 1005;
    private static final int EVENT_BUY6   = 1006;

    /** 離開儲值頁面事件編號. */
    private static final int CAMEVENT_CONFIRM = 0;
    /**
     * CAMEVENT_BACK is sent by the back button. CAMEVENT_CONFIRM leads to the same exit path in
     * PurchaseHandler.
     */
    private static final int CAMEVENT_BACK = 901;

    /**
     * 儲值商品價格
     */
    private String[] prices = new String[6];

    /**
     * 儲值交易服務.
     */
    private BillingClient billing = null;
    /**
     * initBilling fills this list in button order, so index i is the product for button i.
     * startPurchase and both inventory loops index it directly and expect exactly six entries.
     */
    private List<String> productIds = new ArrayList<>();
    /**
     * Shown while a purchase is launched. It stays open until a failure path, an empty pending
     * store in restorePendingPurchases, or onDestroy dismisses it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Wraps the PurchaseHandler. The billing callbacks and startPurchase send their codes through
     * it.
     */
    private Messenger messenger;

    /**
     * 儲值交易處理程序.
     */
    private PurchaseManager purchaseManager = new PurchaseManager();

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are assigned before super.onCreate, so they already hold these values while
        // the superclass method runs.
        menuEnabled = true;
        keepScreenOn = true;
        bannerEnabled = false;
        pageType = 256 * 1024;

        super.onCreate(savedInstanceState);

        // When gameId is 0 or the activity is restored from saved state, this returns before
        // the handler, scene and billing exist. In that case billing stays null, which
        // onActivityResult and onDestroy allow for.
        if ((AppConfig.gameId == 0) || (savedInstanceState != null)) {
            return;
        }

        // The handler and messenger must exist before the scene, which receives the messenger, and
        // before initBilling, whose callbacks send through it.
        handler = new PurchaseHandler(this);
        messenger = new Messenger(handler);
        sceneView = new PurchaseScene(this, messenger);

        // Add the scene layer to the root layout and initialize the scene
        rootLayout.addView(sceneView, 0);
        // The scene starts before billing, so its disabled buttons already exist when the
        // connected message asks refreshPrices to find them.
        startScene();
        initBilling();
        purchaseManager.bind(this);
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * <p>If the <code>requestCode</code> is not handled by billing then it is passed to the
     * superclass.</p>
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data Intent to send results.
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the activity result to the billing client. If the request has been handled by the
        // client then it returns true.
        if (billing == null || !billing.handleResult(requestCode, resultCode, data)) {
            // The billing client did not handle the activity result so pass it to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // dispose of the billing client
        if (billing != null) {
            // A failure to dispose is only logged, so the reference is still cleared and the
            // dialog is still dismissed.
            try {
                billing.dispose();
            } catch (Exception ex) {
                DebugLog.log(ex);
            }
            // Clearing billing makes any later onActivityResult call go straight to the
            // superclass.
            billing = null;
        }

        // Dismissing the dialog here stops one left open by an unfinished purchase from outliving
        // the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Call superclass.
        super.onDestroy();
    }

    /**
     * Refresh the product buttons.
     */
    private void refreshScene() {
        ((PurchaseScene)sceneView).refreshPrices();
    }

    /**
     * Adds the menu items.
     *
     * @param items The menu items list.
     * @param w ignored; the superclass is called with 5.
     * @param h ignored; the superclass is called with 5.
     *
     * @return the result of the superclass
     */
    @Override
    protected boolean buildMenu(ArrayList<MenuItem> items, int w, int h) {
        MenuItem item;

        // Add music on/off button
        item = new MenuItem();
        // When music is on, the item offers to turn it off, and the other way round. Both ids lead
        // to the same toggle in onMenuItemSelected.
        if (AppConfig.musicEnabled) {
            item.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png", AppConfig.bitmapOptions));
            item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png", AppConfig.bitmapOptions));
            item.setTitle(getString(R.string.menu_txt_musicoff));
            item.setId(R.id.menu_musicoff);
        } else {
            item.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png", AppConfig.bitmapOptions));
            item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png", AppConfig.bitmapOptions));
            item.setTitle(getString(R.string.menu_txt_musicon));
            item.setId(R.id.menu_musicon);
        }
        items.add(item);

        // Add service button
        item = new MenuItem();
        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_service));
        item.setId(R.id.menu_service);
        items.add(item);

        // Add notice button
        item = new MenuItem();
        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_notice));
        item.setId(R.id.menu_notice);
        items.add(item);

        // Add exit button
        item = new MenuItem();
        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_exit));
        item.setId(R.id.menu_exit);
        items.add(item);

        // Four items are added here before the superclass builds the menu.
        return super.buildMenu(items, 5, 5);
    }

    /**
     * Called when a menu item is selected.
     *
     * @param item The menu item that was selected.
     */
    @Override
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getId()) {
            case R.id.menu_exit:
                AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
                break;
            case R.id.menu_language:
                AppConfig.showLanguageDialog(this);
                break;
            case R.id.menu_musicoff:
            case R.id.menu_musicon:
                AppConfig.toggleMusic(this);
                break;
            case R.id.menu_notice:
                AppConfig.returnActivity = getClass();
                switchActivity(Xa_n.class);
                break;
            case R.id.menu_service:
                AppConfig.openService(this, false);
                break;
            default:
                break;
        }

        // The superclass runs for every item, including the ones already handled in the switch
        // above.
        super.onMenuItemSelected(item);
    }

    /**
     * Start the purchase sequence.
     *
     * @param eventId The product button event id.
     */
    private void startPurchase(int eventId) {
        String sku;
        final int amount;

        // Maps the product event to its index in productIds and an amount; for example, EVENT_BUY3
        // (1003) gives productIds.get(2) and amount 11. productIds must already hold six entries.
        // Buttons stay disabled until refreshPrices runs, and that only follows the query in
        // initBilling, so clicks arrive after the list is filled.
        switch (eventId) {
            case EVENT_BUY1:
                sku = productIds.get(0);
                amount = 1;
                break;
            case EVENT_BUY2:
                sku = productIds.get(1);
                amount = 5;
                break;
            case EVENT_BUY3:
                sku = productIds.get(2);
                amount = 11;
                break;
            case EVENT_BUY4:
                sku = productIds.get(3);
                amount = 20;
                break;
            case EVENT_BUY5:
                sku = productIds.get(4);
                amount = 40;
                break;
            case EVENT_BUY6:
                sku = productIds.get(5);
                amount = 80;
                break;
            default:
                // An unknown code is reported as a failed purchase, and nothing is reported to the
                // server or launched.
                DebugLog.sendMessage(messenger, SCENECALLBACK_BILLINGFAILED, 0, 0);
                return;
        }

        // 在背景執行緒回報購買數量
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the main thread, and any error is only logged, so the report never
                    // holds up the purchase. It is sent before the purchase launches, whatever the
                    // purchase's outcome turns out to be.
                    ServerApi.report(2, amount);
                } catch (Exception ex) {
                    DebugLog.log(ex);
                }
                return null;
            }
        };
        task.execute();

        try {
            // Start the purchase
            progressDialog = ProgressDialog.show(Xa_pgwl.this, "", getString(R.string.progress_auth), true, false);
            // The dialog is indeterminate and not cancellable, so it stays until a failure branch
            // below or restorePendingPurchases dismisses it. onActivityResult hands the launch's
            // activity result to billing.handleResult.
            billing.launchPurchase(this, sku, 10001, new BillingClient.PurchaseCallback() {
                @Override
                public void onPurchase(BillingResult result, PurchaseRecord purchase) {
                    // A null result or a null purchase counts as a failure. The dialog is closed
                    // before the failure message is sent.
                    if (purchase == null || result == null) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        DebugLog.sendMessage(messenger, SCENECALLBACK_BILLINGFAILED, 0, 0);
                    } else {
                        // An empty order id is replaced by the package name, a dot and the current
                        // milliseconds, for example <package>.1234567890123. This matters because
                        // removePurchase matches records by order id and drops stored records
                        // whose id is empty.
                        if (purchase.orderId == null || "".equals(purchase.orderId)) {
                            purchase.orderId = getPackageName() + "." + String.valueOf(System.currentTimeMillis());
                        }

                        // 以下回應碼視為交易失敗
                        if (result.getResponseCode() == -1005 || result.getResponseCode() == 1) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            DebugLog.sendMessage(messenger, SCENECALLBACK_BILLINGFAILED, 0, 0);
                        } else {
                            if (result.isFailure()) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                DebugLog.sendMessage(messenger, SCENECALLBACK_BILLINGFAILED, 0, 0);
                            } else {
                                // consume pending purchase
                                savePurchase(purchase);
                                // The purchase was stored just before this call, so a later
                                // restorePendingPurchases, including the one in the next
                                // initBilling, still finds it if consumption does not finish. Each
                                // progress report becomes a success message carrying coin and
                                // milage.
                                purchaseManager.process(Xa_pgwl.this, purchase, false, new PurchaseManager.ProgressListener() {
                                    @Override
                                    public void onProgress(int coin, int milage) {
                                        DebugLog.sendMessage(messenger, SCENECALLBACK_BILLINGSUCCESS, coin, milage);
                                    }
                                });
                                // Starts consuming stored records from record 1. The success path
                                // only closes the dialog when this chain finds the store empty.
                                restorePendingPurchases();
                            }
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // An exception from showing the dialog or launching the purchase is only logged.
            DebugLog.log(ex);
        }
    }

    /**
     * Initialize the billing client.
     */
    private void initBilling() {
        // Store the product ids.
        ProductSku1 productSku1 = new ProductSku1();
        // This order fixes index i for button i, for prices[i] and for the amounts in
        // startPurchase.
        productIds.add(productSku1.get());
        ProductSku2 productSku2 = new ProductSku2();
        productIds.add(productSku2.get());
        ProductSku3 productSku3 = new ProductSku3();
        productIds.add(productSku3.get());
        ProductSku4 productSku4 = new ProductSku4();
        productIds.add(productSku4.get());
        ProductSku5 productSku5 = new ProductSku5();
        productIds.add(productSku5.get());
        ProductSku6 productSku6 = new ProductSku6();
        productIds.add(productSku6.get());

        // Initialize the billing client and set up
        final BillingKeyPart1 keyPart1 = new BillingKeyPart1();
        final BillingKeyPart2 keyPart2 = new BillingKeyPart2();
        final BillingKeyPart3 keyPart3 = new BillingKeyPart3();
        // The key passed to the client is the three parts joined in order 1, 2, 3.
        billing = new BillingClient(this, keyPart1.get() + keyPart2.get() + keyPart3.get());
        try {
            billing.setup(new BillingClient.SetupListener() {
                public void onSetupFinished(BillingResult result) {
                    // A failed setup sends SCENECALLBACK_BILLINGERROR, which shows a toast and
                    // leaves the page.
                    if (!result.isSuccess()) {
                        DebugLog.sendMessage(messenger, SCENECALLBACK_BILLINGERROR, 0, 0);
                    } else {
                        // query details of products
                        billing.queryDetails(true, productIds, new BillingClient.QueryListener() {
                            public void onQueryFinished(BillingResult result, Inventory inventory) {
                                if (result.isFailure()) {
                                    DebugLog.sendMessage(messenger, SCENECALLBACK_BILLINGERROR, 0, 0);
                                } else {
                                    ProductDetails product;
                                    PurchaseRecord purchase;
                                    boolean refreshed = false;

                                    // Products missing from the inventory keep a null price, which
                                    // leaves their buttons disabled.
                                    for (int i = 0; i < 6; i++) {
                                        product = inventory.getDetails(productIds.get(i));
                                        if (product != null) {
                                            prices[i] = product.getPrice();

                                            // Removes every ".00" in the price, so "30.00" shows
                                            // as "30" while "4.99" stays as it is.
                                            prices[i] = prices[i].replace(".00", "");
                                        }
                                    }

                                    // Notify that the billing is connected
                                    DebugLog.sendMessage(messenger, SCENECALLBACK_BILLINGCONNECTED, 0, 0);

                                    // Consume the unconsumed purchase
                                    for (int i = 0; i < 6; i++) {
                                        // Unconsumed purchases found in the inventory are stored
                                        // and processed with a null progress listener. No success
                                        // message or page change follows, and the user is told by
                                        // the continue toast below.
                                        purchase = inventory.getPurchase(productIds.get(i));
                                        if (purchase != null) {
                                            savePurchase(purchase);
                                            purchaseManager.process(Xa_pgwl.this, purchase, false, null);
                                            refreshed = true;
                                        }
                                    }

                                    // Consumes stored records, including any left from earlier
                                    // sessions, even when this query found no unconsumed purchase.
                                    restorePendingPurchases();

                                    if (refreshed) {
                                        AppConfig.showToast(Xa_pgwl.this, getString(R.string.checkout_continue));
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception ex) {
            // A setup exception is treated as a billing error, just like a failed setup result.
            DebugLog.log(ex);
            DebugLog.sendMessage(messenger, SCENECALLBACK_BILLINGERROR, 0, 0);
        }
    }

    /**
     * Records a pending purchase record to shared store.
     *
     * @param purchase The purchase record.
     */
    private void savePurchase(PurchaseRecord purchase) {
        try {
            SharedPreferences.Editor editor;
            // Records are kept per user, so AppConfig.userId 42 uses the file GWPU42. Records are
            // numbered from 1, and GWP_Count holds how many there are.
            SharedPreferences preferences = getSharedPreferences(
                    String.format(Locale.US, "GWPU%d", AppConfig.userId), Context.MODE_PRIVATE);
            // The new record goes in slot count+1. For example, with GWP_Count at 2 it is written
            // under keys ending in _3, and the count becomes 3.
            int count = preferences.getInt("GWP_Count", 0) + 1;

            // Append the purchase record
            editor = preferences.edit();
            editor.putString(String.format(Locale.US, "GWP_oid_%d", count), purchase.orderId);
            editor.putString(String.format(Locale.US, "GWP_pkg_%d", count), purchase.packageName);
            editor.putString(String.format(Locale.US, "GWP_sku_%d", count), purchase.sku);
            editor.putLong(String.format(Locale.US, "GWP_tim_%d", count), purchase.time);
            editor.putInt(String.format(Locale.US, "GWP_sta_%d", count), purchase.state);
            editor.putString(String.format(Locale.US, "GWP_typ_%d", count), purchase.type);
            editor.putString(String.format(Locale.US, "GWP_pld_%d", count), purchase.payload);
            editor.putString(String.format(Locale.US, "GWP_tok_%d", count), purchase.token);
            editor.putString(String.format(Locale.US, "GWP_jsn_%d", count), purchase.json);
            editor.putString(String.format(Locale.US, "GWP_sig_%d", count), purchase.signature);
            editor.putInt("GWP_Count", count);
            // commit writes synchronously, so the record is saved before the caller goes on to
            // process the purchase.
            editor.commit();
        } catch (Exception ex) {
            // A failure here is only logged, and the caller processes the purchase anyway.
            DebugLog.log(ex);
        }
    }

    /**
     * Consumes the first pending purchase record from the shared store.
     *
     */
    private void restorePendingPurchases() {
        try {
            int pending;
            PurchaseRecord purchase;
            SharedPreferences preferences = getSharedPreferences(
                    String.format(Locale.US, "GWPU%d", AppConfig.userId), Context.MODE_PRIVATE);
            // With no records left, the consume chain is finished and the purchase dialog is
            // closed.
            pending = preferences.getInt("GWP_Count", 0);
            if (pending == 0) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } else {
                // Always consumes record 1, the oldest surviving record, because savePurchase
                // appends and removePurchase renumbers the remaining records from 1 in their
                // original order.
                purchase = new PurchaseRecord();
                purchase.orderId = preferences.getString("GWP_oid_1", "");
                purchase.packageName = preferences.getString("GWP_pkg_1", "");
                purchase.sku = preferences.getString("GWP_sku_1", "");
                purchase.time = preferences.getLong("GWP_tim_1", 0);
                purchase.state = preferences.getInt("GWP_sta_1", 0);
                purchase.type = preferences.getString("GWP_typ_1", "");
                purchase.payload = preferences.getString("GWP_pld_1", "");
                purchase.token = preferences.getString("GWP_tok_1", "");
                purchase.json = preferences.getString("GWP_jsn_1", "");
                purchase.signature = preferences.getString("GWP_sig_1", "");

                // onConsumed removes the record by the order id of the purchase it receives,
                // whatever the result. removePurchase then calls back into this method, so records
                // are consumed one at a time until none remain.
                billing.consume(purchase, new BillingClient.ConsumeListener() {
                    public void onConsumed(PurchaseRecord purchase, BillingResult result) {
                        removePurchase(purchase.getOrderId());
                    }
                });
            }
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
    }

    /**
     * Removes a pending purchase record by order ID.
     *
     * @param orderId the order id
     */
    private void removePurchase(String orderId) {
        try {
            SharedPreferences.Editor editor;
            SharedPreferences preferences = getSharedPreferences(
                    String.format(Locale.US, "GWPU%d", AppConfig.userId), Context.MODE_PRIVATE);
            int count = preferences.getInt("GWP_Count", 0);

            // Remove the matching purchase record
            editor = preferences.edit();
            // Only the first record whose order id matches is removed. commit makes that removal
            // visible to the reads that follow.
            for (int i = 0; i < count; i++) {
                if (preferences.getString(String.format(Locale.US, "GWP_oid_%d", i + 1), "").equals(orderId)) {
                    editor.remove(String.format(Locale.US, "GWP_oid_%d", i + 1));
                    editor.remove(String.format(Locale.US, "GWP_pkg_%d", i + 1));
                    editor.remove(String.format(Locale.US, "GWP_sku_%d", i + 1));
                    editor.remove(String.format(Locale.US, "GWP_tim_%d", i + 1));
                    editor.remove(String.format(Locale.US, "GWP_sta_%d", i + 1));
                    editor.remove(String.format(Locale.US, "GWP_typ_%d", i + 1));
                    editor.remove(String.format(Locale.US, "GWP_pld_%d", i + 1));
                    editor.remove(String.format(Locale.US, "GWP_tok_%d", i + 1));
                    editor.remove(String.format(Locale.US, "GWP_jsn_%d", i + 1));
                    editor.remove(String.format(Locale.US, "GWP_sig_%d", i + 1));
                    editor.commit();
                    break;
                }
            }

            // Rebuilds the list from slot 1 to the old count, skipping every slot whose order id
            // is empty, which includes the slot just removed.
            ArrayList<PurchaseRecord> purchases = new ArrayList<>();
            PurchaseRecord purchase;
            for (int i = 0; i < count; i++) {
                String id = preferences.getString(String.format(Locale.US, "GWP_oid_%d", i + 1), "");
                if (!"".equals(id)) {
                    purchase = new PurchaseRecord();
                    purchase.orderId = id;
                    purchase.packageName = preferences.getString(String.format(Locale.US, "GWP_pkg_%d", i + 1), "");
                    purchase.sku = preferences.getString(String.format(Locale.US, "GWP_sku_%d", i + 1), "");
                    purchase.time = preferences.getLong(String.format(Locale.US, "GWP_tim_%d", i + 1), 0);
                    purchase.state = preferences.getInt(String.format(Locale.US, "GWP_sta_%d", i + 1), 0);
                    purchase.type = preferences.getString(String.format(Locale.US, "GWP_typ_%d", i + 1), "");
                    purchase.payload = preferences.getString(String.format(Locale.US, "GWP_pld_%d", i + 1), "");
                    purchase.token = preferences.getString(String.format(Locale.US, "GWP_tok_%d", i + 1), "");
                    purchase.json = preferences.getString(String.format(Locale.US, "GWP_jsn_%d", i + 1), "");
                    purchase.signature = preferences.getString(String.format(Locale.US, "GWP_sig_%d", i + 1), "");
                    purchases.add(purchase);
                }
            }
            // For example, ids A, B and C with B removed give the list [A, C], which is rewritten
            // as records 1 and 2 with GWP_Count set to 2.
            count = purchases.size();

            // Rewrite the remaining purchase records in order
            editor = preferences.edit();
            for (int i = 0; i < count; i++) {
                purchase = purchases.get(i);
                editor.putString(String.format(Locale.US, "GWP_oid_%d", i + 1), purchase.orderId);
                editor.putString(String.format(Locale.US, "GWP_pkg_%d", i + 1), purchase.packageName);
                editor.putString(String.format(Locale.US, "GWP_sku_%d", i + 1), purchase.sku);
                editor.putLong(String.format(Locale.US, "GWP_tim_%d", i + 1), purchase.time);
                editor.putInt(String.format(Locale.US, "GWP_sta_%d", i + 1), purchase.state);
                editor.putString(String.format(Locale.US, "GWP_typ_%d", i + 1), purchase.type);
                editor.putString(String.format(Locale.US, "GWP_pld_%d", i + 1), purchase.payload);
                editor.putString(String.format(Locale.US, "GWP_tok_%d", i + 1), purchase.token);
                editor.putString(String.format(Locale.US, "GWP_jsn_%d", i + 1), purchase.json);
                editor.putString(String.format(Locale.US, "GWP_sig_%d", i + 1), purchase.signature);
            }
            editor.putInt("GWP_Count", count);
            editor.commit();

            // Continues the consume chain with the new record 1. If no order id matched, the
            // records were rewritten unchanged and record 1 is consumed again.
            restorePendingPurchases();
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
    }
}
