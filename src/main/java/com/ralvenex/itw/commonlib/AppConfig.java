/*
 * Keeps the app's global state in static fields: settings from resources and preferences, opened
 * resource packs, screen metrics, account and server data, and ad and free-point settings. It also
 * supplies the shared dialogs, toasts, web and ad URL builders and the free-point daily-limit
 * check that the screens call. initGame fills most fields from string, integer and bool resources
 * through DebugLog.context. Every stored value goes through one SharedPreferences file named by
 * prefsName, so prefsName must be set before the first prefs call. Dialog button handlers update a
 * static field and its preference together, for example nickname and Record_Nickname.
 */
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
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.ItemLayer;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.net.ServerResponse;
import com.ralvenex.itw.commonlib.ui.AlertDialogRes;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.commonlib.util.ResourcePack;
import com.ralvenex.itw.itwfantanhd.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    /**
     * Each of these is null until initGame opens its .pkg file.
     */
    public static ResourcePack imageLoader, backgroundAssets, singleAssets, localeAssets,
            buttonImages, altLoader;
    /**
     * These two are created empty here and are not opened by any method in this class.
     */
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
    public static String gameCode = "", rewardPrefix = "", rewardChannel = "";
    public static boolean hasAccount, accountLinked, guestLogin, accountEnabled, loggedOut;
    /**
     * Stays "" until initDevice runs, so getDeviceId returns "" before that.
     */
    private static String deviceId = "";

    // Navigation
    public static Class<?> returnActivity;

    // Dialogs and notices
    public interface NicknameListener {
        /**
         * changed is true only when the trimmed new name differs from the nickname held before the
         * dialog.
         */
        void onNicknameSet(boolean changed);
    }

    /**
     * A queued notice; when title is null or empty, showNotify shows message alone.
     */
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

    // Network state: 1 while the device is online, as the screens saw it on their last resume
    public static int networkState;
    /**
     * Read from a bool resource in initGame.
     */
    public static boolean networkRequired;

    // Ads
    public static class AdSetting {
        public int flags;
        public String weights = "";
    }

    /**
     * initGame gives each AfterClick interval the same value as its base interval.
     */
    public static int bannerInterval, bannerIntervalAfterClick, interstitialInterval,
            interstitialIntervalAfterClick;
    public static String adWeights = "";
    public static List<AdSetting> adSettings = new ArrayList<AdSetting>();
    public static int adFlags;
    /**
     * All are read from string resources in initGame; webAdUrl is webServerUrl followed by the ad
     * path.
     */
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
        /**
         * Text fields default to "" and numbers to 0 until the server list fills them.
         */
        public String name = "", host = "", extraText = "";
        public int port, zone, currentCount, maxCount, status, weight, id, iconNumber;
    }

    public static List<ServerEntry> serverList = new ArrayList<ServerEntry>();
    public static String defaultHost = "127.0.0.1";
    public static String selectedServerName = "", selectedServerHost = "";
    public static int selectedServerPort, selectedServerId, loginErrorCode;
    public static int currentRegion;

    /**
     * Opens the single private preferences file named by prefsName.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new pack and opens it from the named package file.
     */
    private static ResourcePack openPack(String pkgFileName) {
        ResourcePack pack = new ResourcePack();
        pack.open(pkgFileName);
        return pack;
    }

    /**
     * Runs once at start-up, after DebugLog.init and the registration of the resources.
     */
    public static void initGame() {
        Context context = DebugLog.context;
        // Opens the six packs first, before any resource value is read.
        imageLoader = openPack("ui.pkg");
        backgroundAssets = openPack("background.pkg");
        singleAssets = openPack("single.pkg");
        localeAssets = openPack("locale.pkg");
        buttonImages = openPack("button.pkg");
        altLoader = openPack("alt.pkg");

        // Uses a resource value only when the field is still empty, so a URL set before initGame
        // takes priority; paymentUrl follows the same rule.
        if (webServerUrl.length() == 0) {
            webServerUrl = context.getString(R.string.web_server_url);
        }
        if (paymentUrl.length() == 0) {
            paymentUrl = context.getString(R.string.payment_url);
        }
        appVersion = context.getString(R.string.versioncode);
        gameId = context.getResources().getInteger(R.integer.game_id);
        networkRequired = context.getResources().getBoolean(R.bool.network_required);
        closeTime = context.getString(R.string.close_time);
        isClosed = context.getResources().getBoolean(R.bool.closed);
        adFlags = context.getResources().getInteger(R.integer.ad_flags);
        adWeights = context.getString(R.string.ad_weights);
        // The chained assignment gives both fields the same resource value; the next line does the
        // same for the interstitial pair.
        bannerInterval = bannerIntervalAfterClick = context.getResources().getInteger(R.integer.banner_interval);
        interstitialInterval = interstitialIntervalAfterClick = context.getResources().getInteger(R.integer.interstitial_interval);
        adMobBannerId = context.getString(R.string.admob_banner_id);
        adMobInterstitialId = context.getString(R.string.admob_interstitial_id);
        fbBannerId = context.getString(R.string.fb_banner_id);
        fbInterstitialId = context.getString(R.string.fb_interstitial_id);
        // Must follow the webServerUrl step above, because the ad URL is built by appending a path
        // to it.
        webAdUrl = webServerUrl + context.getString(R.string.web_ad_path);
        adPageTitle = context.getString(R.string.ad_page_title);
        // Enables the free-point slots from the limits in the resource arrays.
        loadFreePointSlots(context);

        SharedPreferences sp = prefs(context);
        nickname = sp.getString("Record_Nickname", "");
        userKey = sp.getString("UserKey", "");
        // An empty stored Language keeps the current locale.
        applyLanguage(sp.getString("Language", ""));
        // The player exists only while music is on, so the screens may start it on resume.
        if (sp.getBoolean("Music", true)) {
            createMusicPlayer(context);
        }
    }

    public static void attach(Activity activity) {
        // Xa.onCreate has already given the volume keys to the music stream.
    }

    /**
     * Writes the same two keys that initGame reads back on the next start.
     */
    public static void saveState(Context context) {
        prefs(context).edit().putString("Record_Nickname", nickname)
                .putString("UserKey", userKey).apply();
    }

    /**
     * Gives this installation its device id (kept in the preferences).
     */
    public static void initDevice(Context context) {
        SharedPreferences sp = prefs(context);
        deviceId = sp.getString("DeviceId", "");
        // Generates a random UUID only when none is stored, so every later start reuses the same
        // id.
        if (deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString("DeviceId", deviceId).apply();
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * The session of this start: the stored record-server key ("" after renew, which drops it).
     * Each start counts as one login in Record_LoginCount.
     */
    public static Object loadSession(Context context, boolean renew) {
        SharedPreferences sp = prefs(context);
        // With renew the stored key is replaced by "", so the next start without renew also reads
        // "".
        String key = renew ? "" : sp.getString("UserKey", "");
        // A missing count reads as "" and decodes to 0, so the first start stores "1"; a stored
        // "4" becomes "5".
        sp.edit().putString("UserKey", key).putString("Record_LoginCount",
                encodeLong(decodeLong(sp.getString("Record_LoginCount", "")) + 1)).apply();
        return key;
    }

    /**
     * Logs the account in at the web server (a blocking call); remember keeps the account name.
     * A refused or failed login throws.
     */
    public static void login(Context context, String account, String password, boolean remember)
            throws IOException {
        ServerResponse reply = ServerApi.login(account, password);
        // A login succeeds only when the reply code is the string "100"; a null reply also throws.
        if (reply == null || !"100".equals(reply.code)) {
            throw new IOException("login refused: " + (reply == null ? "no reply" : reply.message));
        }
        // If userid is absent or not a number, parseInt throws NumberFormatException before
        // hasAccount is set.
        userId = Integer.parseInt(reply.values.get("userid"));
        hasAccount = true;
        if (remember) {
            // Only the account name is stored; the password is never written.
            prefs(context).edit().putString("Login_Account", account).apply();
        }
    }

    /**
     * The first time a screen starts, shows its tip (screen 1: the single game).
     */
    public static void runStartupCheck(Activity activity, int screen) {
        // The key is per screen, for example "StartupCheck1".
        String key = "StartupCheck" + screen;
        // Every screen other than 1 returns here, and screen 1 returns once its flag is set.
        if (screen != 1 || prefs(activity).getBoolean(key, false)) {
            return;
        }
        // The flag is stored before the alert is shown, so the tip appears only once even if the
        // alert is dismissed.
        prefs(activity).edit().putBoolean(key, true).apply();
        showAlert(activity, activity.getString(CommonResources.strings.appName),
                activity.getString(CommonResources.strings.tipsSingleGame));
    }

    private static void createMusicPlayer(Context context) {
        // Returns early when a player already exists, so repeated calls keep one player.
        if (musicPlayer != null) {
            return;
        }
        try {
            musicPlayer = MediaPlayer.create(context, CommonResources.raws.scene);
            // MediaPlayer.create returns null when it cannot prepare the resource, so the player
            // is left null and no exception is raised.
            if (musicPlayer != null) {
                musicPlayer.setLooping(true);
            }
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static void playClickSound() {
        // Needs all three conditions; soundPool stays null until some other code sets it.
        if (soundEnabled && !silentMode && soundPool != null) {
            // Plays at full left and right volume, priority 0, no loop and normal rate.
            soundPool.play(clickSound, 1f, 1f, 0, 0, 1f);
        }
    }

    public static void toggleMusic(Activity activity) {
        musicEnabled = !musicEnabled;
        // The new state is stored under Music, the key initGame reads to decide whether to create
        // the player.
        prefs(activity).edit().putBoolean("Music", musicEnabled).apply();
        if (musicEnabled) {
            createMusicPlayer(activity.getApplicationContext());
            if (musicPlayer != null) {
                musicPlayer.start();
            }
        }
        else if (musicPlayer != null) {
            // A released MediaPlayer cannot be reused, so the field is nulled and
            // createMusicPlayer builds a new one on the next toggle.
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Text form of a record value in the Record_* preferences.
     */
    public static String encodeLong(long value) {
        // Plain decimal text, which decodeLong reads back.
        return Long.toString(value);
    }

    /**
     * Reads a record value; "" or any text that is not a number reads as 0.
     */
    public static long decodeLong(String text) {
        try {
            // The text is trimmed, so " 12 " reads 12. A null text throws inside the try and reads
            // 0, and so does a value past the long range.
            return Long.parseLong(text.trim());
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Leaves through the confirmation screen, which asks and goes on to exitScreen on OK or back
     * to returnActivity on Cancel.
     */
    public static void confirmExit(Activity activity, Class<?> exitScreen,
            Class<?> confirmScreen) {
        returnActivity = activity.getClass();
        // Class is Serializable, so the exit screen travels as a serializable extra.
        activity.startActivity(new Intent(activity, confirmScreen).putExtra("exitScreen",
                exitScreen));
        // Finishes the current screen, which is why returnActivity is needed to return to it.
        activity.finish();
    }

    /**
     * Shared handler for Cancel and OK buttons that only close their dialog.
     */
    private static View.OnClickListener dismiss(final Dialog dialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
    }

    private static void applyLanguage(String tag) {
        if (tag.length() == 0) {
            return;
        }
        // Sets both the JVM default locale and the resources configuration, so later getString
        // calls and Locale.getDefault use the new language.
        Locale locale = Locale.forLanguageTag(tag);
        Locale.setDefault(locale);
        Configuration config = DebugLog.resources.getConfiguration();
        config.setLocale(locale);
        DebugLog.resources.updateConfiguration(config, DebugLog.resources.getDisplayMetrics());
    }

    /**
     * Lets the player pick one of the languages (language tags in arrays.languageArray); the
     * choice is stored in the Language preference and applied.
     */
    public static void showLanguageDialog(final Activity activity) {
        final String[] tags = activity.getResources().getStringArray(
                CommonResources.arrays.languageArray);
        String[] names = new String[tags.length];
        int current = 0;
        for (int i = 0; i < tags.length; i++) {
            Locale locale = Locale.forLanguageTag(tags[i]);
            // Each language is named in its own language, for example the tag "fr" shows as
            // "français".
            names[i] = locale.getDisplayName(locale);
            // The last tag whose language matches the current default is preselected; if none
            // matches, the first is.
            if (locale.getLanguage().equals(Locale.getDefault().getLanguage())) {
                current = i;
            }
        }
        View body = LayoutInflater.from(activity).inflate(CommonResources.layouts.language, null);
        final Spinner list = (Spinner) body.findViewById(CommonResources.ids.language);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                names));
        list.setSelection(current);

        final Dialog dialog = AlertDialogRes.create(activity, CommonResources.drawables.iconNeutral,
                activity.getString(CommonResources.strings.titleLanguage), null, body);
        AlertDialogRes.setButton(dialog, AlertDialogRes.positive,
                activity.getString(CommonResources.strings.alertOk), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The spinner position indexes tags directly, because names was built in
                        // the same order.
                        String tag = tags[list.getSelectedItemPosition()];
                        prefs(activity).edit().putString("Language", tag).apply();
                        applyLanguage(tag);
                        dialog.dismiss();
                        showToast(activity,
                                activity.getString(CommonResources.strings.alertChangeLanguage));
                    }
                });
        AlertDialogRes.setButton(dialog, AlertDialogRes.negative,
                activity.getString(CommonResources.strings.alertCancel), dismiss(dialog));
        dialog.show();
    }

    /**
     * Customer service: the player picks a topic and writes a message, which is handed to the
     * mail app addressed to the service.
     */
    public static void openService(final Activity activity, boolean fromError) {
        View body = LayoutInflater.from(activity).inflate(CommonResources.layouts.service, null);
        final Spinner topics = (Spinner) body.findViewById(CommonResources.ids.service);
        topics.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                activity.getResources().getStringArray(CommonResources.arrays.serviceArray)));
        final EditText contact = (EditText) body.findViewById(CommonResources.ids.contact);

        final Dialog dialog = AlertDialogRes.create(activity, CommonResources.drawables.iconNeutral,
                activity.getString(CommonResources.strings.titleService),
                activity.getString(CommonResources.strings.tipsService), body);
        AlertDialogRes.setButton(dialog, AlertDialogRes.positive,
                activity.getString(CommonResources.strings.alertOk), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message is trimmed; an empty one shows errorService1 and returns
                        // before dismiss, so the dialog stays open.
                        String text = contact.getText().toString().trim();
                        if (text.length() == 0) {
                            showToast(activity,
                                    activity.getString(CommonResources.strings.errorService1));
                            return;
                        }
                        dialog.dismiss();
                        try {
                            // The mail goes to the service_mail address. The subject is the chosen
                            // topic, and the body is the message, a blank line, then the nickname.
                            activity.startActivity(new Intent(Intent.ACTION_SENDTO,
                                    Uri.parse("mailto:" + activity.getString(R.string.service_mail)))
                                    .putExtra(Intent.EXTRA_SUBJECT, topics.getSelectedItem().toString())
                                    .putExtra(Intent.EXTRA_TEXT, text + "\n\n" + nickname));
                        }
                        catch (ActivityNotFoundException e) {
                            // Shown when no app can handle mailto; the dialog is already closed by
                            // then.
                            showToast(activity,
                                    activity.getString(CommonResources.strings.errorService));
                        }
                    }
                });
        AlertDialogRes.setButton(dialog, AlertDialogRes.negative,
                activity.getString(CommonResources.strings.alertCancel), dismiss(dialog));
        dialog.show();
    }

    /**
     * Asks for the nickname; an empty name is refused. A forced dialog cannot be cancelled.
     */
    public static void showNicknameDialog(final Activity activity, boolean forced,
            final NicknameListener listener) {
        View body = LayoutInflater.from(activity).inflate(CommonResources.layouts.nickname, null);
        final EditText edit = (EditText) body.findViewById(CommonResources.ids.nickname);
        // Prefills the current nickname, so OK with no edit reports changed as false.
        edit.setText(nickname);

        final Dialog dialog = AlertDialogRes.create(activity, CommonResources.drawables.iconHappy,
                activity.getString(CommonResources.strings.tipsNickname), null, body);
        // A forced dialog cannot be cancelled with back, and it also gets no Cancel button.
        dialog.setCancelable(!forced);
        AlertDialogRes.setButton(dialog, AlertDialogRes.positive,
                activity.getString(CommonResources.strings.alertOk), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = edit.getText().toString().trim();
                        // An empty trimmed name shows the prompt again as a toast and keeps the
                        // dialog open.
                        if (name.length() == 0) {
                            showToast(activity,
                                    activity.getString(CommonResources.strings.tipsNickname));
                            return;
                        }
                        // changed is worked out before nickname is overwritten.
                        boolean changed = !name.equals(nickname);
                        nickname = name;
                        prefs(activity).edit().putString("Record_Nickname", name).apply();
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onNicknameSet(changed);
                        }
                    }
                });
        if (!forced) {
            AlertDialogRes.setButton(dialog, AlertDialogRes.negative,
                    activity.getString(CommonResources.strings.alertCancel), dismiss(dialog));
        }
        dialog.show();
    }

    /**
     * A simple message with a single OK button that closes it.
     */
    public static void showAlert(Context context, String title, String message) {
        Dialog dialog = AlertDialogRes.create(context, CommonResources.drawables.iconNeutral,
                title, message, null);
        AlertDialogRes.setButton(dialog, AlertDialogRes.positive,
                context.getString(CommonResources.strings.alertOk), dismiss(dialog));
        dialog.show();
    }

    private static void toast(Context context, String text, int duration) {
        // Uses the application context, so the toast does not depend on the calling activity
        // staying alive.
        Context app = context.getApplicationContext();
        View view = LayoutInflater.from(app).inflate(CommonResources.layouts.notify, null);
        ((TextView) view.findViewById(CommonResources.ids.message)).setText(text);
        Toast toast = new Toast(app);
        toast.setView(view);
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * A short message that outlives the screen switch that often follows; empty text shows
     * nothing.
     */
    public static void showToast(Context context, String text) {
        if (text != null && text.length() > 0) {
            toast(context, text, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The start-up hint of a screen, by its request code: 9 (login) is the server screen's.
     */
    public static void showDialog(Activity activity, int requestCode) {
        // Only request code 9 shows anything; any other code does nothing.
        if (requestCode == 9) {
            showToast(activity, activity.getString(CommonResources.strings.tipsServer));
        }
    }

    /**
     * Shows one queued notice for the toast duration given (Toast.LENGTH_SHORT or LENGTH_LONG),
     * then posts next, which shows the following one.
     */
    public static void showNotify(int type, Activity activity, Handler handler, Runnable next,
            String title, String message, int duration) {
        // With a title the toast shows "title" then a line break then the message; with none it
        // shows the message alone.
        toast(activity, title == null || title.length() == 0 ? message : title + "\n" + message,
                duration);
        if (handler != null && next != null) {
            // Waits 3500 ms after LENGTH_LONG and 2000 ms after LENGTH_SHORT, about as long as the
            // platform shows each toast, so the next notice follows the current one. A null
            // handler or next ends the chain.
            handler.postDelayed(next, duration == Toast.LENGTH_LONG ? 3500 : 2000);
        }
    }

    public static WebView createWebView(Activity activity) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes links load inside this view instead of in the browser.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    /**
     * The page url with the standard query: mode, view size in pixels, language and the
     * logged-in account (0 for none), then extraQuery.
     */
    public static String buildWebUrl(String url, int mode, int widthPx, int heightPx,
            String extraQuery) {
        // Locale.US keeps the digits ASCII whatever the default locale is. For example, at
        // 1080x1920 with language en-US and no login, "srv/page" with "page=1" gives
        // "srv/page?mode=0&w=1080&h=1920&lang=en-US&userid=0&page=1".
        String query = String.format(Locale.US, "mode=%d&w=%d&h=%d&lang=%s&userid=%d", mode,
                widthPx, heightPx, Locale.getDefault().toLanguageTag(), userId);
        if (extraQuery.length() > 0) {
            // A leading "&" in extraQuery is kept as it is and not doubled.
            query += extraQuery.startsWith("&") ? extraQuery : "&" + extraQuery;
        }
        // Uses "&" when the URL already has a query, otherwise "?".
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * Opens web page pageCode of the server in the browser (1 more games, 13 closed notice).
     */
    public static void openPage(Activity activity, int pageCode) {
        try {
            // The URL is webServerUrl plus "page", sized to the stored screen metrics and tagged
            // with the page code.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buildWebUrl(
                    webServerUrl + "page", 0, screenWidth, screenHeight, "page=" + pageCode))));
        }
        catch (ActivityNotFoundException e) {
            // With no browser installed, the error is only logged.
            DebugLog.log(e);
        }
    }

    /**
     * The banner size that fits the screen width (outWH gets its pixel size; fullWidth stretches
     * it over the screen).
     */
    public static AdSize getBannerSize(Context context, boolean fullWidth, int[] outWH) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 px at density 3 gives 360 dp, which falls below 468 and so picks
        // BANNER (320x50 dp); 800 dp picks LEADERBOARD.
        float widthDp = metrics.widthPixels / metrics.density;
        AdSize size = widthDp >= 728 ? AdSize.LEADERBOARD
                : widthDp >= 468 ? AdSize.FULL_BANNER : AdSize.BANNER;
        // fullWidth takes the whole screen width in pixels; the height is always the chosen ad
        // size's.
        outWH[0] = fullWidth ? metrics.widthPixels : size.getWidthInPixels(context);
        outWH[1] = size.getHeightInPixels(context);
        return size;
    }

    /**
     * Loads an AdMob interstitial and shows it once loaded (the web banner's itw:admob link);
     * extras are network extras, none here.
     */
    public static void openAdMobAd(Activity activity, Object extras) {
        final InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(adMobInterstitialId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shows the ad as soon as it loads; a failed load shows nothing.
                ad.show();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The same for a Facebook interstitial (itw:fbad).
     */
    public static void openFacebookAd(Activity activity, Object extras) {
        final com.facebook.ads.InterstitialAd ad = new com.facebook.ads.InterstitialAd(activity,
                fbInterstitialId);
        ad.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            public void onAdLoaded(com.facebook.ads.Ad a) {
                ad.show();
            }

            public void onInterstitialDismissed(com.facebook.ads.Ad a) {
                // The ad is destroyed after the player closes it; the other callbacks do nothing.
                ad.destroy();
            }

            public void onInterstitialDisplayed(com.facebook.ads.Ad a) {
            }

            public void onError(com.facebook.ads.Ad a, com.facebook.ads.AdError error) {
            }

            public void onAdClicked(com.facebook.ads.Ad a) {
            }

            public void onLoggingImpression(com.facebook.ads.Ad a) {
            }
        });
        ad.loadAd();
    }

    /**
     * Counts an ad click (AdClicks preference); report also sends the count to the web server.
     */
    public static void recordAdClick(Context context, boolean report) {
        // The count is stored before any report, so a failed report does not lose the click.
        final int count = prefs(context).getInt("AdClicks", 0) + 1;
        prefs(context).edit().putInt("AdClicks", count).apply();
        if (report) {
            // Sends the report on a new thread, because Android forbids network calls on the main
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> fields = new HashMap<String, String>();
                    fields.put("app", appKey);
                    fields.put("count", String.valueOf(count));
                    ServerApi.post("adclick", fields);
                }
            }).start();
        }
    }

    /**
     * The web banner's url: the app key, version and mode, then extraQuery ("&amp;name=value...").
     */
    public static String buildAdUrl(String url, int mode, String appKey, String appVersion,
            String extraQuery) {
        // The app key and version are URL-encoded, but extraQuery is added raw, so it must begin
        // with "&". For example, url "srv/ad" with mode 1, key "k", version "2" and "&x=3" gives
        // "srv/ad?mode=1&app=k&ver=2&x=3".
        return url + (url.contains("?") ? "&" : "?") + "mode=" + mode + "&app=" + Uri.encode(appKey)
                + "&ver=" + Uri.encode(appVersion) + extraQuery;
    }

    // Free-point slots
    private static int dailyLimit(Context context, int slot) {
        String[] slots = context.getResources().getStringArray(
                DebugLog.debug ? R.array.freepointdebug : R.array.freepoint);
        // Matches an "x" or "×" followed by digits at the end of the entry, with optional spaces.
        // For example, "Video x5" gives 5 and "Video × 12 " gives 12. A slot past the end of the
        // array uses "" and gets 0.
        Matcher limit = Pattern.compile("[x\u00d7]\\s*(\\d+)\\s*$").matcher(
                slot < slots.length ? slots[slot] : "");
        return limit.find() ? Integer.parseInt(limit.group(1)) : 0;
    }

    /**
     * Offers the slots whose entry in the free-point settings has a daily limit.
     */
    private static void loadFreePointSlots(Context context) {
        // Only slots 1, 3, 4, 5, 6, 7 and 12 are checked.
        slot1Enabled = dailyLimit(context, 1) > 0;
        slot3Enabled = dailyLimit(context, 3) > 0;
        slot4Enabled = dailyLimit(context, 4) > 0;
        slot5Enabled = dailyLimit(context, 5) > 0;
        slot6Enabled = dailyLimit(context, 6) > 0;
        slot7Enabled = dailyLimit(context, 7) > 0;
        slot12Enabled = dailyLimit(context, 12) > 0;
    }

    /**
     * True when the slot may not be claimed again today. Its daily limit ends its entry of
     * R.array.freepoint (freepointdebug in debug builds) as "xN" or "×N", e.g. "Video x5"; an
     * entry without one allows none. afterClaim first counts the claim just made.
     */
    public static boolean isSlotUsedUp(Context context, int slot, boolean afterClaim) {
        SharedPreferences sp = prefs(context);
        // Today is the local date as yyyyMMdd, so a stored day from any earlier date resets the
        // count to 0 at local midnight.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int claims = today.equals(sp.getString("FreePointDay" + slot, ""))
                ? sp.getInt("FreePointClaims" + slot, 0) : 0;
        if (afterClaim) {
            claims++;
            // The claim is stored with today's date, starting a new count on the first claim of a
            // day.
            sp.edit().putString("FreePointDay" + slot, today)
                    .putInt("FreePointClaims" + slot, claims).apply();
        }
        // With a limit of 5 and 4 claims stored today, afterClaim makes 5 and returns true. A
        // limit of 0 always returns true.
        return claims >= dailyLimit(context, slot);
    }

    /**
     * Adds one image layer per item to parent at z-order z, side by side and centred in area
     * (scene units); no items add nothing.
     */
    public static void addBanner(ItemLayer parent, List<Bitmap> items, int z, Rect area,
            ClickListener listener) {
        for (int i = 0; i < items.size(); i++) {
            ImageLayer layer = new ImageLayer(items.get(i));
            layer.setAnchor(0.5f, 0.5f);
            // Each item is centred in the i-th of n equal columns, at left + width*(2i+1)/(2n).
            // For example, an area with left 0 and width 300 holding 3 items puts them at x 50,
            // 150 and 250.
            layer.setPosition(area.left + area.width() * (2 * i + 1) / (2f * items.size()),
                    area.exactCenterY());
            // Every item shares the same click listener.
            layer.setClickListener(listener);
            parent.addChild(layer, z);
        }
    }
}
