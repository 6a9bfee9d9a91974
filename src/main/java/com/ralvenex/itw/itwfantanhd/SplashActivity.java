/*
 * Runs the app's launch screen. onCreate fills the static CommonResources, AlertDialogRes and
 * AppConfig slots with this app's resource ids and built values, moves an older preference profile
 * across once, records the screen metrics, opens the scene and fantan packages and shows an
 * animated SplashView. It then starts three AsyncTasks. One connects Tapjoy. One loads the device,
 * session and battery state and then sets the volatile loaded flag. One runs loadResources, waits
 * up to 5 seconds for that flag, pads the splash by the load duration and then calls openMenu.
 * AppConfig.prefsName and DebugLog.resources must be set before the preference reads and
 * migrateProfile use them.
 */
package com.ralvenex.itw.itwfantanhd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.StrictMode;
import android.util.DisplayMetrics;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.graphics.scene.AnimationPlayer;
import com.ralvenex.itw.commonlib.graphics.scene.FrameAnimation;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.status.BatteryReporter;
import com.ralvenex.itw.commonlib.status.BatteryStatus;
import com.ralvenex.itw.commonlib.ui.AlertDialogRes;
import com.ralvenex.itw.commonlib.ui.AppTextStyles;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Splash activity built on Xa; once background loading finishes it switches to Xa_sgl through
 * openMenu.
 */
public class SplashActivity extends Xa {
    /**
     * Order matters in this method. The resource ids and AppConfig values are assigned before
     * super.onCreate. AppConfig.prefsName is built before any SharedPreferences lookup uses it.
     * DebugLog.resources is set before migrateProfile reads a string array through it. The three
     * AsyncTasks start last, after the splash scene is on screen.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppConfig.threadCount = 5;

        // Each assignment stores one of this app's resource ids in a static slot of
        // CommonResources; the same pattern continues below for drawables, layouts, ids, arrays
        // and the raw scene.
        CommonResources.strings.appName = R.string.app_name;
        CommonResources.strings.noNetwork = R.string.nonetwork;
        CommonResources.strings.sayThank = R.string.say_thank;
        CommonResources.strings.defaultMarquee = R.string.default_marquee;
        CommonResources.strings.language = R.string.language;
        CommonResources.strings.versionCode = R.string.versioncode;
        CommonResources.strings.progressExit = R.string.progress_exit;

        CommonResources.strings.alertUserAgreementTitle = R.string.alert_dlg_useragreementtitle;
        CommonResources.strings.alertRuleTitle = R.string.alert_dlg_ruletitle;
        CommonResources.strings.alertOk = R.string.alert_dlg_ok;
        CommonResources.strings.alertChangeLanguage = R.string.alert_dlg_changelanguage;
        CommonResources.strings.alertCancel = R.string.alert_dlg_cancel;
        CommonResources.strings.alertRateNow = R.string.alert_dlg_ratenow;
        CommonResources.strings.alertExitTitle = R.string.alert_dlg_exittitle;
        CommonResources.strings.alertExitAppMsg = R.string.alert_dlg_exitappmsg;
        CommonResources.strings.alertRateLater = R.string.alert_dlg_ratelater;
        CommonResources.strings.alertTrace = R.string.alert_dlg_trace;
        CommonResources.strings.alertStack = R.string.alert_dlg_stack;
        CommonResources.strings.alertEnable = R.string.alert_dlg_enable;
        CommonResources.strings.alertDisable = R.string.alert_dlg_disable;

        CommonResources.strings.myRankTitle = R.string.myrank_txt_title;
        CommonResources.strings.myRankHint1 = R.string.myrank_txt_hint1;
        CommonResources.strings.myRankHint2 = R.string.myrank_txt_hint2;

        CommonResources.strings.errorService1 = R.string.error_service1;
        CommonResources.strings.errorService2 = R.string.error_service2;
        CommonResources.strings.errorService3 = R.string.error_service3;
        CommonResources.strings.errorService4 = R.string.error_service4;
        CommonResources.strings.errorService5 = R.string.error_service5;
        CommonResources.strings.errorService = R.string.error_service;
        CommonResources.strings.titleService = R.string.title_service;
        CommonResources.strings.titleLanguage = R.string.title_language;

        CommonResources.strings.tipsNickname = R.string.tips_nickname;
        CommonResources.strings.tipsTapjoy = R.string.tips_tapjoy;
        CommonResources.strings.tipsServer = R.string.tips_server;
        CommonResources.strings.tipsConnect = R.string.tips_connect;
        CommonResources.strings.tipsPayment = R.string.tips_payment;
        CommonResources.strings.tipsService = R.string.tips_service;
        CommonResources.strings.tipsSingleGame = R.string.tips_singlegame;
        CommonResources.strings.tipsOption = R.string.tips_option;
        CommonResources.strings.tipsSavingMode = R.string.tips_savingmode;
        CommonResources.strings.keepLocal = R.string.keep_local;

        CommonResources.drawables.empty = R.drawable.empty;
        CommonResources.drawables.iconHappy = R.drawable.icon_happy;
        CommonResources.drawables.iconNeutral = R.drawable.icon_neutral;
        CommonResources.drawables.iconSad = R.drawable.icon_sad;
        CommonResources.drawables.iconSys1 = R.drawable.icon_sys1;
        CommonResources.drawables.iconSys2 = R.drawable.icon_sys2;
        CommonResources.drawables.iconSys3 = R.drawable.icon_sys3;
        CommonResources.drawables.iconSys4 = R.drawable.icon_sys4;
        CommonResources.drawables.iconSys5 = R.drawable.icon_sys5;

        CommonResources.layouts.language = R.layout.language;
        CommonResources.layouts.nickname = R.layout.nickname;
        CommonResources.layouts.service = R.layout.service;
        CommonResources.layouts.notify = R.layout.notify;

        CommonResources.ids.language = R.id.language;
        CommonResources.ids.nickname = R.id.nickname;
        CommonResources.ids.contact = R.id.contact;
        CommonResources.ids.service = R.id.service;
        CommonResources.ids.message = R.id.message;
        CommonResources.ids.adBanner = R.id.ADBANNERID;

        CommonResources.arrays.languageArray = R.array.language;
        CommonResources.arrays.serviceArray = R.array.service;

        CommonResources.raws.scene = R.raw.scene;

        // AlertDialogRes gets the layout, view ids and animation style of this app's alert dialog
        // in the same way.
        AlertDialogRes.layout = R.layout.alertdialog;
        AlertDialogRes.title = R.id.title;
        AlertDialogRes.icon = R.id.icon;
        AlertDialogRes.message = R.id.message;
        AlertDialogRes.body = R.id.body;
        AlertDialogRes.positive = R.id.positive;
        AlertDialogRes.negative = R.id.negative;
        AlertDialogRes.neutral = R.id.neutral;
        AlertDialogRes.animationStyle = R.style.PauseDialogAnimation;

        // Each builder's build() result is stored once in AppConfig; textStyleCurrent later starts
        // out as the title style.
        AppConfig.textStyleSmall = new AppTextStyles.SmallTextStyle().build();
        AppConfig.textStyleLarge = new AppTextStyles.LargeTextStyle().build();
        AppConfig.textStyleDefault = new AppTextStyles.DefaultTextStyle().build();
        AppConfig.textStyleBold = new AppTextStyles.BoldTextStyle().build();
        AppConfig.textStyleTitle = new AppTextStyles.TitleTextStyle().build();
        AppConfig.prefsName = new AppTextStyles.PrefsNameBuilder().build();
        AppConfig.tapjoyKey = new AppTextStyles.TapjoyKeyBuilder().build();
        AppConfig.hintTextStyle = new AppTextStyles.HintTextStyle().build();
        AppConfig.textStyleNote = new AppTextStyles.NoteTextStyle().build();
        AppConfig.edition = new AppTextStyles.EditionBuilder().build();
        // A non-empty "Edition" value saved in preferences replaces the built default edition. An
        // empty or missing value (default "") keeps the default, and a failed read is only logged.
        try {
            SharedPreferences prefs = getSharedPreferences(AppConfig.prefsName,
                    Context.MODE_PRIVATE);
            String ed = prefs.getString("Edition", "");
            if (ed.length() > 0) {
                AppConfig.edition = ed;
            }
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
        AppConfig.storeName = new AppTextStyles.StoreNameBuilder().build();
        AppConfig.marketName = new AppTextStyles.MarketNameBuilder().build();

        AppConfig.textStyleCurrent = AppConfig.textStyleTitle;
        // One options object is shared by every bitmap load in this file; inScaled lets density
        // scaling apply and inPurgeable marks the decoded pixels as purgeable.
        AppConfig.bitmapOptions = new BitmapFactory.Options();
        AppConfig.bitmapOptions.inScaled = true;
        AppConfig.bitmapOptions.inPurgeable = true;

        // DebugLog.resources must be set here, before migrateProfile reads R.array.record through
        // it and before the display metrics are taken from it.
        DebugLog.init(this);
        DebugLog.resources = getApplication().getResources();

        migrateProfile();

        AppConfig.currentScreen = -1;

        super.onCreate(savedInstanceState);

        // Class.forName throws on a platform without StrictMode, which lands in the catch and is
        // only logged. permitAll() is applied after detectNetwork(), so the resulting thread
        // policy permits everything, including network calls on the main thread.
        try {
            Class.forName("android.os.StrictMode");
            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder()
                            .detectNetwork().permitAll().build());
        }
        catch (Exception e) {
            DebugLog.log(e);
        }

        DisplayMetrics metrics = DebugLog.resources.getDisplayMetrics();
        // Metrics are taken only while either dimension is still 0, so values already in AppConfig
        // from an earlier launch in the same process are kept. The scales map the 1280x720 design
        // size to the screen: 1920x1080 pixels gives 1.5 on both axes, and 1280x800 gives 1.0 and
        // about 1.11.
        if (AppConfig.screenWidth == 0 || AppConfig.screenHeight == 0) {
            AppConfig.screenWidth = metrics.widthPixels;
            AppConfig.screenHeight = metrics.heightPixels;
            AppConfig.screenDpi = metrics.densityDpi;
            AppConfig.screenDensity = metrics.density;

            AppConfig.widthScale = AppConfig.screenWidth / 1280.0F;
            AppConfig.heightScale = AppConfig.screenHeight / 720.0F;
        }

        // Both packages are opened before the splash view is built, since buildScene loads
        // splash.jpg and the animation frames from fantanPackage and loadResources reads from
        // scenePackage.
        AppConfig.scenePackage.open("scene.pkg");
        AppConfig.fantanPackage.open("fantan.pkg");

        AppConfig.initGame();
        AppConfig.attach(this);
        startService(new android.content.Intent(this, RunningAppDetectService.class));

        // The view is inserted at index 0, so it sits behind any children rootLayout already has.
        sceneView = new SplashView(this, null);
        rootLayout.addView(sceneView, 0);
        startScene();

        // Tapjoy connects off the main thread. Logging flags are passed only when DebugLog.debug
        // is set; otherwise connectFlags stays null. Both listener callbacks are empty, so neither
        // success nor failure affects the splash, and any exception is only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Connect with Tapjoy
                    Hashtable<String, Object> connectFlags = null;
                    if (DebugLog.debug) {
                        connectFlags = new Hashtable<String, Object>();
                        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                    }
                    Tapjoy.setDebugEnabled(DebugLog.debug);
                    Tapjoy.connect(getApplicationContext(), AppConfig.tapjoyKey, connectFlags,
                            new TJConnectListener() {
                                public void onConnectSuccess() {
                                    // Tapjoy has connected successfully.
                                }

                                public void onConnectFailure() {
                                    // Tapjoy connection failed.
                                }
                            });
                }
                catch (Exception e) {
                    DebugLog.log(e);
                }

                return null;
            }
        }.execute();

        // Device data and the saved session load in the background. A failure in any step is
        // logged and leaves the battery result null, but onPostExecute still runs, so loaded
        // becomes true either way and the waiting task below is released.
        new AsyncTask<Void, Void, BatteryStatus>() {
            @Override
            protected BatteryStatus doInBackground(Void... params) {
                BatteryStatus battery = null;
                try {
                    AppConfig.initDevice(SplashActivity.this);
                    AppConfig.userSession = AppConfig.loadSession(SplashActivity.this, false);
                    battery = BatteryReporter.readStatus();
                }
                catch (Exception e) {
                    DebugLog.log(e);
                }

                return battery;
            }

            @Override
            protected void onPostExecute(BatteryStatus status) {
                onProfileLoaded(status);
            }

            // Runs on the main thread from onPostExecute; the battery status argument is not read.
            // In debug mode the log level and one debug flag bit are raised before the state is
            // saved. loaded is set last, after saveState, so the loading task sees the flag only
            // once the state has been written.
            protected void onProfileLoaded(BatteryStatus status) {
                if (DebugLog.debug) {
                    AppConfig.logLevel = 2;
                    AppConfig.debugFlags |= 0x400000L;
                }
                AppConfig.saveState(SplashActivity.this);

                loaded = true;
            }
        }.execute();

        //Wait for loading
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // startTime holds the start timestamp here; later it is overwritten with the
                // elapsed load time in milliseconds, which is the value that gets logged.
                startTime = System.currentTimeMillis();
                try {
                    loadResources();
                }
                catch (Exception e) {
                    DebugLog.log(e);
                }
                finally {
                    // The finally block runs even when loadResources throws, so the menu still
                    // opens after a failed load.
                    long endTime = System.currentTimeMillis();
                    long loadStartTime = startTime;
                    startTime = endTime - startTime;
                    DebugLog.log(String.format(Locale.US,
                            "Loading Spend Time: %dms", startTime));
                    // Wait at most 5 seconds for the profile task
                    while (!loaded) {
                        try {
                            Thread.sleep(100);
                        }
                        catch (Exception e) {
                            DebugLog.log(e);
                        }

                        // The 5-second limit counts from the end of loading, not from the task's
                        // start. Because loaded is set in a main-thread callback, the flag can
                        // trail the finished profile work, so it is polled every 100 ms.
                        if (System.currentTimeMillis() - endTime > 5000) {
                            break;
                        }
                    }

                    // This equals the load duration, since loadStartTime kept the start timestamp;
                    // after a 800 ms load the splash waits out the profile task and then sleeps
                    // another 800 ms.
                    long waitTime = endTime - loadStartTime;
                    // A load measured at 0 ms skips the pad sleep. Worked timing: a 1200 ms load
                    // whose profile task is already done reaches openMenu about 2400 ms after the
                    // task began. If loaded never turns true, the wait adds about 5000 ms before
                    // the 1200 ms pad.
                    if (waitTime > 0) {
                        try {
                            Thread.sleep(waitTime);
                        }
                        catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onLoadingFinished(result);
            }

            // Runs on the main thread after all the waits, so openMenu is called once for each
            // splash launch, from the UI thread.
            protected void onLoadingFinished(Void result) {
                openMenu();
            }
        }.execute();
    }    
    
    /**
     * Runs inside the background loading task. It reads the music and analytics switches, both
     * defaulting to true, then lets the ringer mode override music. A silent or vibrating ringer
     * sets silentMode and turns music off whatever "Music" holds, because the switch comes after
     * the preference read.
     */
    protected void loadResources() {
        try {
            SharedPreferences prefs = getSharedPreferences(AppConfig.prefsName,
                    Context.MODE_PRIVATE);
            AppConfig.musicEnabled = prefs.getBoolean("Music", true);
            AppConfig.analyticsEnabled = prefs.getBoolean("Analytics", true);
        }
        catch (Exception e) {
            DebugLog.log(e);
        }

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
        case AudioManager.RINGER_MODE_VIBRATE:
            AppConfig.silentMode = true;
            AppConfig.musicEnabled = false;
            break;
        default:
            AppConfig.silentMode = false;
            break;
        }

        // R.drawable.empty is registered through setDefaultImage on both packages and the image
        // loader before any bitmap is loaded from them below.
        AppConfig.scenePackage.setDefaultImage(R.drawable.empty);
        AppConfig.imageLoader.setDefaultImage(R.drawable.empty);
        AppConfig.fantanPackage.setDefaultImage(R.drawable.empty);

        // The button sounds and four card sounds go into one pool. waveSounds maps keys 1 to 4 to
        // the ids that load returns, in the order deal, shuffle, turn, extra.
        AppConfig.soundPool = DebugLog.createSoundPool(4);
        AppConfig.clickSound = AppConfig.soundPool.load(this, R.raw.buttonclick, 1);
        AppConfig.overSound = AppConfig.soundPool.load(this, R.raw.buttonover, 1);

        AppConfig.waveSounds.put(1L, AppConfig.soundPool.load(this, R.raw.wavedealcards, 1));
        AppConfig.waveSounds.put(2L, AppConfig.soundPool.load(this, R.raw.waveshufflecards, 1));
        AppConfig.waveSounds.put(3L, AppConfig.soundPool.load(this, R.raw.waveturncards, 1));
        AppConfig.waveSounds.put(4L, AppConfig.soundPool.load(this, R.raw.waveextra, 1));

        AppConfig.fpsBitmap = DebugLog.loadBitmap(R.drawable.fps, AppConfig.bitmapOptions);

        // Slots 0, 1 and 3 to 9 come from the r1, r2 and r4 to r10 files; no r3 file is read. Slot
        // 2 is then set to the same bitmap object as slot 9.
        AppConfig.iconBitmaps[0] = AppConfig.scenePackage.loadBitmap("r1_icons.png", AppConfig.bitmapOptions);
        AppConfig.iconBitmaps[1] = AppConfig.scenePackage.loadBitmap("r2_icons.png", AppConfig.bitmapOptions);
        AppConfig.iconBitmaps[3] = AppConfig.scenePackage.loadBitmap("r4_icons.png", AppConfig.bitmapOptions);
        AppConfig.iconBitmaps[4] = AppConfig.scenePackage.loadBitmap("r5_icons.png", AppConfig.bitmapOptions);
        AppConfig.iconBitmaps[5] = AppConfig.scenePackage.loadBitmap("r6_icons.png", AppConfig.bitmapOptions);
        AppConfig.iconBitmaps[6] = AppConfig.scenePackage.loadBitmap("r7_icons.png", AppConfig.bitmapOptions);
        AppConfig.iconBitmaps[7] = AppConfig.scenePackage.loadBitmap("r8_icons.png", AppConfig.bitmapOptions);
        AppConfig.iconBitmaps[8] = AppConfig.scenePackage.loadBitmap("r9_icons.png", AppConfig.bitmapOptions);
        AppConfig.iconBitmaps[9] = AppConfig.scenePackage.loadBitmap("r10_icons.png", AppConfig.bitmapOptions);
        AppConfig.iconBitmaps[2] = AppConfig.iconBitmaps[9];

        // Fills levelBitmaps[0] to [20] from level0.png to level20.png, so the array needs at
        // least 21 slots; Locale.US keeps the digits ASCII.
        for (int i = 0; i < 21; i++) {
            AppConfig.levelBitmaps[i] = AppConfig.scenePackage.loadBitmap(String.format(Locale.US,
                    "level%d.png", i), AppConfig.bitmapOptions);
        }

        AppConfig.particleBitmap = AppConfig.scenePackage.loadBitmap("Particle.png",
                AppConfig.bitmapOptions);
    }

    /**
     * Called from the loading task's main-thread callback once loading and the waits are over.
     */
    protected void openMenu() {
        switchActivity(Xa_sgl.class);
    }
    
    /**
     * Moves the older preference file into the current one, and returns at once when "NewProfile"
     * is already true. Each name in R.array.record, except those containing "Role" and "Nickname"
     * itself, is copied from a long under "Record_" plus the name into a string made by
     * AppConfig.encodeLong; a missing old value becomes encodeLong(0).
     */
    private void migrateProfile() {
        try {
            SharedPreferences preferences = getSharedPreferences(AppConfig.prefsName,
                    Context.MODE_PRIVATE);
            if (preferences.getBoolean("NewProfile", false)) {
                return;
            }

            SharedPreferences older = getSharedPreferences("Avector.ITWFanTanHD",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            String[] rc = DebugLog.resources.getStringArray(R.array.record);
            for (String r : rc) {
                if (r.contains("Role") || r.equals("Nickname")) {
                    continue;
                }

                editor.putString("Record_" + r,
                        AppConfig.encodeLong(older.getLong("Record_" + r, 0)));
            }
            // These three come from differently named old keys. A missing login count becomes 0, a
            // missing point total 10000 and a missing nickname an empty string.
            editor.putString("Record_LoginCount",
                    AppConfig.encodeLong(older.getLong("LoginCount", 0)));
            editor.putString("Record_Point",
                    AppConfig.encodeLong(older.getLong("SinglePoint", 10000L)));
            editor.putString("Record_Nickname", older.getString("SingleNickname", ""));

            String account = older.getString("Login_Account", "");
            String password = older.getString("Login_Password", "");
            // NewProfile is written and applied together with the copied records, before the login
            // and the clearing of the old file. A failure before this apply leaves the flag unset,
            // so the move runs again on the next launch.
            editor.putBoolean("NewProfile", true);
            editor.apply();

            // An empty account, the default when none was stored, skips the login.
            if (!"".equals(account)) {
                AppConfig.login(this, account, password, true);
            }

            // Once the old file is cleared, its data survives only in the new keys.
            editor = older.edit();
            editor.clear();
            editor.apply();
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Splash scene on a 1280x720 logical canvas: a full-screen image with a two-frame animation
     * layer on top. frames keeps the animation bitmaps so that release can recycle them.
     */
    protected class SplashView extends SceneLayer {
        private Bitmap[] frames = new Bitmap[2];

        /**
         * The messenger is passed to SceneLayer unchanged (onCreate passes null), and the scene is
         * built under the sceneView lock that release also takes.
         */
        public SplashView(Xa activity, Messenger messenger) {
            super(activity, 1280, 720, messenger);

            synchronized (sceneView) {
                buildScene();
            }
        }

        /**
         * Builds the layer tree. rootLayer is the splash image, scaled to fill 1280x720 exactly
         * and marked opaque, and the animation ImageLayer is its only child.
         */
        @Override
        protected void buildScene() {
            rootLayer = new ImageLayer(AppConfig.fantanPackage.loadBitmap("splash.jpg",
                    AppConfig.bitmapOptions));
            // Reads the sizes that the splash.jpg decode just left in the shared bitmapOptions;
            // any other decode with the same options in between would change them. A 640x360 image
            // gives a scale of 2.0 on both axes.
            rootLayer.setScale(1280f / AppConfig.bitmapOptions.outWidth,
                    720f / AppConfig.bitmapOptions.outHeight,
                    0, 0);
            rootLayer.setOpaque(true);

            frames[0] = AppConfig.fantanPackage.loadBitmap("anim_1.png", AppConfig.bitmapOptions);
            frames[1] = AppConfig.fantanPackage.loadBitmap("anim_2.png", AppConfig.bitmapOptions);

            // Each frame lasts 300 ms, so one cycle takes 600 ms; the layer first shows frames[0].
            ArrayList<FrameAnimation.Frame> fs = new ArrayList<FrameAnimation.Frame>();
            fs.add(new FrameAnimation.Frame(frames[0], 300));
            fs.add(new FrameAnimation.Frame(frames[1], 300));
            ImageLayer anim = new ImageLayer(frames[0]);
            // The animation layer starts at the top-left corner, 336x161 in scene units.
            anim.setOpaque(false);
            anim.setPosition(0, 0);
            anim.setSize(336, 161);
            rootLayer.addChild(anim);

            AnimationPlayer anims = new AnimationPlayer(new FrameAnimation(fs), -1);
            anim.setAnimation(anims);
        }

        /**
         * Recycles both frame bitmaps after the base release, under the same lock as construction.
         * Nulling each slot makes a second call skip it.
         */
        @Override
        public void release() {
            super.release();

            synchronized (sceneView) {
                for (int i = 0; i < 2; i++) {
                    if (frames[i] != null) {
                        frames[i].recycle();
                        frames[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Set true on the main thread by the profile task and polled from the loading task's
     * background thread; volatile makes the write visible to the polling loop.
     */
    private volatile boolean loaded = false;
    /**
     * Used only by the loading task: first as the start timestamp, then as the elapsed load time
     * in milliseconds.
     */
    private long startTime = 0;
}
