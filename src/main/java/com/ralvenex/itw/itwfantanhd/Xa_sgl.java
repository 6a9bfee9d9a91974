/*
 * Builds and runs the single-player menu screen. It draws a 1280 by 720 scene with a nickname and
 * points line, five feature buttons, a menu button and a back button, and each click is sent as a
 * message id to SingleHandler. SingleHandler switches activity, opens a page or, for the start
 * button, checks the network and the closing time and then asks for a game mode. On a fresh start,
 * onCreate creates the handler, the messenger wrapping it and the scene, seeds the stored points,
 * then either asks for a nickname or calls refreshRecords, and finally calls grantFreePoints. Both
 * refreshRecords and grantFreePoints run server calls in AsyncTasks and write their results to the
 * preferences file named by AppConfig.prefsName, which setPointDisplay reads for the shown value;
 * buildMenu and onMenuItemSelected handle the overflow menu.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.graphics.scene.BackButton;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.LayoutRect;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TextLayer;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;
import com.ralvenex.itw.commonlib.net.FreePointInfo;
import com.ralvenex.itw.commonlib.net.RecordResponse;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.game.GameState;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Xa_sgl extends Xa
{
    /**
     * Each id is used both as a scene node id given to setId and as the Message.what value that
     * SingleHandler switches on. They must stay distinct from 0, 900 and 901, which that switch
     * already uses for the back key, the menu button and the back button.
     */
    private static final int MENU_ID_START					= 1001;
    private static final int MENU_ID_RECORD				= 1002;
    private static final int MENU_ID_RANKING				= 1003;
    private static final int MENU_ID_MORE					= 1004;
    private static final int MENU_ID_NICKNAME				= 1005;
    private static final int MENU_ID_FREEPOINT				= 1006;

    /**
     * Loaded from the R.array.record string array in onCreate before refreshRecords runs.
     * refreshRecords turns each name into a "Record_" preference key and a request field, so the
     * field must be filled before that call. It stays null if onCreate ran with saved state.
     */
    private String[]    recordFields = null;

    /**
     * Scene laid out in a 1280 by 720 design space, and every position in buildScene is in that
     * space. Building and later text or blink updates all lock on sceneView, so changes to the
     * layer tree are serialised.
     */
    protected class SingleScene extends SceneLayer
    {
        /**
         * Node id of the info text layer, which setPointDisplay finds with findById. It lies apart
         * from the menu ids and from 900 and 901, so lookups cannot hit a button.
         */
        protected final int infoId		= 4000;

        public SingleScene(Xa activity, Messenger messenger)
        {
            // Passes the design size and the messenger that onCreate wraps around SingleHandler.
            super(activity, 1280, 720, messenger);

            synchronized(sceneView)
            {
                // Builds the tree while holding the same sceneView lock that the update methods
                // take.
                buildScene();
            }
        }

        @Override
        protected void buildScene()
        {
            // A fresh root replaces any earlier tree. Every node below is added to it, and
            // super.buildScene is called only once the tree is complete.
            rootLayer = new ImageLayer();

            // 主畫面背景
            ImageLayer layer = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
            // The scale divides the design size by the outWidth and outHeight held in
            // AppConfig.bitmapOptions, so it relies on those values describing this image. For
            // example, a 640 by 360 image gets a scale of 2.0 on both axes and fills the screen
            // exactly.
            layer.setScale(1280.0f/AppConfig.bitmapOptions.outWidth, 720.0f/AppConfig.bitmapOptions.outHeight, 0, 0);
            layer.setOpaque(true);
            layer.setPosition(0, 0);
            rootLayer.addChild(layer);

            // 個人資訊
            LayoutRect region = new LayoutRect(240, 120, 800, 100);

            TextLayer textLayer = new TextLayer("", region.getBounds());
            textLayer.setAnchor(0.5f, 0.5f);
            textLayer.setPosition(region.getCenterX(), region.getCenterY());
            // setPointDisplay locates this layer only by infoId. If a different id is used here,
            // the info line is never filled.
            textLayer.setId(infoId);
            textLayer.setColor(Color.WHITE);
            textLayer.setShadow(1.0f, 0, 1.0f, Color.GRAY);
            textLayer.setTextSize(40.0f);
            textLayer.setMultiLine(true, 12.0f);
            rootLayer.addChild(textLayer);

            // Fills the empty text at once with the stored points, since -1 means read them from
            // preferences. The method locks sceneView again while the constructor already holds
            // that lock, which works because Java monitors are re-entrant.
            setPointDisplay(-1);

            // 單人玩-開始遊戲
            BackButton button = new BackButton(AppConfig.singleAssets.loadBitmap("single_startbtn.png", AppConfig.bitmapOptions), AppConfig.singleAssets.loadBitmap("single_startbtn2.png", AppConfig.bitmapOptions));
            // The five feature buttons share one row at y 240, with x centres 206, 423, 640, 857
            // and 1079. These are about 217 apart and centred on the screen middle at 640, and
            // anchor (0.5, 0) puts each x at the button's horizontal centre.
            button.setPosition(206, 240);
            button.setAnchor(0.5f, 0);
            // stopStartBlink looks this node up by MENU_ID_START and casts it to BackButton, so it
            // must stay a BackButton.
            button.setId(MENU_ID_START);
            button.setPressScale(1.1f);
            button.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent tevent)
                {
                    // Forwards the node id through sendMessage, and SingleHandler's switch on
                    // msg.what decides the action. The other feature buttons and the back button
                    // use the same pattern.
                    sendMessage(tevent.getId());
                }
            });
            rootLayer.addChild(button, 100);
            registerButton(button);

            // 單人玩-個人遊戲紀錄
            button = new BackButton(AppConfig.singleAssets.loadBitmap("single_recordbtn.png", AppConfig.bitmapOptions), AppConfig.singleAssets.loadBitmap("single_recordbtn2.png", AppConfig.bitmapOptions));
            button.setPosition(423, 240);
            button.setAnchor(0.5f, 0);
            button.setId(MENU_ID_RECORD);
            button.setPressScale(1.1f);
            button.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent tevent)
                {
                    sendMessage(tevent.getId());
                }
            });
            rootLayer.addChild(button, 100);
            registerButton(button);

            // 單人玩-本日排名
            button = new BackButton(AppConfig.singleAssets.loadBitmap("single_rankbtn.png", AppConfig.bitmapOptions), AppConfig.singleAssets.loadBitmap("single_rankbtn2.png", AppConfig.bitmapOptions));
            button.setPosition(640, 240);
            button.setAnchor(0.5f, 0);
            button.setId(MENU_ID_RANKING);
            button.setPressScale(1.1f);
            button.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent tevent)
                {
                    sendMessage(tevent.getId());
                }
            });
            rootLayer.addChild(button, 100);
            registerButton(button);

            // 單人玩-更多遊戲
            SceneBase mbutton = new SceneBase(AppConfig.singleAssets.loadBitmap("single_morebtn.png", AppConfig.bitmapOptions), AppConfig.singleAssets.loadBitmap("single_morebtn2.png", AppConfig.bitmapOptions));
            mbutton.setPosition(857, 240);
            mbutton.setAnchor(0.5f, 0);
            mbutton.setId(MENU_ID_MORE);
            mbutton.setPressScale(1.1f);
            mbutton.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent tevent)
                {
                    sendMessage(tevent.getId());
                }
            });
            rootLayer.addChild(mbutton, 100);
            registerButton(mbutton);

            // 單人玩-免費遊戲點數
            button = new BackButton(AppConfig.singleAssets.loadBitmap("single_freepoint.png", AppConfig.bitmapOptions), AppConfig.singleAssets.loadBitmap("single_freepoint2.png", AppConfig.bitmapOptions));
            button.setPosition(1079, 240);
            button.setAnchor(0.5f, 0);
            button.setId(MENU_ID_FREEPOINT);
            button.setPressScale(1.1f);
            button.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent tevent)
                {
                    sendMessage(tevent.getId());
                }
            });
            rootLayer.addChild(button, 100);
            registerButton(button);

            // 左下方選單鈕
            mbutton = new SceneBase(AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions), AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
            // Anchor (0, 1) at (0, 720) pins the menu button's bottom-left corner to the screen's
            // bottom-left corner.
            mbutton.setPosition(0, 720);
            mbutton.setAnchor(0.0f, 1.0f);
            // The id 900 is set, but this click does not send it and posts showMenu straight away
            // instead.
            mbutton.setId(900L);
            mbutton.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent tevent)
                {
                    // Posted so that showMenu runs on handler's thread. The same action is also
                    // reachable as message 900.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showMenu(true);
                        }
                    });
                }
            });
            rootLayer.addChild(mbutton, 100);
            registerButton(mbutton);

            // 返回按鈕
            button = new BackButton(AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions), AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions));
            // Anchor (1, 1) at (1280, 720) pins the back button's bottom-right corner to the
            // screen's bottom-right corner. Its id 901 reaches SingleHandler and shares the switch
            // to Xa_w with the back key.
            button.setPosition(1280, 720);
            button.setAnchor(1.0f, 1.0f);
            button.setId(901L);
            button.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent tevent)
                {
                    sendMessage(tevent.getId());
                }
            });
            rootLayer.addChild(button, 100);
            registerButton(button);

            // 廣告
            AppConfig.addBanner(rootLayer, AppConfig.bannerItems, 8, new Rect(0, 110, 1280, 625), null);

            super.buildScene();
        }

        // 顯示個人資訊
        public void setPointDisplay(long point)
        {
            if(point < 0)
            {
                try
                {
                    SharedPreferences prefs = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);

                    point = AppConfig.decodeLong(prefs.getString("Record_Point", AppConfig.encodeLong(10000L)));
                }
                catch(Exception e)
                {
                    DebugLog.log(e);
                }
            }

            // Changes the text under the sceneView lock used for building, and skips quietly if
            // the tree has no info layer.
            synchronized(sceneView)
            {
                TextLayer layer = (TextLayer) rootLayer.findById(infoId);
                if(layer != null)
                {
                    // Locale.US keeps the number formatting the same whatever the device locale
                    // is.
                    layer.setText(String.format(Locale.US, activity.getString(R.string.singleplayinfo),
                                                                        AppConfig.nickname,
                                                                        point));
                }
            }
        }

        // 停止閃爍
        public void stopStartBlink()
        {
            synchronized(sceneView)
            {
                BackButton button = (BackButton) rootLayer.findById(MENU_ID_START);
                if (button != null)
                {
                    button.stopBlink();
                }
            }
        }
    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep the activity from
     * being collected. Once the reference is cleared, every message goes to the base Handler.
     */
    static class SingleHandler extends Handler
    {
        private final WeakReference<Xa_sgl> activity;

        SingleHandler(Xa_sgl activity)
        {
            this.activity = new WeakReference<Xa_sgl>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Xa_sgl theActivty = activity.get();
            // handled becomes true only for a live activity, and only the default case resets it.
            // Unknown ids therefore fall through to Handler.handleMessage.
            boolean handled = false;

            if (theActivty != null)
            {
                // Defaults to true, so a closeTime that cannot be parsed counts as open unless
                // AppConfig.isClosed is set.
                boolean isOpen = true;

                handled = true;

                switch (msg.what)
                {
                    // Case 0 has no break, so the back key and the back button (901) both switch
                    // to Xa_w.
                    case 0:
                        // 返回鍵
                    case 901:
                        // 返回按鈕
                        theActivty.switchActivity(Xa_w.class);
                        break;

                    case 900:
                        // 選單鈕
                        theActivty.showMenu(true);
                        break;

                    case MENU_ID_START:
                        // A networkState of 0 refuses the start only when
                        // AppConfig.networkRequired is also set. In that case the blink stops and
                        // an alert is shown.
                        if(AppConfig.networkState == 0 && AppConfig.networkRequired)
                        {
                            // 需要網路連線
                            ((SingleScene) theActivty.sceneView).stopStartBlink();

                            AppConfig.showAlert(theActivty, theActivty.getString(R.string.app_name), theActivty.getString(R.string.neednetwork));
                            break;
                        }

                        // 檢查伺服器時間
                        try
                        {
                            Calendar cal = Calendar.getInstance();

                            // closeTime must match the pattern of a compact date and a time
                            // separated by a literal T. It is parsed in the device's default time
                            // zone, and a mismatch throws into the catch below.
                            cal.setTime(new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(AppConfig.closeTime));

                            // Play is open only while the close time is still in the future, so
                            // equal times count as closed.
                            isOpen = cal.getTimeInMillis() > System.currentTimeMillis();
                        }
                        catch(Exception e)
                        {
                            DebugLog.log(e);
                        }

                        // Either the isClosed flag or a passed close time opens page 13 instead of
                        // the mode dialog.
                        if( AppConfig.isClosed || ! isOpen )
                        {
                            // 休假日
                            ((SingleScene) theActivty.sceneView).stopStartBlink();

                            AppConfig.openPage(theActivty, 13);
                        }
                        else
                        {
                            // 選擇模式
                            try
                            {
                                SharedPreferences prefs = theActivty.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);

                                // Reads the last chosen mode from "SingleFanTanMode" (default 0)
                                // and clamps it to 0 through 2, the three spinner entries. A
                                // stored 5 or -1 becomes 0.
                                GameState.mode = prefs.getLong("SingleFanTanMode", 0);

                                if(GameState.mode >= 3 || GameState.mode < 0)
                                {
                                    GameState.mode = 0;
                                }
                            }
                            catch(Exception e)
                            {
                                DebugLog.log(e);
                            }

                            // 選項輸入
                            final View   optionView = LayoutInflater.from(theActivty).inflate(R.layout.optionsingleopen, null);

                            // The entry order fixes the numbering: positions 0, 1 and 2 become
                            // GameState.mode 0, 1 and 2. Reordering the entries changes which mode
                            // value each label stores.
                            String[]    FTMsgs = new String[] {
                                                                theActivty.getString(R.string.option_txt_normal),
                                                                theActivty.getString(R.string.option_txt_circular),
                                                                theActivty.getString(R.string.option_txt_break)
                                                             };
                            Spinner spinnerView = optionView.findViewById(R.id.mode);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(theActivty, android.R.layout.simple_spinner_item, FTMsgs);

                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            spinnerView.setAdapter(adapter);
                            // Preselects the stored mode, and the clamp above keeps the index
                            // within the three entries.
                            spinnerView.setSelection((int) GameState.mode);

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                            params.gravity = Gravity.CENTER;
                            optionView.setLayoutParams(params);

                            // Build the dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(theActivty);

                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setTitle(R.string.app_name);
                            builder.setView(optionView);

                            // OK reads the selection again from optionView, clamps it, saves it
                            // and then switches to FanTanActivity. getSelectedItemPosition returns
                            // -1 when nothing is selected, and the check maps that to 0.
                            builder.setPositiveButton(R.string.alert_dlg_ok,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            Spinner spinnerView = optionView.findViewById(R.id.mode);

                                            // 取得選擇的模式
                                            GameState.mode = spinnerView.getSelectedItemPosition();

                                            if(GameState.mode >= 3 || GameState.mode < 0)
                                            {
                                                GameState.mode = 0;
                                            }

                                            try
                                            {
                                                SharedPreferences prefs = theActivty.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();

                                                editor.putLong("SingleFanTanMode", GameState.mode);
                                                // apply writes asynchronously. GameState.mode
                                                // is already set in memory, so the game does not
                                                // wait for the write.
                                                editor.apply();
                                            }
                                            catch(Exception e)
                                            {
                                                DebugLog.log(e);
                                            }

                                            // 開始遊戲
                                            theActivty.switchActivity(FanTanActivity.class);
                                        }
                                    });

                            // Cancel only stops the blink. GameState.mode keeps the value loaded
                            // above, and nothing is saved.
                            builder.setNegativeButton(R.string.alert_dlg_cancel,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            ((SingleScene) theActivty.sceneView).stopStartBlink();
                                        }
                                    });

                            // Create and show the dialog
                            try
                            {
                                // A failure to show the dialog is only logged.
                                builder.show();
                            }
                            catch(Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                        break;

                    case MENU_ID_RECORD:
                        // 個人遊戲紀錄
                        theActivty.switchActivity(Xa_sglrc.class);
                        break;

                    case MENU_ID_RANKING:
                        // 本日排名
                        theActivty.switchActivity(Xa_sglrk.class);
                        break;

                    case MENU_ID_MORE:
                        // 更多遊戲
                        AppConfig.openPage(theActivty, 1);
                        break;

                    case MENU_ID_NICKNAME:
                        // 更換暱稱
                        AppConfig.showNicknameDialog(theActivty, false, new AppConfig.NicknameListener()
                        {
                            @Override
                            public void onNicknameSet(boolean changed)
                            {
                                // 暱稱更動的話, 更新個人資訊
                                ((SingleScene) theActivty.sceneView).setPointDisplay(-1);
                            }
                        });
                        break;

                    case MENU_ID_FREEPOINT:
                        // 免費遊戲點數
                        theActivty.switchActivity(FreePointActivity2.class);
                        break;

                    default:
                        handled = false;
                        break;
                }
            }

            if(! handled)
                super.handleMessage(msg);
        }
    }

    /**
     * The base-class flags are set before super.onCreate so they are in place when it runs.
     * pageType and pageConfig are read from constants, not computed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        menuEnabled = true;
        keepScreenOn = true;
        bannerEnabled = false;
        pageType = 1L;

        pageConfig = AppConfig.defaultScreenType;

        super.onCreate(savedInstanceState);

        // AppConfig.gameId of 0 ends setup right after super.onCreate.
        if(AppConfig.gameId == 0)
            return;     // 錯誤不再執行

        // All of the setup below runs only without saved state. When saved state is present, no
        // handler, scene, record sync or free-point check is set up here.
        if(savedInstanceState == null)
        {
            // Must happen before refreshRecords, which iterates recordFields.
            recordFields = DebugLog.resources.getStringArray(R.array.record);

            // The handler must exist before the Messenger wraps it and before the scene is built,
            // because the scene's buttons send through that messenger.
            handler = new SingleHandler(this);

            Messenger messenger = new Messenger(this.handler);

            sceneView = new SingleScene(this, messenger);

            // Index 0 places the scene below the layout's other children, so they are drawn on top
            // of it.
            rootLayout.addView(sceneView, 0);

            startScene();

            // 確定個人資訊正確
            SharedPreferences prefs;

            try
            {
                prefs = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);

                // An empty "Record_Point" is seeded with encoded 10000, the same default the
                // readers fall back to. Stored and displayed points therefore agree from the first
                // run.
                if(prefs.getString("Record_Point", "").length() == 0)
                {
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("Record_Point", AppConfig.encodeLong(10000L));
                    editor.apply();
                }
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }

            // With no nickname, records are refreshed only after the nickname dialog completes.
            // Otherwise refreshRecords runs now, and if it started no request (interval not
            // reached, no update flag, or an exception) runStartupCheck runs instead.
            if (AppConfig.nickname.length() == 0)
            {
                // 未輸入暱稱, 請先輸入用戶暱稱
                AppConfig.showNicknameDialog(this, true, new AppConfig.NicknameListener()
                {
                    @Override
                    public void onNicknameSet(boolean changed)
                    {
                        // 暱稱更動的話, 更新個人資訊
                        SingleScene scene = (SingleScene) sceneView;

                        scene.setPointDisplay(-1);
                        refreshRecords();
                    }
                });
            }
            else if (! refreshRecords())
            {
                AppConfig.runStartupCheck(this, 1);
            }

            // Runs on both branches above, independent of the nickname and record sync.
            grantFreePoints();
        }
    }

    // 免費配分
    private void grantFreePoints()
    {
        try
        {
            SharedPreferences prefs = getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);

            if (prefs.getInt("Record_Free", 1) <= 0)
                return;

            // The key comes from preferences, not AppConfig.userKey, and the task below captures
            // it.
            String  userKey = prefs.getString("UserKey", "");

            if (userKey.length() == 0)
                return;

            // AsyncTask must be started from the main thread, and posting through a main-looper
            // handler ensures that. The delay is 1000 ms.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AsyncTask<Void, Void, FreePointInfo> task = new AsyncTask<Void, Void, FreePointInfo>()
                    {
                        @Override
                        protected FreePointInfo doInBackground(Void... voids)
                        {
                            return fetchSubRecord();
                        }

                        @Override
                        protected void onPostExecute(FreePointInfo prePoint)
                        {
                            handleSubRecord(prePoint);
                        }

                        protected FreePointInfo fetchSubRecord(Void... v)
                        {
                            FreePointInfo  record = null;

                            try
                            {
                                record = ServerApi.fetchFreePoints(userKey);
                            }
                            catch(Exception e)
                            {
                                DebugLog.log(e);
                            }

                            return record;
                        }

                        protected void handleSubRecord(FreePointInfo record)
                        {
                            if (record != null)
                            {
                                if (record.message.length() > 0)
                                {
                                    // 顯示訊息
                                    AppConfig.showToast(Xa_sgl.this, record.message);
                                }

                                SharedPreferences prefs;

                                try
                                {
                                    prefs = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);

                                    SharedPreferences.Editor editor = prefs.edit();

                                    // 更新
                                    if (0 < record.points)
                                    {
                                        String preText = prefs.getString("Record_Point", AppConfig.encodeLong(10000L));
                                        long    oldPoint = AppConfig.decodeLong(preText);

                                        oldPoint = oldPoint + record.points;
                                        editor.putString("Record_Point", AppConfig.encodeLong(oldPoint));

                                        ((SingleScene) sceneView).setPointDisplay(oldPoint);

                                        AppConfig.showToast(Xa_sgl.this, getString(R.string.pointincome));
                                    }

                                    // "Record_Free" is cleared for every reply that arrived, even
                                    // one with no points, so the grant is not requested again.
                                    editor.putInt("Record_Free", 0);
                                    editor.apply();
                                }
                                catch (Exception e)
                                {
                                    DebugLog.log(e);
                                }
                            }
                        }
                    };

                    task.execute();
                }
            }, 1000);
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Returns true only when it started a sync request. That happens when the time saved in
     * "SingleRecord_Check" is older than AppConfig.recordCheckInterval (5000 ms when
     * DebugLog.debug is set) or when "SingleRecord_Update" is true. The request carries every
     * recordFields value plus AppConfig.userKey. The reply is parsed into the same RecordResponse
     * and the check time is stamped; codes 100 to 102 clear the update flag. Code 101 with action
     * 2 asks which copy to keep, and action 3 applies the server copy.
     */
    private boolean refreshRecords()
    {
        try
        {
            SharedPreferences prefs = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);

            if (prefs != null)
            {
                long lastCheck = prefs.getLong("SingleRecord_Check", 0);

                // With no saved check, lastCheck is 0, so the difference equals the current time
                // and the first run always sends a request.
                if ((System.currentTimeMillis() - lastCheck) > (DebugLog.debug ? 5000 : AppConfig.recordCheckInterval)
                        || prefs.getBoolean("SingleRecord_Update", false))
                {
                    // 參數設定
                    Map<String, String> items = new HashMap<>();

                    for (String s : recordFields)
                    {
                        if (s.equals("Nickname"))
                        {
                            // 會員暱稱
                            items.put(s, prefs.getString("Record_" + s, ""));
                        }
                        else
                        {
                            // Fields other than Nickname are decoded from their stored form and
                            // sent as decimal strings.
                            items.put(s, String.valueOf(AppConfig.decodeLong(prefs.getString("Record_" + s, ""))));
                        }
                    }

                    // Put after the loop, so it replaces any "UserKey" entry the loop may have
                    // added.
                    items.put("UserKey", AppConfig.userKey);

                    // Final so that the tasks and dialog callbacks below can all share it. Its
                    // records map is what the request sends, and the reply is parsed back into
                    // this same object.
                    final RecordResponse data = new RecordResponse(items);

                    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
                    {
                        @Override
                        protected String doInBackground(Void... voids)
                        {
                            return fetchRecordResponse();
                        }

                        @Override
                        protected void onPostExecute(String responseText)
                        {
                            applyResponse(responseText);
                        }

                        protected String fetchRecordResponse(Void... v)
                        {
                            String responseText = null;

                            try
                            {
                                responseText = ServerApi.request(0, AppConfig.userKey, data.records);
                            }
                            catch(Exception e)
                            {
                                DebugLog.log(e);
                            }

                            return responseText;
                        }

                        protected void applyResponse(String responseText)
                        {
                            if (responseText != null)
                            {
                                try
                                {
                                    // data acts as the SAX handler, so parsed values land in its
                                    // fields. A parse failure is only logged, and the code below
                                    // goes on with whatever was filled in.
                                    Xml.parse(responseText, data);
                                }
                                catch(Exception e)
                                {
                                    DebugLog.log(e);
                                }

                                SharedPreferences prefs;

                                try
                                {
                                    prefs = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
                                    if (prefs != null)
                                    {
                                        SharedPreferences.Editor editor = prefs.edit();

                                        // The check time is stamped for every non-null reply, but
                                        // only codes 100, 101 and 102 clear the update flag. With
                                        // any other code a set flag stays set, so the next call
                                        // sends again without waiting for the interval.
                                        if(data.code.equals("100") || data.code.equals("101") || data.code.equals("102"))
                                            editor.putBoolean("SingleRecord_Update", false);
                                        editor.putLong("SingleRecord_Check", System.currentTimeMillis());
                                        editor.apply();
                                    }
                                }
                                catch(Exception e)
                                {
                                    DebugLog.log(e);
                                }

                                if(data.code.equals("101"))
                                {
                                    // The dialog cannot be cancelled, so the user must pick one
                                    // button. OK applies the server copy through applyServerData,
                                    // and the keepLocal button sends the records back and stores
                                    // the key.
                                    if(data.action == 2)
                                    {
                                        // 同步本機資料到伺服器同步
                                        try
                                        {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Xa_sgl.this);

                                            builder.setTitle(R.string.app_name);
                                            builder.setMessage(data.message);
                                            builder.setCancelable(false);
                                            builder.setIcon(R.drawable.icon_neutral);
                                            builder.setPositiveButton(R.string.alert_dlg_ok, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    applyServerData(data);
                                                }
                                            });
                                            builder.setNegativeButton(CommonResources.strings.keepLocal, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // 傳送本地連線金鑰
                                                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
                                                    {
                                                        @Override
                                                        protected Void doInBackground(Void... voids)
                                                        {
                                                            return saveUserKey();
                                                        }

                                                        protected Void saveUserKey(Void... v)
                                                        {
                                                            try
                                                            {
                                                                // Runs on a worker thread. It takes the UserKey now
                                                                // in data.records, sends data.records with request
                                                                // type 3 under that key, and then saves the key, and
                                                                // an exception skips the remaining steps.
                                                                AppConfig.userKey = data.records.get("UserKey");

                                                                // 同步紀錄到伺服器同步
                                                                ServerApi.request(3, AppConfig.userKey, data.records);

                                                                SharedPreferences prefs = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
                                                                if (prefs != null)
                                                                {
                                                                    SharedPreferences.Editor editor = prefs.edit();

                                                                    editor.putString("UserKey", AppConfig.userKey);
                                                                    editor.apply();
                                                                }
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                DebugLog.log(e);
                                                            }

                                                            return null;
                                                        }
                                                    };

                                                    task.execute();
                                                }
                                            });
                                            builder.show();
                                        }
                                        catch (Exception e)
                                        {
                                            DebugLog.log(e);
                                        }
                                    }
                                    else if(data.action == 3)
                                    {
                                        applyServerData(data);
                                    }
                                }
                            }
                        }
                    };

                    task.execute();

                    return true;
                }
            }
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * Copies a server record set into local state: UserKey and Nickname go into AppConfig, every
     * entry goes into a "Record_" preference, and the Point value is shown on screen. A type 1
     * request is then sent in the background. Its callers run it on the main thread (the dialog's
     * OK and refreshRecords' action 3 path), so it can update the scene directly.
     */
    private void applyServerData(final RecordResponse  data)
    {
        SharedPreferences prefs;

        try
        {
            prefs = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                AppConfig.userKey = data.records.get("UserKey");
                // Saved under "UserKey", the key grantFreePoints reads. The loop below also writes
                // it as "Record_UserKey" when the map holds it.
                editor.putString("UserKey", AppConfig.userKey);

                AppConfig.nickname = data.records.get("Nickname");

                // The nickname and the key are kept as text; every other value goes through
                // Long.valueOf. One that does not parse as a long jumps to the catch before apply,
                // so none of the edits in this pass is stored.
                Iterator<Map.Entry<String, String>> it = data.records.entrySet().iterator();

                while (it.hasNext())
                {
                    Map.Entry<String, String> entry = it.next();
                    String value = entry.getValue();

                    // For example, the entry ("Point", "12000") is saved as "Record_Point" holding
                    // encodeLong(12000), the form that setPointDisplay decodes.
                    editor.putString("Record_" + entry.getKey(), entry.getKey().equals("Nickname") || entry.getKey().equals("UserKey") ? value : AppConfig.encodeLong(Long.valueOf(value)));
                }

                editor.apply();

                ((SingleScene) sceneView).setPointDisplay(Long.valueOf(data.records.get("Point")));

                // Request type 1 carries no records and is sent only after the local copy has been
                // applied.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        return sendRecords();
                    }

                    protected Void sendRecords(Void... v)
                    {
                        try
                        {
                            ServerApi.request(1, AppConfig.userKey, null);
                        }
                        catch(Exception e)
                        {
                            DebugLog.log(e);
                        }

                        return null;
                    }
                };

                task.execute();
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Adds five items in order: a music toggle labelled with the opposite of the current state,
     * then service, notice, nickname and exit. It then hands them to the base with 3 and 3 in
     * place of the given layout and count.
     */
    @Override
    protected boolean buildMenu(ArrayList<MenuItem> items, int layout, int count)
    {
        MenuItem    item;

        // 音樂開關
        item = new MenuItem();

        // When music is on, the item offers turning it off and carries menu_musicoff. Both music
        // ids reach the same toggle in onMenuItemSelected.
        if(AppConfig.musicEnabled)
        {
            item.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png", AppConfig.bitmapOptions));
            item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png", AppConfig.bitmapOptions));
            item.setTitle(getString(R.string.menu_txt_musicoff));
            item.setId(R.id.menu_musicoff);
        }
        else
        {
            item.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png", AppConfig.bitmapOptions));
            item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png", AppConfig.bitmapOptions));
            item.setTitle(getString(R.string.menu_txt_musicon));
            item.setId(R.id.menu_musicon);
        }

        items.add(item);

        // 客服中心
        item = new MenuItem();

        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_service));
        item.setId(R.id.menu_service);

        items.add(item);

        // 最新消息
        item = new MenuItem();

        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_notice));
        item.setId(R.id.menu_notice);

        items.add(item);

        // 更改暱稱
        item = new MenuItem();

        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_nickname.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_nickname2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_changenick));
        item.setId(R.id.menu_nickname);

        items.add(item);

        // 離開遊戲
        item = new MenuItem();

        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_exit));
        item.setId(R.id.menu_exit);

        items.add(item);

        return super.buildMenu(items, 3, 3);
    }

    /**
     * Every item, whether matched here or not, is also passed to super.onMenuItemSelected
     * afterwards.
     */
    @Override
    public void onMenuItemSelected(MenuItem item)
    {
        switch (item.getId())
        {
            // menu_musicon falls through to menu_musicoff, so either id toggles music, whichever
            // label the menu showed.
            case R.id.menu_musicon:

            case R.id.menu_musicoff:
                AppConfig.toggleMusic(this);
                break;

            case R.id.menu_language:
                AppConfig.showLanguageDialog(this);
                break;

            case R.id.menu_nickname:
                // As in SingleHandler, the info line is reloaded from preferences once the
                // nickname dialog reports back.
                AppConfig.showNicknameDialog(this, false, new AppConfig.NicknameListener()
                {
                    @Override
                    public void onNicknameSet(boolean changed)
                    {
                        // 暱稱更動的話, 更新個人資訊
                        ((SingleScene) sceneView).setPointDisplay(-1);
                    }
                });
                break;

            case R.id.menu_service:
                AppConfig.openService(this, false);
                break;

            case R.id.menu_notice:
                // AppConfig.returnActivity is set to this class before switching to Xa_n.
                AppConfig.returnActivity = getClass();
                switchActivity(Xa_n.class);
                break;

            case R.id.menu_exit:
                AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
                break;
        }

        super.onMenuItemSelected(item);
    }
}
