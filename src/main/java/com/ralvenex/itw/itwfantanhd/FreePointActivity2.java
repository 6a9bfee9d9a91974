/*
 * Runs the free-points page: on a first start it loads the button images, marks which reward slots
 * are claimable, builds a FreePointScene and creates a RewardManager keyed by a string built from
 * AppConfig values. Scene buttons send integer codes through a Messenger to MessageHandler, which
 * calls showRewardDialog, showWatchAd, showMenu or switchActivity. RewardManager reports back
 * through rewardListener, which enables or disables scene buttons by id (slot + 1000, or 1101 for
 * the watch-ad button) and forwards each ad result as message 1102. onRewardResult then shows
 * toasts, counts completed ads in shared preferences and, five seconds later, fetches points from
 * ServerApi on an AsyncTask and adds them to the stored "Record_Point" value. Pause, resume, back
 * and destroy are passed to the RewardManager whenever one exists.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.LayoutRect;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TextLayer;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.net.FreePointInfo;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * 免费积分页面
 */
public class FreePointActivity2 extends Xa {
    /**
     * Wraps MessageHandler so the scene and rewardListener both reach the main-thread dispatch in
     * MessageHandler; it stays null unless the first-start branch of onCreate runs, and
     * onAdFinished checks it before doing anything.
     */
    private Messenger messenger;// 消息传递器
    /**
     * Bit mask where bit n is set while onAdLoaded reports flag n as selected; for example flags 4
     * and 6 selected give 16 + 64 = 80, and the watch-ad button stays enabled while the mask is
     * above zero.
     */
    private int selectedFlags = 0;// 广告选择标志
    private RewardManager rewardManager = null;// 奖励管理
    /**
     * Indexed directly by slot number, so 13 entries cover slots 0 to 12; onCreate only fills
     * slots 3, 4, 5, 6, 7 and 12, and both the startup scan and showRewardDialog begin at slot 1.
     */
    private boolean[] claimableSlots = new boolean[13];// 是否可以领取
    /**
     * Indices 0 to 2 are passed together to every reward button's SceneBase constructor and index
     * 3 is the tag image hung under each button; all four are recycled in onDestroy.
     */
    private Bitmap[] pointImages = new Bitmap[4];// 图片
    /**
     * Indexed by slot number; buildScene uses the formatted freepointtag string instead for any
     * slot at or beyond the array's length.
     */
    private String[] pointNames = null;// 奖励项名称
    /**
     * Callbacks from RewardManager; each one checks sceneView or messenger first, because after a
     * restore neither is created.
     */
    private RewardManager.RewardListener rewardListener = new RewardManager.RewardListener() {
        // 选择广告
        @Override
        public void onAdLoaded(int flag, boolean selected) {
            // Without a scene there is no button to update, so the selection mask is not changed
            // either.
            if (sceneView != null) {
                if (selected) {
                    // Example: flag 5 selected sets bit 32, so a mask of 16 becomes 48.
                    selectedFlags |= (1 << flag);
                } else {
                    // Clears only this flag's bit; other selected flags keep the watch-ad button
                    // enabled.
                    selectedFlags &= (~(1 << flag));
                }
                // 设置观看广告按钮是否可用
                ((FreePointScene) sceneView).setWatchAdEnabled(selectedFlags > 0);
            }
        }

        // Re-reads the used-up state with false as the third argument and enables button flag +
        // 1000 only when the slot is still claimable and locked is true; flag 7 maps to button
        // 1007, and flags of 13 or more are ignored.
        @Override
        public void onSlotAvailabilityChanged(int flag, boolean locked) {
            if (sceneView != null && flag < claimableSlots.length) {
                // 设置按钮状态
                claimableSlots[flag] = !AppConfig.isSlotUsedUp(FreePointActivity2.this, flag, false);
                // 设置奖励按钮是否可用
                ((FreePointScene) sceneView).setItemEnabled(flag + 1000, claimableSlots[flag] && locked);
            }
        }

        // 收集广告收益
        @Override
        public void onAdFinished(int flag, boolean success, boolean complete) {
            // messenger exists only after a first start, so on a restored page the result is
            // dropped entirely.
            if (messenger != null) {
                if (flag < claimableSlots.length) {
                    if (success) {
                        // This is the only isSlotUsedUp call in the class that passes true, and it
                        // is made only after a successful ad; a failed ad leaves the stored flag
                        // as it was.
                        claimableSlots[flag] = !AppConfig.isSlotUsedUp(FreePointActivity2.this, flag, true);// 领取后更新可领取标记
                    }
                    // A slot that is no longer claimable has its button disabled here; turning it
                    // back on happens only through onSlotAvailabilityChanged.
                    if (!claimableSlots[flag]) {
                        // 设置按钮不可使用
                        ((FreePointScene) sceneView).setItemEnabled(flag + 1000, false);
                    }
                }
                try {
                    // arg1 carries success and arg2 carries complete as 1 or 0; MessageHandler
                    // turns them back into booleans for onRewardResult, so the toasts and
                    // preference writes run on the handler's thread rather than inside the
                    // callback.
                    messenger.send(Message.obtain(null, 1102, success ? 1 : 0, complete ? 1 : 0));
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All of these are assigned before super.onCreate is called; pageType is 8 * 1024, that is
        // 8192.
        menuEnabled = true;
        keepScreenOn = true;
        bannerEnabled = false;
        pageType = 8 * 1024;
        pageConfig = AppConfig.freePointSceneType;
        super.onCreate(savedInstanceState);
        // The scene, the reward manager and the images are only built on a first start with a
        // non-zero gameId. After a restore, none of them are created, and the null checks in
        // the other lifecycle methods cover that case.
        if (AppConfig.gameId != 0 && savedInstanceState == null) {
            // 初始化图片
            for (int index = 0; index < 3; index++) {
                // Loads freepointbtn0.png, freepointbtn1.png and freepointbtn2.png into indices 0
                // to 2; Locale.US keeps the digit in each name ASCII.
                pointImages[index] = AppConfig.imageLoader.loadBitmap(String.format(Locale.US, "freepointbtn%d.png", index), AppConfig.bitmapOptions);
            }
            // Index 3 holds the tag image drawn under every reward button.
            pointImages[3] = AppConfig.imageLoader.loadBitmap("freepointtag.png", AppConfig.bitmapOptions);
            // 初始化奖励项名称
            pointNames = DebugLog.resources.getStringArray(DebugLog.debug ? R.array.freepointdebug : R.array.freepoint);
            // 本地调试用
            if (DebugLog.debug) {
                // Forcing all six slot flags on must come before the claimable checks below and
                // before buildScene, which reads the same flags to decide which buttons to create.
                AppConfig.slot12Enabled = true;
                AppConfig.slot4Enabled = true;
                AppConfig.slot6Enabled = true;
                AppConfig.slot7Enabled = true;
                AppConfig.slot5Enabled = true;
                AppConfig.slot3Enabled = true;
            }
            // Each entry is true only when its slot flag is on and the slot is not used up; slots
            // not listed here keep false.
            claimableSlots[12] = AppConfig.slot12Enabled && !AppConfig.isSlotUsedUp(this, 12, false);// 领取设置
            claimableSlots[4] = AppConfig.slot4Enabled && !AppConfig.isSlotUsedUp(this, 4, false);// 领取设置
            claimableSlots[6] = AppConfig.slot6Enabled && !AppConfig.isSlotUsedUp(this, 6, false);// 领取设置
            claimableSlots[7] = AppConfig.slot7Enabled && !AppConfig.isSlotUsedUp(this, 7, false);// 领取设置
            claimableSlots[5] = AppConfig.slot5Enabled && !AppConfig.isSlotUsedUp(this, 5, false);// 领取设置
            claimableSlots[3] = AppConfig.slot3Enabled && !AppConfig.isSlotUsedUp(this, 3, false);// 领取设置
            // 初始化消息处理器
            handler = new MessageHandler(this);
            // The messenger has to exist before the scene is built, since FreePointScene takes it
            // in its constructor and sends every button code through it.
            messenger = new Messenger(handler);
            // 创建场景
            sceneView = new FreePointScene(this, messenger);
            // Inserted at child index 0, so the scene sits beneath any other child views of
            // rootLayout.
            rootLayout.addView(sceneView, 0);
            startScene();
            // 初始化收益
            String rewardKey = String.format(Locale.US, "%s@%s_0_%d_%s", AppConfig.rewardPrefix, AppConfig.rewardChannel,
                    AppConfig.gameId, AppConfig.userKey);
            rewardManager = new RewardManager(this, rewardKey, rewardListener);
            // Only the slots whose AppConfig flags are on are enabled in the manager, the same
            // flags that decide which buttons buildScene creates.
            if (AppConfig.slot3Enabled) {
                rewardManager.enableSlot3();
            }
            if (AppConfig.slot4Enabled) {
                rewardManager.enableSlot4();
            }
            if (AppConfig.slot6Enabled) {
                rewardManager.enableSlot6();
            }
            if (AppConfig.slot7Enabled) {
                rewardManager.enableSlot7();
            }
            if (AppConfig.slot12Enabled) {
                rewardManager.enableSlot12();
            }
            if (AppConfig.slot5Enabled) {
                rewardManager.enableSlot5();
            }
            // 显示任务提示
            int index = 1;
            // Any claimable slot from 1 to 12 shows the task hint. If there is none, message 901
            // is sent, which opens Xa_sgl just like the back button.
            while (index < claimableSlots.length && !claimableSlots[index]) {
                index++;
            }
            // index reaches 13 only when no slot from 1 to 12 is claimable.
            if (index < claimableSlots.length) {
                AppConfig.showToast(this, getString(R.string.freepoint));
            } else {
                AppConfig.showToast(this, getString(R.string.no_rewardvideo));
                // Code 901 goes through MessageHandler, which calls switchActivity with Xa_sgl.
                DebugLog.sendMessage(messenger, 901, 0, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // 销毁收益管理
        if (rewardManager != null) {
            // The manager is torn down before the images are recycled and before super.onDestroy
            // runs.
            rewardManager.destroy();
        }
        // 释放图片资源
        for (int index = 0; index < pointImages.length; index++) {
            if (pointImages[index] != null) {
                pointImages[index].recycle();
                pointImages[index] = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // 收益管理暂停
        if (rewardManager != null) {
            // The manager is paused before super.onPause, and in onResume it is resumed before
            // super.onResume, so it always changes state first.
            rewardManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (rewardManager != null) {
            rewardManager.resume();
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is offered to the manager first; the default back handling runs only when there is
        // no manager or handleBackPressed returns false.
        if (rewardManager == null || !rewardManager.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    // 观看广告按钮的处理
    protected void showWatchAd() {
        // Reached through code 1101 from the watch-ad button; nothing happens on a restored page
        // without a manager.
        if (rewardManager != null) {
            rewardManager.showWatchAd();
        }
    }

    // 收益回调消息
    protected void onRewardResult(boolean success, boolean complete) {
        // A failed ad does nothing at all; a successful but incomplete one shows the noclickpoint
        // toast only and adds nothing to Record_Free, while a complete one adds one to it; both
        // successful cases schedule the point fetch below.
        if (success) {
            if (!complete) {
                AppConfig.showToast(this, getString(R.string.noclickpoint));// 提示
            } else {
                AppConfig.showToast(this, getString(R.string.delaypoint));// 提示
                // 设置广告次数记录
                try {
                    SharedPreferences preferences = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
                    SharedPreferences.Editor tmpEditor = preferences.edit();
                    // Record_Free defaults to 0 when absent; a stored 2 becomes 3.
                    int freeCount = preferences.getInt("Record_Free", 0) + 1;
                    tmpEditor.putInt("Record_Free", freeCount);
                    tmpEditor.apply();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
            // 收集广告收益
            final Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, FreePointInfo>() {
                        @Override
                        protected FreePointInfo doInBackground(Void... params) {
                            // Runs off the main thread, which keeps the network call in fetchInfo
                            // off the UI.
                            return fetchInfo(params);
                        }

                        @Override
                        protected void onPostExecute(FreePointInfo info) {
                            applyInfo(info);
                        }

                        protected FreePointInfo fetchInfo(Void... params) {
                            FreePointInfo info = null;
                            try {
                                // Any exception is logged and leaves info null, and applyInfo then
                                // changes nothing, including Record_Free.
                                info = ServerApi.fetchFreePoints(AppConfig.userKey);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                            return info;
                        }

                        protected void applyInfo(FreePointInfo info) {
                            if (info != null) {
                                if (info.message.length() > 0) {
                                    AppConfig.showToast(FreePointActivity2.this, info.message);// 提示
                                }
                                try {
                                    // 设置积分
                                    SharedPreferences preferences = getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
                                    SharedPreferences.Editor tmpEditor = preferences.edit();
                                    // Points are added only when positive; a missing record
                                    // defaults to the encoded 10000, so a first credit of 50
                                    // stores 10050.
                                    if (0 < info.points) {
                                        long record = AppConfig.decodeLong(preferences.getString("Record_Point", AppConfig.encodeLong(10000L)));
                                        record += info.points;
                                        tmpEditor.putString("Record_Point", AppConfig.encodeLong(record));
                                        // 更新显示
                                        ((FreePointScene) sceneView).updateRecordPoint(record);
                                        // 提示
                                        AppConfig.showToast(FreePointActivity2.this, getString(R.string.pointincome));
                                    }
                                    // Record_Free goes back to 0 on every non-null reply, even one
                                    // with no points, so it only counts completed ads since the
                                    // last answer from the server.
                                    tmpEditor.putInt("Record_Free", 0);
                                    // apply writes in the background; the new values are visible
                                    // to later reads of the same SharedPreferences straight away.
                                    tmpEditor.apply();
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }
                            }
                        }
                    }.execute();
                }
            };
            handler.postDelayed(runnable, 5000L);
        }
    }

    @Override
    protected boolean buildMenu(ArrayList<MenuItem> items, int numColumns, int numRows) {
        // Adds four items, a music toggle, service, notice and exit, and passes a fixed 5 by 5
        // grid to super instead of the numColumns and numRows it received.
        MenuItem item = new MenuItem();
        // While music is on the item offers to turn it off, and the other way round; both ids lead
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
        item = new MenuItem();
        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_service));
        item.setId(R.id.menu_service);
        items.add(item);
        item = new MenuItem();
        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_notice));
        item.setId(R.id.menu_notice);
        items.add(item);
        item = new MenuItem();
        item.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
        item.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
        item.setTitle(getString(R.string.menu_txt_exit));
        item.setId(R.id.menu_exit);
        items.add(item);
        // 设置菜单
        return super.buildMenu(items, 5, 5);
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getId()) {
            case R.id.menu_musicoff:
            case R.id.menu_musicon:
                // 音乐开关
                AppConfig.toggleMusic(this);
                break;
            case R.id.menu_language:
                AppConfig.showLanguageDialog(this);
                break;
            case R.id.menu_notice:
                // The current class is recorded before Xa_n opens.
                AppConfig.returnActivity = getClass();
                switchActivity(Xa_n.class);
                break;
            case R.id.menu_service:
                // The second argument is false here.
                AppConfig.openService(this, false);
                break;
            case R.id.menu_exit:
                // Xr_n and Xa_b are passed to confirmExit as they stand.
                AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
                break;
        }
        // The base handler runs after every item, whether or not a case above matched.
        super.onMenuItemSelected(item);
    }

    /**
     * Rechecks the used-up state before asking, so a slot spent since the page was built has its
     * button disabled instead of opening the dialog; message codes 1002 to 1012 arrive here as
     * slots 2 to 12.
     */
    private void showRewardDialog(final int slot) {
        // Only slots 1 to 12 are accepted, which matches the size of claimableSlots.
        if (slot >= 1 && slot < claimableSlots.length) {
            // 设置奖励按钮状态
            claimableSlots[slot] = !AppConfig.isSlotUsedUp(this, slot, false);
            if (!claimableSlots[slot]) {
                ((FreePointScene) sceneView).setItemEnabled(slot + 1000, false);// 不能点击
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.rewardnotice);
                // The cancel listener is empty, so cancel only closes the dialog and loads no ad.
                builder.setNegativeButton(getString(R.string.alert_dlg_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(getString(R.string.alert_dlg_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The ad for this slot is requested only after the user confirms; the
                        // outcome comes back later through rewardListener.
                        rewardManager.showReward(slot);// 加载广告
                    }
                });
                try {
                    // Any exception from show is logged and the dialog simply does not appear.
                    builder.show();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it alive; once it
     * is gone, every message goes straight to super.handleMessage.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<FreePointActivity2> activityRef;

        MessageHandler(FreePointActivity2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FreePointActivity2 activity = activityRef.get();
            if (activity != null) {
                // Cases that return skip super.handleMessage, while the reward-slot codes and
                // unknown codes break out and still reach it.
                switch (msg.what) {
                    case 0:
                    // Both 0 and 901 (the back button) open Xa_sgl.
                    case 901:
                        activity.switchActivity(Xa_sgl.class);
                        return;
                    case 900:
                        activity.showMenu(true);
                        return;
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                    case 1006:
                    case 1007:
                    case 1008:
                    case 1009:
                    case 1010:
                    case 1011:
                    case 1012:
                        // Subtracting 1000 turns the button id into the slot number; 1007 opens
                        // the dialog for slot 7.
                        activity.showRewardDialog(msg.what - 1000);
                        break;
                    case 1101:
                        activity.showWatchAd();
                        return;
                    case 1102:
                        // Any value above zero counts as true, matching the 1 or 0 packed in
                        // onAdFinished.
                        activity.onRewardResult(msg.arg1 > 0, msg.arg2 > 0);
                        return;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 免费积分场景
     */
    protected class FreePointScene extends SceneLayer {
        /**
         * Id of the text layer that updateRecordPoint looks up to rewrite the points line.
         */
        protected final int infoId = 4000;

        /**
         * Every position in buildScene is in this fixed 1280 by 720 design space.
         */
        public FreePointScene(Xa activity, Messenger messenger) {
            super(activity, 1280, 720, messenger);
            // Building the scene holds the sceneView lock, the same lock the enable and update
            // methods take.
            synchronized (sceneView) {
                buildScene();
            }
        }

        @Override // 初始化场景
        protected void buildScene() {
            // 背景图
            rootLayer = new ImageLayer();
            // The scale divides the 1280 by 720 design size by outWidth and outHeight of the
            // shared AppConfig.bitmapOptions, read straight after loading common.jpg; a 640 by 360
            // image gives 2.0 on both axes.
            ImageLayer background = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
            background.setScale(1280.0f / AppConfig.bitmapOptions.outWidth, 720.0f / AppConfig.bitmapOptions.outHeight, 0.0f, 0.0f);
            background.setOpaque(true);
            background.setPosition(0, 0);
            rootLayer.addChild(background);
            // 信息
            LayoutRect tempRect = new LayoutRect(240, 130, 800, 100);
            TextLayer info = new TextLayer("", tempRect.getBounds());
            info.setAnchor(0.5f, 0.5f);
            info.setPosition(tempRect.getCenterX(), tempRect.getCenterY());
            info.setId(infoId);
            info.setColor(Color.WHITE);
            info.setShadow(1.0f, 0.0f, 1.0f, Color.GRAY);
            info.setTextSize(40.0f);
            info.setMultiLine(true, 12.0f);
            rootLayer.addChild(info);
            // A negative argument makes updateRecordPoint read the stored record, so the line
            // shows the saved total as soon as the scene is built.
            updateRecordPoint(-1L);// 更新信息
            // posCount counts only slots 4, 5 and 6, and the watch-ad button is added only when it
            // is above zero; slots 3, 7 and 12 get buttons without counting.
            int posCount = 0;
            ArrayList<Integer> posItems = new ArrayList<>();
            if (AppConfig.slot4Enabled) {
                ++posCount;
                posItems.add(1004);
            }
            if (AppConfig.slot7Enabled) {
                posItems.add(1007);
            }
            if (AppConfig.slot12Enabled) {
                posItems.add(1012);
            }
            if (AppConfig.slot3Enabled) {
                posItems.add(1003);
            }
            if (AppConfig.slot5Enabled) {
                ++posCount;
                posItems.add(1005);
            }
            try {
                // Shuffles the order of the slots added so far; slot 6 is appended after the
                // shuffle, so when enabled it always takes the last position.
                Collections.shuffle(posItems);
            } catch (Exception e) {
                DebugLog.log(e);
            }
            if (AppConfig.slot6Enabled) {
                ++posCount;
                posItems.add(1006);
            }
            // 按数量排列奖励按钮
            Point[] positions;
            float scale;
            // At most six ids can be added above, so the cap of 10 does not bind here; with no ids
            // count is 0, the default ten-point layout is picked and the loop below creates no
            // buttons.
            int count = posItems.size() > 10 ? 10 : posItems.size();// 最多显示10个
            // Layouts up to four use one row at larger scale; from five on they use two rows at y
            // 490 and y 290, e.g. five buttons put two at y 490 and three at y 290.
            switch (count) {
                case 1:
                    scale = 1.6f;
                    positions = new Point[1];
                    positions[0] = new Point(640, 370);
                    break;
                case 2:
                    scale = 1.5f;
                    positions = new Point[2];
                    positions[0] = new Point(390, 375);
                    positions[1] = new Point(890, 375);
                    break;
                case 3:
                    scale = 1.2f;
                    positions = new Point[3];
                    positions[0] = new Point(280, 385);
                    positions[1] = new Point(640, 385);
                    positions[2] = new Point(1000, 385);
                    break;
                case 4:
                    scale = 1;
                    positions = new Point[4];
                    positions[0] = new Point(210, 385);
                    positions[1] = new Point(496, 385);
                    positions[2] = new Point(784, 385);
                    positions[3] = new Point(1070, 385);
                    break;
                case 5:
                    scale = 1;
                    positions = new Point[5];
                    positions[0] = new Point(440, 490);
                    positions[1] = new Point(840, 490);
                    positions[2] = new Point(300, 290);
                    positions[3] = new Point(640, 290);
                    positions[4] = new Point(980, 290);
                    break;
                case 6:
                    scale = 1;
                    positions = new Point[6];
                    positions[0] = new Point(300, 490);
                    positions[1] = new Point(640, 490);
                    positions[2] = new Point(980, 490);
                    positions[3] = new Point(300, 290);
                    positions[4] = new Point(640, 290);
                    positions[5] = new Point(980, 290);
                    break;
                case 7:
                    scale = 1;
                    positions = new Point[7];
                    positions[0] = new Point(300, 490);
                    positions[1] = new Point(640, 490);
                    positions[2] = new Point(980, 490);
                    positions[3] = new Point(210, 290);
                    positions[4] = new Point(496, 290);
                    positions[5] = new Point(784, 290);
                    positions[6] = new Point(1070, 290);
                    break;
                case 8:
                    scale = 1;
                    positions = new Point[8];
                    positions[0] = new Point(210, 490);
                    positions[1] = new Point(496, 490);
                    positions[2] = new Point(784, 490);
                    positions[3] = new Point(1070, 490);
                    positions[4] = new Point(210, 290);
                    positions[5] = new Point(496, 290);
                    positions[6] = new Point(784, 290);
                    positions[7] = new Point(1070, 290);
                    break;
                case 9:
                    scale = 0.8f;
                    positions = new Point[9];
                    positions[0] = new Point(210, 490);
                    positions[1] = new Point(496, 490);
                    positions[2] = new Point(784, 490);
                    positions[3] = new Point(1070, 490);
                    positions[4] = new Point(190, 290);
                    positions[5] = new Point(418, 290);
                    positions[6] = new Point(640, 290);
                    positions[7] = new Point(862, 290);
                    positions[8] = new Point(1090, 290);
                    break;
                default:
                    scale = 0.8f;
                    positions = new Point[10];
                    positions[0] = new Point(190, 490);
                    positions[1] = new Point(418, 490);
                    positions[2] = new Point(640, 490);
                    positions[3] = new Point(862, 490);
                    positions[4] = new Point(1090, 490);
                    positions[5] = new Point(190, 290);
                    positions[6] = new Point(418, 290);
                    positions[7] = new Point(640, 290);
                    positions[8] = new Point(862, 290);
                    positions[9] = new Point(1090, 290);
                    break;
            }
            // Stops at the smaller of the list size and 10, which always equals the length of
            // positions chosen above.
            for (int index = 0; index < posItems.size() && index < 10; index++) {
                final SceneBase button = new SceneBase(pointImages[0], pointImages[1], pointImages[2]);
                button.setPosition(positions[index].x, positions[index].y);
                button.setAnchor(0.5f, 0.5f);
                button.setChildrenTouchable(false);
                // The id equals the message code, so the click handler can send event.getId()
                // straight to MessageHandler.
                button.setId(posItems.get(index).intValue());
                // Starts disabled; onSlotAvailabilityChanged enables it once the manager reports
                // the slot.
                button.setEnabled(false);
                button.setScale(scale);
                button.setClickListener(new ClickListener() {
                    // Kept per button: a click less than 5000 ms after the last accepted one shows
                    // the progress_update toast and sends nothing.
                    long lastClickTime = 0;

                    @Override
                    public void onClick(TouchEvent event) {
                        if (System.currentTimeMillis() - lastClickTime > 5000) {
                            lastClickTime = System.currentTimeMillis();
                            AppConfig.playClickSound();// 播放音效
                            FreePointScene.this.sendMessage(event.getId());// 发送指令
                        } else {
                            AppConfig.showToast(FreePointActivity2.this, FreePointActivity2.this.getString(R.string.progress_update));// 提示
                        }
                    }
                });
                rootLayer.addChild(button, 100);
                registerButton(button);
                // 标签图
                ImageLayer tag = new ImageLayer(pointImages[3]);
                tag.setOpaque(false);
                tag.setAnchor(0.5f, 0.4f);
                // Centred horizontally on the button's bottom edge, with the 0.4 vertical anchor
                // placing the tag partly over the button.
                tag.setPosition(button.getWidth() / 2, button.getHeight());
                button.addChild(tag);
                // 标签文字
                tempRect.setBounds(0, 0, tag.getWidth(), tag.getHeight());
                String defaultName = String.format(Locale.US, activity.getString(R.string.freepointtag), posItems.get(index) - 1000);
                // Uses the slot's name from pointNames when the slot number is within the array;
                // with ten names, slot 12 falls back to defaultName.
                String text = (posItems.get(index) - 1000 < pointNames.length) ? pointNames[posItems.get(index) - 1000] : defaultName;
                TextLayer freeTag = new TextLayer(text, tempRect.getBounds());
                freeTag.setAnchor(0.5f, 0.5f);
                freeTag.setPosition(tempRect.getCenterX(), tempRect.getCenterY());
                freeTag.setColor(Color.BLACK);
                freeTag.setShadow(1.0f, 0.0f, 1.0f, Color.LTGRAY);
                freeTag.setFontScale(0.7f);
                tag.addChild(freeTag);
            }
            // 观看广告按钮
            if (posCount > 0) {
                SceneBase advButton = new SceneBase(AppConfig.localeAssets.loadBitmap("watchad.png", AppConfig.bitmapOptions),
                        AppConfig.localeAssets.loadBitmap("watchad2.png", AppConfig.bitmapOptions),
                        AppConfig.localeAssets.loadBitmap("watchad3.png", AppConfig.bitmapOptions));
                // Anchored by its top-right corner 5 px in from the right edge.
                advButton.setPosition(1275, 115);
                advButton.setAnchor(1.0f, 0.0f);
                // 1101 is the id that setWatchAdEnabled looks up and that MessageHandler routes to
                // showWatchAd.
                advButton.setId(1101L);
                advButton.setEnabled(false);
                advButton.setClickListener(new ClickListener() {
                    long lastClickTime = 0;

                    @Override
                    public void onClick(TouchEvent event) {
                        // This button uses a 3000 ms window instead of the 5000 ms one on the
                        // reward buttons.
                        if (System.currentTimeMillis() - lastClickTime > 3000) {
                            lastClickTime = System.currentTimeMillis();
                            AppConfig.playClickSound();// 播放音效
                            FreePointScene.this.sendMessage(event.getId());// 发送指令
                        } else {
                            AppConfig.showToast(FreePointActivity2.this, FreePointActivity2.this.getString(R.string.progress_update));// 提示
                        }
                    }
                });
                rootLayer.addChild(advButton, 100);
                registerButton(advButton);
            }
            // 菜单按钮
            SceneBase button = new SceneBase(AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
            // Anchored at the bottom-left corner of the design space.
            button.setPosition(0, 720);
            button.setAnchor(0.0f, 1.0f);
            button.setId(900L);
            button.setClickListener(new ClickListener() {
                @Override
                public void onClick(TouchEvent event) {
                    // Posts a runnable to the activity's handler instead of sending code 900, so
                    // the click sound and the menu both run inside that runnable.
                    FreePointActivity2.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppConfig.playClickSound();// 播放音效
                            FreePointActivity2.this.showMenu(true);// 显示菜单
                        }
                    });
                }
            });
            rootLayer.addChild(button, 100);
            registerButton(button);
            // 返回按钮
            button = new SceneBase(AppConfig.imageLoader.loadBitmap("backbtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("backbtn2.png", AppConfig.bitmapOptions));
            // Anchored at the bottom-right corner; its code 901 opens Xa_sgl through
            // MessageHandler.
            button.setPosition(1280, 720);
            button.setAnchor(1.0f, 1.0f);
            button.setId(901L);
            button.setClickListener(new ClickListener() {
                @Override
                public void onClick(TouchEvent event) {
                    AppConfig.playClickSound();// 播放音效
                    FreePointScene.this.sendMessage(event.getId());// 发送指令
                }
            });
            rootLayer.addChild(button, 100);
            registerButton(button);
            AppConfig.addBanner(rootLayer, AppConfig.bannerItems, 8, new Rect(0, 160, 1280, 620), null);
            // The base buildScene runs after every child and button has been added and registered.
            super.buildScene();
        }

        // 设置观看广告按钮是否有效
        public void setWatchAdEnabled(boolean enabled) {
            // When no slot 4, 5 or 6 is enabled the watch-ad button was never created, findById
            // returns null and the call does nothing.
            synchronized (sceneView) {
                SceneBase button = (SceneBase) rootLayer.findById(1101L);
                if (button != null) {
                    button.setEnabled(enabled);
                }
            }
        }

        // 设置奖励按钮是否有效
        public void setItemEnabled(int msgType, boolean enabled) {
            synchronized (sceneView) {
                // The int code is widened to long to match the long ids given to the buttons.
                SceneBase button = (SceneBase) rootLayer.findById((long) msgType);
                if (button != null) {
                    button.setEnabled(enabled);
                }
            }
        }

        // 更新积分显示
        public void updateRecordPoint(long record) {
            // A negative value means read the stored record; a missing key gives the encoded
            // 10000, and if reading throws, record stays negative and that value is shown.
            if (record < 0) {
                try {
                    SharedPreferences preferences = FreePointActivity2.this.getSharedPreferences(AppConfig.prefsName, MODE_PRIVATE);
                    record = AppConfig.decodeLong(preferences.getString("Record_Point", AppConfig.encodeLong(10000L)));
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
            synchronized (sceneView) {
                // infoId is the id given to the text layer in buildScene.
                TextLayer info = (TextLayer) rootLayer.findById(infoId);
                if (info != null) {
                    // Formats singleplayinfo with the nickname and the record, using Locale.US so
                    // the number keeps ASCII digits.
                    info.setText(String.format(Locale.US, activity.getString(R.string.singleplayinfo), AppConfig.nickname, record));
                }
            }
        }
    }
}
