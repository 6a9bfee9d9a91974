/*
 * Connects the IronSource LevelPlay ads SDK to a native game engine as one static helper. It sets
 * up the SDK on the main thread, places a banner inside the engine's layout, and loads and shows
 * interstitial and rewarded videos. Each lifecycle step goes back to native code as a numeric
 * status plus error code, a raw event string, or banner bounds. init must run first: it creates
 * the main-looper Handler, and most entry points report an error and return while that Handler is
 * null. Loads are posted 30 s ahead, one pending runnable per ad type, and a loading flag guarded
 * by that type's lock keeps a second load from being scheduled while one is running.
 */
package org.lanmetix;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import java.util.Locale;

import klib.PlatformFunc;

import org.axmol.lib.AxmolActivity;
import org.axmol.lib.AxmolEngine;
import org.axmol.lib.ResizeLayout;

public class IronSourceHelper {
    /**
     * Position bit flags combine one vertical flag (TOP, MIDDLE, BOTTOM) with one horizontal flag
     * (LEFT, CENTER, RIGHT). For example BOTTOM|CENTER = 4|32 = 36 means bottom-centered. The
     * value 0 means absolute placement from the offsets.
     */
    private static final int BANNERPOSITION_TOP = 1;
    private static final int BANNERPOSITION_MIDDLE = 2;
    private static final int BANNERPOSITION_BOTTOM = 4;
    private static final int BANNERPOSITION_LEFT = 16;
    private static final int BANNERPOSITION_CENTER = 32;
    private static final int BANNERPOSITION_RIGHT = 64;
    private static final int BANNERPOSITION_ANY = 0;

    /**
     * Status values sent as the first argument of nativeInterstitialCallback. Negative values are
     * failures, and for them the second argument carries either the SDK error code or a local code
     * naming the failing check.
     */
    private static final int INTERSTITIAL_FAILED = -1;
    private static final int INTERSTITIAL_ERROR = -2;
    private static final int INTERSTITIAL_CREATE = 1;
    private static final int INTERSTITIAL_REQUEST = 2;
    private static final int INTERSTITIAL_LOAD = 3;
    private static final int INTERSTITIAL_SHOW = 4;
    private static final int INTERSTITIAL_OPEN = 5;
    private static final int INTERSTITIAL_CLOSED = 6;

    /**
     * Status values for nativeRewardCallback. They overlap numerically with the interstitial and
     * banner codes, so native code tells them apart only by which callback delivered them.
     */
    private static final int REWARD_RELEASE = 7;
    private static final int REWARD_CREATE = 1;
    private static final int REWARD_REQUEST = 2;
    private static final int REWARD_LOAD = 3;
    private static final int REWARD_SHOW = 4;
    private static final int REWARD_BACKAPP = 5;
    private static final int REWARD_REWARED = 6;
    private static final int REWARD_FAILED = -1;
    private static final int REWARD_ERROR = -2;

    /**
     * Status values for nativeBannerCallback. With BANNER_ERROR, the second argument names the
     * check that failed: 1 no handler, 2 no engine layout, 3 request already pending or loadBanner
     * threw, 4 posting threw, 5 closeBanner before init, 9 isBannerShowed before init.
     */
    private static final int BANNER_FAILED = -1;
    private static final int BANNER_ERROR = -2;
    private static final int BANNER_CREATE = 1;
    private static final int BANNER_REQUEST = 2;
    private static final int BANNER_SHOW = 3;
    private static final int BANNER_BACKAPP = 4;
    private static final int BANNER_HIDE = 5;

    /**
     * Created once by init on the main looper. While it is null, most public methods act as if the
     * SDK is uninitialized, and every banner view operation runs through it on the main thread.
     */
    private static Handler m_Handler = null;

    /**
     * Settings from the last accepted createBanner call, kept so that reloadBanner can rebuild the
     * same banner later.
     */
    private static int m_iBannerType;
    private static int m_iBannerPosition;
    private static int m_iBannerOffsetX;
    private static int m_iBannerOffsetY;
    /**
     * Set when createBanner accepts a request, and cleared on load, on failure, by closeBanner or
     * by a reload. While it is true, createBanner refuses new requests with BANNER_ERROR 3. It is
     * volatile because the caller's thread and the main thread both write it.
     */
    private static volatile boolean m_bRequestBanner = false;
    /**
     * Guards m_ironSourceBanner and the layout listener attached to it, which are read and
     * replaced from posted runnables and SDK callbacks.
     */
    private static final Object m_SyncBanner = new Object();
    private static volatile IronSourceBannerLayout m_ironSourceBanner = null;
    /**
     * Installed only when a loaded banner still has zero height. It removes itself after the first
     * layout that gives a non-zero height.
     */
    private static View.OnLayoutChangeListener m_BannerLayoutChangeLinstener = null;

    /**
     * Set just before loadInterstitial and cleared when the ad is ready or fails to load.
     * reloadInterstital schedules nothing while it is true.
     */
    private static boolean m_isLoadingInterstitial = false;
    private static final Object m_SyncInterstitial = new Object();

    /**
     * Same role as the interstitial flag, for rewarded video. It is set in reloadReward's runnable
     * and cleared in the reward listener.
     */
    private static boolean m_isLoadingReward = false;
    private static final Object m_SyncReward = new Object();

    // runnable to reload
    private static Runnable m_RunnableReloadBanner = null;
    /**
     * Pending delayed load runnables. Each one is kept so the next schedule can cancel it, which
     * leaves at most one pending load per ad type on the handler.
     */
    private static Runnable m_RunnableReloadInterstital = null;
    private static Runnable m_RunnableReloadReward = null;

    /**
     * Implemented in the engine's native library and called only through the notify wrappers
     * below. The bounds callback receives left, top, width and height of the banner view in layout
     * pixels.
     */
    private native static void nativeBannerCallback(int status, int error);
    private native static void nativeBannerBoundCallback(int x, int y, int width, int height);
    private native static void nativeBannerRawCallback(String status);

    private native static void nativeInterstitialCallback(int status, int error);
    private native static void nativeInterstitialRawCallback(String status);

    private native static void nativeRewardReadyCallback(boolean ready);
    private native static void nativeRewardSuccessCallback(String reward_name, int reward_amount);
    private native static void nativeRewardCallback(int status, int error);
    private native static void nativeRewardRawCallback(String status);

    /**
     * Each notify method forwards its arguments unchanged to the matching native method, so every
     * call into native code for a given event goes through one Java method.
     */
    private static void notifyBannerBoundCallback(int x, int y, int width, int height)
    {
        IronSourceHelper.nativeBannerBoundCallback(x, y, width, height);
    }
    private static void notifyBannerCallback(int status, int error)
    {
        IronSourceHelper.nativeBannerCallback(status, error);
    }
    private static void notifyBannerRawCallback(String status)
    {
        IronSourceHelper.nativeBannerRawCallback(status);
    }
    private static void notifyInterstitialCallback(int status, int error)
    {
        IronSourceHelper.nativeInterstitialCallback(status, error);
    }
    private static void notifyInterstitialRawCallback(String status)
    {
        IronSourceHelper.nativeInterstitialRawCallback(status);
    }
    private static void notifyRewardCallback(int status, int error)
    {
        IronSourceHelper.nativeRewardCallback(status, error);
    }
    private static void notifyRewardRawCallback(String status)
    {
        IronSourceHelper.nativeRewardRawCallback(status);
    }
    private static void notifyRewardSuccessCallback(String reward_name, int reward_amount)
    {
        IronSourceHelper.nativeRewardSuccessCallback(reward_name, reward_amount);
    }

    /**
     * Both schedule methods delegate to the reload methods, which post the load 30 s later. A
     * reload after a close or a failure is therefore never immediate.
     */
    static void scheduleInterstitialReload()
    {
        IronSourceHelper.reloadInterstital();
    }

    static void scheduleRewardReload()
    {
        IronSourceHelper.reloadReward();
    }


    /**
     * Does nothing when a handler already exists or the key is empty, so repeated calls are
     * harmless. A null key throws from isEmpty. All SDK setup runs in one runnable on the main
     * thread: debug aids, network metadata, consent, both full-screen listeners, then
     * IronSource.init. The listeners are registered before init, so they are in place when the
     * completion callback starts the first loads.
     */
    public static void init(final String applicationKey)
    {
        if(m_Handler == null && !applicationKey.isEmpty()) {

            // The handler is assigned before the setup runnable runs, so other methods pass their
            // init check at once. Their own posts queue on the main looper behind this setup
            // runnable.
            m_Handler = new Handler(Looper.getMainLooper());
            m_Handler.post(() -> {
                Activity activity = AxmolEngine.getActivity();
                // Integration validation and adapter debug logging happen only in debug builds,
                // and only those builds log the application key.
                if(PlatformFunc.isDebug())
                {
                    Log.i("ironSourceSDK", "AppKey: " + applicationKey);
                    IntegrationHelper.validateIntegration(activity);
                    IronSource.setAdaptersDebug(true);
                }

                //Admob
                IronSource.setMetaData("AdMob_TFCD", "true");
                IronSource.setMetaData("AdMob_TFUA", "true");
                //Facebook
                IronSource.setMetaData("Facebook_IS_CacheFlag","IMAGE");
                //Applovin
                IronSource.setMetaData("AppLovin_AgeRestrictedUser", "true");

                // Network-state tracking and consent are set before IronSource.init. The consent
                // set here can be changed later through setConsent.
                IronSource.shouldTrackNetworkState(activity, true);
                IronSource.setConsent(true);

                // In manual mode a rewarded video loads only when loadRewardedVideo is called,
                // which here happens in reloadReward. Each SDK event becomes a raw string plus,
                // for most events, a REWARD_ status.
                IronSource.setLevelPlayRewardedVideoManualListener(new LevelPlayRewardedVideoManualListener() {
                    @Override
                    public void onAdOpened(AdInfo adInfo) {
                        IronSourceHelper.notifyRewardRawCallback("onRewardedVideoAdOpened");
                        IronSourceHelper.notifyRewardCallback(REWARD_SHOW, 0);
                    }

                    @Override
                    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                        // A failed show schedules a new load 30 s later. The raw string sent is
                        // "onRewardedVideoAdFailedToLoad" even though this event is a show
                        // failure.
                        scheduleRewardReload();

                        IronSourceHelper.notifyRewardRawCallback("onRewardedVideoAdFailedToLoad");
                        IronSourceHelper.notifyRewardCallback(REWARD_FAILED, ironSourceError.getErrorCode());

                        Log.d("IronSource", String.format("Reward Error: %s", ironSourceError.getErrorMessage()));
                    }

                    @Override
                    public void onAdClicked(Placement placement, AdInfo adInfo) {
                        IronSourceHelper.notifyRewardRawCallback("onRewardedVideoAdLeftApplication");
                    }

                    @Override
                    public void onAdRewarded(Placement placement, AdInfo adInfo) {
                        // These defaults let a null placement still report a reward, with an empty
                        // name and 0. A placement named "coins" with amount 10 sends the raw
                        // string "onRewarded:coins:10", then REWARD_REWARED, then the name and
                        // amount separately.
                        String reward_name = "";
                        int reward_amount = 0;
                        if(placement != null)
                        {
                            reward_name = placement.getRewardName();
                            reward_amount = placement.getRewardAmount();
                        }
                        IronSourceHelper.notifyRewardRawCallback("onRewarded:" + reward_name + ":" + reward_amount);
                        IronSourceHelper.notifyRewardCallback(REWARD_REWARED, 0);
                        IronSourceHelper.notifyRewardSuccessCallback(reward_name, reward_amount);
                    }

                    @Override
                    public void onAdClosed(AdInfo adInfo) {
                        // Closing consumes the shown video, so the next load is scheduled here.
                        // Opening reported REWARD_SHOW, and closing reports REWARD_BACKAPP.
                        scheduleRewardReload();
                        IronSourceHelper.notifyRewardRawCallback("onRewardedVideoAdClosed");
                        IronSourceHelper.notifyRewardCallback(REWARD_BACKAPP, 0);
                    }

                    @Override
                    public void onAdLoadFailed(IronSourceError ironSourceError) {
                        // The flag is cleared before scheduling, because reloadReward returns
                        // without scheduling while the flag is still true.
                        synchronized (m_SyncReward) {
                            m_isLoadingReward = false;
                        }

                        scheduleRewardReload();

                        IronSourceHelper.notifyRewardRawCallback("onAdFailedToLoad");
                        IronSourceHelper.notifyRewardCallback(REWARD_FAILED, ironSourceError.getErrorCode());
                    }

                    @Override
                    public void onAdReady(AdInfo adInfo) {
                        // Readiness clears the flag but schedules nothing. The next load follows
                        // only after this video is shown and closed, or fails to show.
                        synchronized (m_SyncReward) {
                            m_isLoadingReward = false;
                        }

                        IronSourceHelper.notifyRewardRawCallback("onAdLoaded");
                        IronSourceHelper.notifyRewardCallback(REWARD_LOAD, 0);
                    }
                });

                // The interstitial listener maps SDK events to INTERSTITIAL_ codes the same way
                // the reward listener does: a load failure or a close schedules the next load, and
                // readiness ends the loading state.
                IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
                    @Override
                    public void onAdReady(AdInfo adInfo) {
                        synchronized (m_SyncInterstitial)
                        {
                            m_isLoadingInterstitial = false;
                        }

                        IronSourceHelper.notifyInterstitialRawCallback("onInterstitialAdReady");
                        IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_LOAD, 0);
                    }

                    @Override
                    public void onAdLoadFailed(IronSourceError ironSourceError) {
                        // Cleared under the interstitial lock before scheduling, so
                        // reloadInterstital is not blocked by its own loading check.
                        synchronized (m_SyncInterstitial)
                        {
                            m_isLoadingInterstitial = false;
                        }

                        IronSourceHelper.scheduleInterstitialReload();
                        IronSourceHelper.notifyInterstitialRawCallback("onInterstitialAdLoadFailed");
                        IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_FAILED, ironSourceError.getErrorCode());
                        Log.d("IronSource", String.format("Interstitial error: %s", ironSourceError.getErrorMessage()));
                    }

                    @Override
                    public void onAdOpened(AdInfo adInfo) {
                        IronSourceHelper.notifyInterstitialRawCallback("onInterstitialAdOpened");
                        IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_OPEN, 0);
                    }

                    @Override
                    public void onAdClosed(AdInfo adInfo) {
                        // A shown interstitial is consumed by closing it, so a new one is
                        // scheduled to load after 30 s.
                        IronSourceHelper.scheduleInterstitialReload();
                        IronSourceHelper.notifyInterstitialRawCallback("onInterstitialAdClosed");
                        IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_CLOSED, 0);
                    }

                    @Override
                    public void onAdShowSucceeded(AdInfo adInfo) {
                        // A successful show sends only a raw string. The status channel already
                        // got INTERSTITIAL_OPEN from onAdOpened.
                        IronSourceHelper.notifyInterstitialRawCallback("onInterstitialAdShowSucceeded");
                    }

                    @Override
                    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                        // preload a new interstitial only when none is ready
                        if (!IronSource.isInterstitialReady())
                        {
                            IronSourceHelper.scheduleInterstitialReload();
                        }

                        // Unlike a load failure, the raw string here carries the SDK error message
                        // after a colon.
                        IronSourceHelper.notifyInterstitialRawCallback("onInterstitialAdShowFailed:" + ironSourceError.getErrorMessage());
                        IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_FAILED, ironSourceError.getErrorCode());
                        Log.d("IronSource", String.format("Interstitial error: %s", ironSourceError.getErrorMessage()));
                    }

                    @Override
                    public void onAdClicked(AdInfo adInfo) {
                        IronSourceHelper.notifyInterstitialRawCallback("onInterstitialAdClicked");
                    }
                });

                // The completion callback starts the first interstitial and reward loads, each 30
                // s later. Any exception while scheduling them reports REWARD_ERROR 2, including
                // one from the interstitial step. All three ad units are initialized, and banners
                // are created later on demand.
                IronSource.init(activity, applicationKey, () -> {
                    Log.i("ironSourceSDK", "onInitializationComplete");
                    try {
                        reloadInterstital();
                        reloadReward();
                    } catch (Exception e) {
                        e.printStackTrace();
                        IronSourceHelper.notifyRewardCallback(REWARD_ERROR, 2);
                    }
                }, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);
            });
        }
    }

    /**
     * Checks in order: handler, engine layout, pending request, reporting BANNER_ERROR 1, 2 or 3
     * for the first that fails. It then stores the settings and marks a request pending. An
     * existing banner is torn down on the main thread and this method runs again from there.
     * Otherwise a new banner is built, placed and loaded in a posted runnable. Callers may be on
     * any thread, because all view work is posted.
     */
    public static void createBanner(int iBannerType, int iPosition, int iOffsetX, int iOffsetY)
    {
        if(m_Handler == null)
        {
            IronSourceHelper.notifyBannerCallback(BANNER_ERROR, 1);
            return;
        }

        ResizeLayout glLayout = AxmolEngine.getLayout();
        if(glLayout == null)
        {

            IronSourceHelper.notifyBannerCallback(BANNER_ERROR, 2);
            return;
        }

        if(m_bRequestBanner)
        {
            IronSourceHelper.notifyBannerCallback(BANNER_ERROR, 3);
            return;
        }

        // Stored before anything is posted, so a later reloadBanner repeats the newest request.
        m_iBannerType = iBannerType;
        m_iBannerPosition = iPosition;
        m_iBannerOffsetX = iOffsetX;
        m_iBannerOffsetY = iOffsetY;
        m_bRequestBanner = true;

        // The call again from the teardown runnable reuses the same arguments. It passes the
        // pending check only because m_bRequestBanner is reset just before it.
        if(m_ironSourceBanner != null)
        {
            m_Handler.post(() -> {
                synchronized (m_SyncBanner)
                {
                    // Checked again inside the lock, because closeBanner or a reload may have
                    // cleared the banner before this runnable ran.
                    if(m_ironSourceBanner != null)
                    {
                        IronSource.destroyBanner(m_ironSourceBanner);
                        // BANNER_HIDE is reported when the old banner is destroyed. Status 0,
                        // which has no named constant, follows once the teardown has finished.
                        IronSourceHelper.notifyBannerCallback(BANNER_HIDE,0);

                        ViewGroup layout = AxmolEngine.getLayout();
                        if(layout != null)
                        {
                            layout.removeView(m_ironSourceBanner);
                        }

                        m_ironSourceBanner=null;
                    }
                }

                m_bRequestBanner = false;
                IronSourceHelper.notifyBannerCallback(0,0);
                createBanner(iBannerType, iPosition, iOffsetX, iOffsetY);
            });

            return;
        }

        // The activity is cast to AxmolActivity for getSurfaceViewResolution. The try only covers
        // the act of posting, not the code that later runs inside the runnable.
        AxmolActivity activity = (AxmolActivity)AxmolEngine.getActivity();
        try {
            m_Handler.post(() -> {
                int screenSize[] = new int[2];
                // Below, screenSize[0] is used as the surface width and screenSize[1] as its
                // height.
                activity.getSurfaceViewResolution(screenSize);

                //finally the banner size
                int bannerWidth = 320;
                int bannerHeight = 90;
                ISBannerSize banner_type = ISBannerSize.BANNER;
                // Type to size: 2 is 468x60, 3 is LARGE, 4 is 728x90, 5 is 300x250, 6 is 160x600,
                // and 7 or 8 use the surface width by 50. Any other value keeps
                // ISBannerSize.BANNER with height 50. Only the height computed here is used later,
                // for BANNERPOSITION_ANY placement.
                switch(iBannerType)
                {
                    case 2:
                        bannerWidth = 468;
                        bannerHeight = 60;
                        banner_type = new ISBannerSize("FULLBANNER", bannerWidth, bannerHeight);
                        break;

                    case 3:
                        bannerWidth = 320;
                        banner_type = ISBannerSize.LARGE;
                        break;

                    case 4:
                        bannerWidth = 728;
                        bannerHeight = 90;
                        banner_type = new ISBannerSize("LEADERBOARD", bannerWidth, bannerHeight);
                        break;

                    case 5:
                        bannerWidth = 300;
                        bannerHeight = 250;
                        banner_type = ISBannerSize.RECTANGLE;
                        break;

                    case 6:
                        bannerWidth = 160;
                        bannerHeight = 600;

                        banner_type = new ISBannerSize("WIDESKYSCRAPER", bannerWidth, bannerHeight);
                        break;

                    case 7:
                    case 8:
                        bannerWidth = screenSize[0];
                        bannerHeight = 50;
                        banner_type = new ISBannerSize("SMART", bannerWidth, bannerHeight);
                        break;

                    default:
                        bannerHeight = 50;
                        break;
                }

                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,bannerWidth,activity.getResources().getDisplayMetrics());
                // Converts dp to pixels with the display density. For example, 50 dp at density
                // 2.0 gives 100 px.
                int heightInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,bannerHeight,activity.getResources().getDisplayMetrics());

                synchronized (m_SyncBanner) {
                    // The banner is created and its listener attached while holding the banner
                    // lock, so readers of m_ironSourceBanner never see a half-set-up view.
                    m_ironSourceBanner = IronSource.createBanner(activity, banner_type);
                    m_ironSourceBanner.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                        @Override
                        public void onAdLoaded(AdInfo adInfo) {
                            // A successful load cancels any auto-reload left pending by an earlier
                            // failure, so the loaded banner is not destroyed and rebuilt 30 s
                            // later.
                            if ((m_RunnableReloadBanner != null)) {
                                // skipping banner reload after successful loads
                                Log.i("IronSource", "Banner stop auto reload" );

                                m_Handler.removeCallbacks(m_RunnableReloadBanner);
                                m_RunnableReloadBanner = null;
                            }

                            IronSourceHelper.notifyBannerRawCallback("onBannerAdLoaded");

                            IronSourceHelper.notifyBannerCallback(BANNER_SHOW, 0);

                            // Clearing the flag lets a new createBanner call be accepted.
                            IronSourceHelper.m_bRequestBanner = false;

                            synchronized (m_SyncBanner) {

                                m_ironSourceBanner.setVisibility(View.VISIBLE);
                                m_ironSourceBanner.requestLayout();
                                m_ironSourceBanner.bringToFront();
                                m_ironSourceBanner.invalidate();

                                // report banner bounds once they are known
                                int x = m_ironSourceBanner.getLeft();
                                int y = m_ironSourceBanner.getTop();
                                int height = m_ironSourceBanner.getBottom() - y;

                                // If the view has already been laid out, its bounds go to native
                                // at once. For example, left 0, top 1800, right 1080, bottom 1950
                                // reports (0, 1800, 1080, 150). Otherwise the banner stays
                                // invisible until the listener below sees a layout with real
                                // height.
                                if (height != 0) {
                                    IronSourceHelper.notifyBannerBoundCallback(x, y, m_ironSourceBanner.getRight() - x, height);
                                } else {
                                    m_ironSourceBanner.setVisibility(View.INVISIBLE);

                                    // The listener ignores layouts with zero height. On the first
                                    // non-zero one it shows the banner, removes itself and reports
                                    // the bounds, so bounds are sent once per load.
                                    m_BannerLayoutChangeLinstener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                                        synchronized (m_SyncBanner) {
                                            int height_ = bottom - top;
                                            if (height_ == 0) {
                                                return;
                                            }

                                            m_ironSourceBanner.setVisibility(View.VISIBLE);
                                            m_ironSourceBanner.removeOnLayoutChangeListener(m_BannerLayoutChangeLinstener);
                                            m_BannerLayoutChangeLinstener = null;

                                            IronSourceHelper.notifyBannerBoundCallback(left, top, right - left, height_);
                                        }
                                    };

                                    m_ironSourceBanner.addOnLayoutChangeListener(m_BannerLayoutChangeLinstener);
                                }
                            }
                        }

                        @Override
                        public void onAdLoadFailed(IronSourceError ironSourceError) {
                            // A failure clears the pending flag so callers can retry. reloadBanner
                            // then schedules a rebuild in 30 s with the stored settings.
                            IronSourceHelper.notifyBannerRawCallback("onBannerAdLoadFailed:" + ironSourceError.getErrorCode());
                            IronSourceHelper.m_bRequestBanner = false;
                            IronSourceHelper.notifyBannerCallback(BANNER_FAILED, ironSourceError.getErrorCode());
                            reloadBanner();
                        }

                        @Override
                        public void onAdClicked(AdInfo adInfo) {
                            IronSourceHelper.notifyBannerRawCallback("onBannerAdClicked");
                        }

                        @Override
                        public void onAdLeftApplication(AdInfo adInfo) {
                            IronSourceHelper.notifyBannerRawCallback("onBannerAdLeftApplication");
                        }

                        @Override
                        public void onAdScreenPresented(AdInfo adInfo) {
                            IronSourceHelper.notifyBannerRawCallback("onBannerAdScreenPresented");
                        }

                        @Override
                        public void onAdScreenDismissed(AdInfo adInfo) {
                            IronSourceHelper.notifyBannerRawCallback("onBannerAdScreenDismissed");
                            // Dismissing the ad's full screen returns the user to the app, which
                            // is reported as BANNER_BACKAPP.
                            IronSourceHelper.notifyBannerCallback(BANNER_BACKAPP, 0);
                        }
                    });

                    FrameLayout.LayoutParams layoutParams;
                    // Types 7 and 8 stretch across the whole parent width. All other types wrap
                    // their content.
                    if((iBannerType == 7) || (iBannerType == 8))
                    {
                        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    }else{
                        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    }

                    // The vertical flags are tested in the order TOP, BOTTOM, MIDDLE, and the
                    // horizontal ones in the order LEFT, RIGHT, CENTER, so only the first match in
                    // each group counts. For example, 4|64 = 68 gives BOTTOM|END. A vertical flag
                    // with no horizontal flag leaves gravity at the LayoutParams default.
                    if((iPosition & BANNERPOSITION_TOP) > 0)
                    {
                        if((iPosition & BANNERPOSITION_LEFT) > 0)
                        {
                            layoutParams.gravity=Gravity.TOP|Gravity.START;
                        }
                        else if((iPosition & BANNERPOSITION_RIGHT) > 0)
                        {
                            layoutParams.gravity=Gravity.TOP|Gravity.END;
                        }
                        else if((iPosition & BANNERPOSITION_CENTER) > 0)
                        {
                            layoutParams.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;
                        }
                    }
                    else if((iPosition & BANNERPOSITION_BOTTOM) > 0)
                    {
                        if((iPosition & BANNERPOSITION_LEFT) > 0)
                        {
                            layoutParams.gravity=Gravity.BOTTOM|Gravity.START;
                        }
                        else if((iPosition & BANNERPOSITION_RIGHT) > 0)
                        {
                            layoutParams.gravity=Gravity.BOTTOM|Gravity.END;
                        }
                        else if((iPosition & BANNERPOSITION_CENTER) > 0)
                        {
                            layoutParams.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                        }
                    }
                    else if((iPosition & BANNERPOSITION_MIDDLE) > 0)//middle
                    {
                        if((iPosition & BANNERPOSITION_LEFT) > 0)
                        {
                            layoutParams.gravity=Gravity.CENTER_VERTICAL|Gravity.START;
                        }
                        else if((iPosition & BANNERPOSITION_RIGHT) > 0)
                        {
                            layoutParams.gravity=Gravity.CENTER_VERTICAL|Gravity.END;
                        }
                        else if((iPosition & BANNERPOSITION_CENTER) > 0)
                        {
                            layoutParams.gravity=Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                        }
                    }
                    else if(iPosition == BANNERPOSITION_ANY)//any
                    {
                        layoutParams.leftMargin = iOffsetX;
                        layoutParams.topMargin = screenSize[1] - iOffsetY - heightInPixels;
                    }

                    // offsets are already applied as absolute margins for BANNERPOSITION_ANY
                    if(iPosition != BANNERPOSITION_ANY && (iOffsetX != 0 || iOffsetY != 0))
                    {
                        // The sign of each offset picks the edge. Positive X sets leftMargin,
                        // negative X sets rightMargin to its absolute value, positive Y sets
                        // bottomMargin and negative Y sets topMargin. For example, offsets (-20,
                        // 30) give rightMargin 20 and bottomMargin 30.
                        if(iOffsetX > 0)
                        {
                            layoutParams.leftMargin = iOffsetX;
                        }
                        else if(iOffsetX < 0)
                        {
                            layoutParams.rightMargin = -iOffsetX;
                        }

                        if(iOffsetY > 0)
                        {
                            layoutParams.bottomMargin = iOffsetY;
                        }
                        else if(iOffsetY < 0)
                        {
                            layoutParams.topMargin = -iOffsetY;
                        }
                    }

                    // The view is added to the engine layout before loading, so it is already laid
                    // out, or can be, when onAdLoaded reads its bounds.
                    glLayout.addView(m_ironSourceBanner, layoutParams);

                    IronSourceHelper.notifyBannerCallback(BANNER_CREATE, 0);

                    // On success native code sees CREATE and then REQUEST. If loadBanner throws,
                    // the pending flag is cleared and BANNER_ERROR 3 is sent, the same code used
                    // for a rejected duplicate request.
                    try {
                        IronSource.loadBanner(m_ironSourceBanner);
                        IronSourceHelper.notifyBannerCallback(BANNER_REQUEST, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        m_bRequestBanner = false;
                        IronSourceHelper.notifyBannerCallback(BANNER_ERROR, 3);
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            m_bRequestBanner = false;
            IronSourceHelper.notifyBannerCallback(BANNER_ERROR, 4);
        }

    }

    /**
     * Builds an anchored adaptive AdMob size for the current orientation. The width in dp is
     * PlatformFunc's screen width divided by its density, truncated to int.
     */
    private static AdSize getAdaptiveSize() {
        Activity activity = AxmolEngine.getActivity();
        PlatformFunc.getCutout();

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int)(PlatformFunc.getScreenWidth() / PlatformFunc.getDensity()));
    }


    /**
     * Returns "width,height" in pixels, formatted with Locale.US so the digits are ASCII and easy
     * to parse. It uses the same type table as createBanner, but takes the height from the
     * ISBannerSize. For types 7 and 8 the surface width goes to dp and back: 1080 px at density
     * 3.0 gives 360 dp and then 1080. Type 4 at density 2.0 returns "1456,180". Unknown types keep
     * width 320 with BANNER's height.
     */
    public static String getBannerSize(int iBannerType)
    {
        AxmolActivity activity = (AxmolActivity)AxmolEngine.getActivity();
        int screenSize[] = new int[2];
        activity.getSurfaceViewResolution(screenSize);

        //finally the banner size
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        float density = displayMetrics.density;

        int bannerWidth = 320;
        int bannerHeight = 90;
        ISBannerSize banner_type = ISBannerSize.BANNER;
        switch(iBannerType)
        {
            case 2:
                bannerWidth = 468;
                bannerHeight = 60;
                banner_type = new ISBannerSize("FULLBANNER", bannerWidth, bannerHeight);
                break;

            case 3:
                bannerWidth = 320;
                bannerHeight = 100;
                banner_type = ISBannerSize.LARGE;
                break;

            case 4:
                bannerWidth = 728;
                bannerHeight = 90;
                banner_type = new ISBannerSize("LEADERBOARD", bannerWidth, bannerHeight);
                break;

            case 5:
                bannerWidth = 300;
                bannerHeight = 250;
                banner_type = ISBannerSize.RECTANGLE;
                break;

            case 6:
                bannerWidth = 160;
                bannerHeight = 600;

                banner_type = new ISBannerSize("WIDESKYSCRAPER", bannerWidth, bannerHeight);
                break;

            case 7:
            case 8:
                // the screen's pixels in dp, turned back into pixels below
                bannerWidth = (int)(screenSize[0] / density);
                bannerHeight = 50;
                banner_type = new ISBannerSize("SMART", bannerWidth, bannerHeight);
                break;
        }

        // The float result is truncated, not rounded. For example, 468 dp at density 2.625 is
        // 1228.5 px and becomes 1228.
        bannerWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,bannerWidth,activity.getResources().getDisplayMetrics());
        int heightInDP = banner_type.getHeight();
        bannerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,heightInDP,activity.getResources().getDisplayMetrics());

        return String.format(Locale.US, "%d,%d", bannerWidth, bannerHeight);
    }

    /**
     * Replaces any pending banner reload with a new one 30 s later. The runnable clears the
     * pending flag so createBanner's check passes, destroys and removes the current banner without
     * reporting BANNER_HIDE, then calls createBanner with the stored settings. A later successful
     * load or closeBanner cancels it. In the shown code it is only reached from the banner failure
     * listener, after init.
     */
    protected static void reloadBanner()
    {
        Log.i("IronSource", "Banner will reload after 30s" );

        if(m_RunnableReloadBanner != null)
        {
            m_Handler.removeCallbacks(m_RunnableReloadBanner);
        }

        m_RunnableReloadBanner = () -> {
            Log.i("IronSource", "Banner reload" );

            m_bRequestBanner = false;
            if(m_ironSourceBanner != null)
            {
                IronSource.destroyBanner(m_ironSourceBanner);
                ViewGroup layout = AxmolEngine.getLayout();
                if(layout != null)
                {
                    layout.removeView(m_ironSourceBanner);
                }

                m_ironSourceBanner=null;
            }

            createBanner(m_iBannerType, m_iBannerPosition, m_iBannerOffsetX, m_iBannerOffsetY);
        };

        m_Handler.postDelayed(m_RunnableReloadBanner, 30000);
    }

    /**
     * Returns before init or while a load is running. Otherwise it swaps the pending runnable for
     * a new one posted 30 s later. That runnable sets the loading flag under the lock, reports
     * INTERSTITIAL_REQUEST, and calls loadInterstitial. An exception from the call reports
     * INTERSTITIAL_ERROR 4.
     */
    private static void reloadInterstital()
    {
        if(m_Handler == null)
        {
            return;
        }

        if(m_isLoadingInterstitial)
        {
            return;
        }

        if(m_RunnableReloadInterstital != null)
        {
            m_Handler.removeCallbacks(m_RunnableReloadInterstital);
        }

        m_RunnableReloadInterstital = () -> {
            synchronized (m_SyncInterstitial) {
                try {
                    m_isLoadingInterstitial = true;

                    IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_REQUEST, 0);
                    IronSource.loadInterstitial();
                } catch (Exception e) {
                    e.printStackTrace();
                    IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_ERROR, 4);
                }
            }
        };

        m_Handler.postDelayed(m_RunnableReloadInterstital, 30000);
    }

    /**
     * Same scheduling as reloadInterstital, for rewarded video: it reports REWARD_REQUEST before
     * loadRewardedVideo and REWARD_ERROR 5 if the call throws.
     */
    private static void reloadReward()
    {
        if(m_Handler == null)
        {
            return;
        }

        if(m_isLoadingReward)
        {
            return;
        }

        if(m_RunnableReloadReward != null)
        {
            m_Handler.removeCallbacks(m_RunnableReloadReward);
        }

        m_RunnableReloadReward = () -> {
            try {
                synchronized (m_SyncReward) {
                    m_isLoadingReward = true;

                    IronSourceHelper.notifyRewardCallback(REWARD_REQUEST, 0);
                    IronSource.loadRewardedVideo();
                }
            } catch (Exception e) {
                e.printStackTrace();
                IronSourceHelper.notifyRewardCallback(REWARD_ERROR, 5);
            }
        };

        m_Handler.postDelayed(m_RunnableReloadReward, 30000);
    }

    /**
     * Reports INTERSTITIAL_ERROR 5 before init. On the main thread it shows a ready ad after
     * reporting INTERSTITIAL_SHOW, reports error 6 when none is ready, and error 7 if the SDK
     * throws. The next load is started by the close or show-failure listener, not here.
     */
    public static void showInterstitial()
    {
        if(m_Handler == null)
        {
            IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_ERROR, 5);
            return;
        }

        m_Handler.post(() -> {
            synchronized (m_SyncInterstitial) {
                try {
                    if (IronSource.isInterstitialReady())
                    {
                        IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_SHOW, 0);
                        IronSource.showInterstitial();
                    } else {
                        IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_ERROR, 6);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    IronSourceHelper.notifyInterstitialCallback(INTERSTITIAL_ERROR, 7);
                }
            }
        });
    }

    /**
     * Reports REWARD_ERROR 7 before init and 8 when no video is available. No status is sent when
     * a show starts, because the listener's onAdOpened reports REWARD_SHOW.
     */
    public static void showRewardVideo()
    {
        if(m_Handler == null)
        {
            IronSourceHelper.notifyRewardCallback(REWARD_ERROR, 7);
            return;
        }

        m_Handler.post(() -> {
            synchronized (m_SyncReward) {
                if (IronSource.isRewardedVideoAvailable()) {
                    IronSource.showRewardedVideo();
                } else {
                    IronSourceHelper.notifyRewardCallback(REWARD_ERROR, 8);
                }
            }
        });
    }

    /**
     * Removes the SDK's rewarded-video listener. After that, reward events no longer reach native
     * code and none of them schedules a reload, and init cannot register the listener again
     * because the handler already exists. Reports REWARD_ERROR 3 before init, REWARD_RELEASE on
     * success and error 4 on an exception.
     */
    public static void releaseRewardVideo()
    {
        if(m_Handler == null)
        {
            IronSourceHelper.notifyRewardCallback(REWARD_ERROR, 3);
            return;
        }

        m_Handler.post(() -> {
            synchronized (m_SyncReward) {
                try {
                    IronSource.removeRewardedVideoListener();

                    IronSourceHelper.notifyRewardCallback(REWARD_RELEASE, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    IronSourceHelper.notifyRewardCallback(REWARD_ERROR, 4);
                }
            }
        });
    }

    /**
     * Cancels a pending banner reload right away on the caller's thread, then tears down on the
     * main thread. A createBanner runnable posted earlier runs first, because the looper is
     * first-in first-out, so that banner is removed too. BANNER_HIDE is sent only when a banner
     * existed.
     */
    public static void closeBanner()
    {
        if(m_Handler == null)
        {
            IronSourceHelper.notifyBannerCallback(BANNER_ERROR, 5);
            return;
        }

        if(m_RunnableReloadBanner != null)
        {
            m_Handler.removeCallbacks(m_RunnableReloadBanner);
            m_RunnableReloadBanner=null;
        }

        m_Handler.post(()-> {
            synchronized (m_SyncBanner) {
                m_bRequestBanner = false;

                if(m_ironSourceBanner != null)
                {
                    IronSource.destroyBanner(m_ironSourceBanner);

                    IronSourceHelper.notifyBannerCallback(BANNER_HIDE, 0);

                    ViewGroup layout = AxmolEngine.getLayout();
                    if(layout != null)
                    {
                        layout.removeView(m_ironSourceBanner);
                    }
                }

                m_ironSourceBanner=null;
            }
        });
    }


    /**
     * True from the moment the banner view is created, so it is already true while the first load
     * is still pending. Before init it reports BANNER_ERROR 9 and returns false.
     */
    public static boolean isBannerShowed()
    {
        if(m_Handler == null)
        {
            IronSourceHelper.notifyBannerCallback(BANNER_ERROR, 9);
            return false;
        }

        synchronized (m_SyncBanner)
        {
            return (m_ironSourceBanner != null);
        }
    }

    /**
     * Asks the SDK directly instead of tracking state here. Before init it reports REWARD_ERROR 9
     * and returns false, while isInterstitialReady returns false without any callback.
     */
    public static boolean isRewardVideoReady()
    {
        if(m_Handler == null)
        {
            IronSourceHelper.notifyRewardCallback(REWARD_ERROR, 9);
            return false;
        }

        synchronized (m_SyncReward)
        {
            return IronSource.isRewardedVideoAvailable();
        }
    }

    public static boolean isInterstitialReady()
    {
        if(m_Handler == null)
        {
            return false;
        }

        synchronized (m_SyncInterstitial)
        {
            return IronSource.isInterstitialReady();
        }
    }


    /**
     * Passed straight to the SDK without an init check. init's posted setup sets consent to true,
     * so a value set here before that runnable runs is replaced by it.
     */
    public static void setConsent(boolean isConsent)
    {
        IronSource.setConsent(isConsent);
    }

    /**
     * Forwards the activity resume to the SDK only after init. onPause below follows the same
     * rule.
     */
    public static void onResume(Activity activity)
    {
        if(m_Handler == null)
        {
            return;
        }
        IronSource.onResume(activity);
    }

    public static void onPause(Activity activity)
    {
        if(m_Handler == null)
        {
            return;
        }
        IronSource.onPause(activity);
    }


    /**
     * Package-private accessors expose the helper's internal state to other classes in the
     * package. The setters write the fields without taking any lock, so a caller changing state
     * that the listeners also change can hold the matching lock returned below.
     */
    static View.OnLayoutChangeListener getBannerLayoutChangeListener() {
        return m_BannerLayoutChangeLinstener;
    }

    /**
     * Null until init has run, and the same handler that every posted banner and load runnable
     * uses.
     */
    static Handler getHandler() {
        return m_Handler;
    }

    /**
     * The pending banner reload runnable, or null when none is scheduled or a successful load or
     * closeBanner has cancelled it.
     */
    static Runnable getRunnableReloadBanner() {
        return m_RunnableReloadBanner;
    }

    static void setBannerLayoutChangeListener(View.OnLayoutChangeListener listener) {
        m_BannerLayoutChangeLinstener = listener;
    }

    static void setRunnableReloadBanner(Runnable runnableReloadBanner) {
        m_RunnableReloadBanner = runnableReloadBanner;
    }

    /**
     * Writes the pending flag that createBanner checks. Setting it true makes later createBanner
     * calls fail with BANNER_ERROR 3 until something clears it.
     */
    static void setBannerRequested(boolean bannerRequested) {
        m_bRequestBanner = bannerRequested;
    }

    /**
     * The lock objects are final, so the references returned here stay valid for the life of the
     * process.
     */
    static Object getBannerSyncLock() {
        return m_SyncBanner;
    }

    static Object getInterstitialSyncLock() {
        return m_SyncInterstitial;
    }

    static Object getRewardSyncLock() {
        return m_SyncReward;
    }

    /**
     * Writes the flag that reloadInterstital checks. Leaving it true stops every later
     * interstitial load from being scheduled.
     */
    static void setInterstitialLoading(boolean loading) {
        m_isLoadingInterstitial = loading;
    }

    /**
     * Returns the current banner view, or null when none exists. It reads the volatile field
     * without taking the banner lock.
     */
    static IronSourceBannerLayout getBanner() {
        return m_ironSourceBanner;
    }

    /**
     * Writes the flag that reloadReward checks. Leaving it true stops every later rewarded-video
     * load from being scheduled.
     */
    static void setRewardLoading(boolean rewardLoading) {
        m_isLoadingReward = rewardLoading;
    }
}
