package com.ralvenex.itw.commonlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvenex.itw.commonlib.ui.AlertDialogRes;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.commonlib.util.ResourcePack;
import com.ralvenex.itw.itwfantanhd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * App-wide settings, shared resources and the shared dialogs.
 */
public class AppConfig {
    // Settings, build strings, start-up
    public static String prefsName = "";
    public static String edition = "";
    public static String storeName = "";
    public static String marketName = "";
    public static String tapjoyKey = "";
    public static int threadCount;
    public static int currentScreen;
    public static int logLevel;
    public static long debugFlags;
    public static boolean analyticsEnabled = true;
    public static boolean vendingFound;
    public static String appVersion = "";
    public static String appKey = "";
    public static Object userSession;
    public static Random random = new Random();
    /**
     * The game id; 0 until initGame has run, which the screens test before building.
     */
    public static int gameId;
    public static int menuPageConfig, recordPageSetting, freePointSceneType, defaultScreenType;

    // Sound and music
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean silentMode;
    public static MediaPlayer musicPlayer;
    public static SoundPool soundPool;
    public static int clickSound, overSound;
    public static Map<Long, Integer> waveSounds = new HashMap<Long, Integer>();

    // Images, loaders, text styles
    public static BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    public static ResourcePack imageLoader, backgroundAssets, singleAssets, localeAssets,
            buttonImages, altLoader;
    public static ResourcePack scenePackage = new ResourcePack();
    public static ResourcePack fantanPackage = new ResourcePack();
    public static Bitmap fpsBitmap, particleBitmap;
    public static Bitmap[] iconBitmaps = new Bitmap[10];
    public static Bitmap[] levelBitmaps = new Bitmap[21];
    public static Paint textStyleSmall, textStyleLarge, textStyleDefault, textStyleBold,
            textStyleTitle, textStyleNote, hintTextStyle, textStyleCurrent;

    // Screen metrics
    public static int screenWidth, screenHeight, screenDpi;
    public static float screenDensity, widthScale, heightScale;

    // Account, session, user
    public static String nickname = "";
    public static String userKey = "";
    public static int userId;
    public static int accountId, accountType;
    public static String accountToken = "", gameCode = "", rewardPrefix = "", rewardChannel = "";
    public static boolean hasAccount, accountLinked, guestLogin, accountEnabled, loggedOut;

    // Navigation
    public static Class<?> returnActivity;

    // Dialogs and notices
    public interface NicknameListener {
        void onNicknameSet(boolean changed);
    }

    public static class PendingNotify {
        public int type;
        public String title;
        public String message;
    }

    public static List<PendingNotify> pendingNotifies = new ArrayList<PendingNotify>();

    // Web pages
    public static String webServerUrl = "";
    public static String infoPagePath = "info";
    public static String recordPagePath = "record";
    public static String paymentUrl = "";
    public static String closeTime = "";
    public static boolean isClosed;

    // Records
    public static int defaultRolePoint = 10000;
    public static long recordCheckInterval = 3600000L;

    // Network state
    public static int networkState;
    public static boolean networkRequired;

    // Ads
    public static class AdSetting {
        public int flags;
        public String weights = "";
    }

    public static int bannerInterval, bannerIntervalAfterClick, interstitialInterval,
            interstitialIntervalAfterClick;
    public static String adWeights = "";
    public static List<AdSetting> adSettings = new ArrayList<AdSetting>();
    public static int adFlags;
    public static String adMobBannerId = "", adMobInterstitialId = "", fbBannerId = "",
            fbInterstitialId = "", webAdUrl = "", adPageTitle = "";
    public static boolean adClicked;
    public static int bannerWidth, bannerHeight;
    /**
     * Images shown in the content band of every menu scene (addBanner); empty shows nothing.
     */
    public static List<Bitmap> bannerItems = new ArrayList<Bitmap>();

    // Free-point slots
    public static boolean slot1Enabled, slot3Enabled, slot4Enabled, slot5Enabled, slot6Enabled,
            slot7Enabled, slot12Enabled;

    // Server list and login
    public static class ServerEntry {
        public String name = "", host = "", extraText = "";
        public int port, zone, currentCount, maxCount, status, weight, id, iconNumber;
    }

    public static List<ServerEntry> serverList = new ArrayList<ServerEntry>();
    public static String defaultHost = "127.0.0.1";
    public static String selectedServerName = "", selectedServerHost = "";
    public static int selectedServerPort, selectedServerId, loginErrorCode;
    public static int currentRegion;
}
