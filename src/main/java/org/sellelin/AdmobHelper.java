/*
 * Connects a native game layer to Google Mobile Ads on Android: banners, interstitials and
 * rewarded ads, plus user-consent gathering and advertising-id lookup. init must run first. It
 * creates a main-looper Handler, and most later calls post their work to it; until it exists,
 * those calls only report an error through a native callback or return. Ad objects and loading
 * flags live in static fields, and each ad kind is guarded by its own lock object. Outcomes go
 * back to native code as integer type/code pairs, raw event strings, banner bounds or reward
 * details through the native methods at the end.
 */
package org.sellelin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import klib.PlatformFunc;

import org.axmol.lib.AxmolActivity;
import org.axmol.lib.AxmolEngine;
import org.axmol.lib.ResizeLayout;

/**
 * All state is static, so there is one banner, one interstitial and one rewarded ad per process,
 * shared by every caller.
 */
@SuppressWarnings("ALL")
public class AdmobHelper {
	// Banner
	static private AdView m_admobBanner = null;
	/**
	 * Lock for m_admobBanner; the banner listener takes it again through getBannerSync, which
	 * works because Java monitors are reentrant.
	 */
	private static final Object m_SyncBanner = new Object();

	/**
	 * Set when createBannerImpl accepts a request and cleared on load failure, on close, or when
	 * an old banner is torn down; while it is set, a second createBanner call is rejected with
	 * BANNER_ERROR.
	 */
	static private boolean m_bRequestBanner = false;
	/**
	 * Banner status types sent to nativeBannerCallback as nType; BANNER_ERROR also reuses some of
	 * these values as its code, e.g. closeBanner sends BANNER_HIDE as the code.
	 */
	private static final int BANNER_BACKAPP = 4;
	private static final int BANNER_CREATE = 1;
	private static final int BANNER_ERROR = -2;
	private static final int BANNER_FAILED = -1;
	private static final int BANNER_HIDE = 5;
	private static final int BANNER_REQUEST = 2;
	private static final int BANNER_SHOW = 3;
	/**
	 * Position values are bit flags that are ORed together: one of TOP, MIDDLE or BOTTOM with one
	 * of LEFT, CENTER or RIGHT; e.g. 4 | 32 = 36 means bottom centre, while 0 means the caller
	 * gives pixel coordinates instead.
	 */
	private static final int BANNERPOSITION_ANY = 0; // Not aligned to a screen edge
	private static final int BANNERPOSITION_BOTTOM = 4; // Bottom of screen
	private static final int BANNERPOSITION_CENTER = 32;
	private static final int BANNERPOSITION_LEFT = 16; // Left side of screen
	private static final int BANNERPOSITION_MIDDLE = 2; // Vertical center of screen
	private static final int BANNERPOSITION_RIGHT = 64; // Right side of screen
	private static final int BANNERPOSITION_TOP = 1; // Top of screen

	// Interstitial
	private static InterstitialAd m_admobInterstitial = null;
	/**
	 * Lock for m_admobInterstitial; the load and full-screen callbacks take it again through
	 * getInterstitialSync.
	 */
	private static final Object m_SyncInterstitial = new Object();
	/**
	 * Ad unit id set once by init and used by every interstitial load.
	 */
	private static String m_strInterstitialID = "";
	/**
	 * True from the moment a delayed load actually starts until its callback reports success or
	 * failure; reloadInterstital does nothing while it is true.
	 */
	static private boolean m_isLoadingInterstitial = false;
	/**
	 * Becomes true only after MobileAds initialization completes; createBanner keeps retrying and
	 * the reload methods return early until then.
	 */
	static private boolean m_isInit = false;
	/**
	 * Interstitial status types sent to nativeInterstitialCallback as nType.
	 */
	private static final int INTERSTITIAL_CLOSE = 6;

	private static final int INTERSTITIAL_CREATE = 1;
	private static final int INTERSTITIAL_ERROR = -2;
	private static final int INTERSTITIAL_FAILED = -1;
	private static final int INTERSTITIAL_LOAD = 3;
	private static final int INTERSTITIAL_OPEN = 5;
	private static final int INTERSTITIAL_REQUEST = 2;
	private static final int INTERSTITIAL_SHOW = 4;

	// Reward
    private static RewardedAd m_admobReward = null;
	/**
	 * Lock for m_admobReward, reached from callbacks through getRewardSync.
	 */
	private static final Object m_SyncReward = new Object();
	/**
	 * Rewarded ad unit id set once by init.
	 */
	private static String m_strRewardID = "";
	/**
	 * Rewarded status types sent to nativeRewardCallback as nType.
	 */
	private static final int REWARD_BACKAPP = 5;
	private static final int REWARD_CREATE = 1;
	private static final int REWARD_ERROR = -2;
	private static final int REWARD_FAILED = -1;
	private static final int REWARD_LOAD = 3;

	/**
	 * Guards against overlapping rewarded loads in the same way as m_isLoadingInterstitial.
	 */
	private static boolean m_isLoadingReward = false;
	private static final int REWARD_REQUEST = 2;
	private static final int REWARD_RELEASE = 7;
	private static final int REWARD_REWARDED = 6;
	private static final int REWARD_SHOW = 4;

	// Timer
	private static Handler m_Handler = null;
	/**
	 * Pending repeated banner refresh, kept so refreshBanner can cancel it before it schedules
	 * another.
	 */
	private static Runnable m_RunnableRefresh = null;
	/**
	 * Pending delayed interstitial load, kept so a new reload request replaces it instead of
	 * stacking a second one.
	 */
	private static Runnable m_RunnableReloadInterstital = null;
	/**
	 * Pending delayed rewarded load, replaced in the same way by reloadReward.
	 */
	private static Runnable m_RunnableReloadReward = null;

	/**
	 * Package-level accessors and forwarders; the anonymous listeners and load callbacks below use
	 * these rather than touching the static fields and native methods directly.
	 */
	static RewardedAd getRewardAd() {
		return m_admobReward;
	}
	static void setBannerAd(AdView adView) {
		m_admobBanner = adView;
	}
	static void setInterstitialAd(InterstitialAd interstitialAd) {
		m_admobInterstitial = interstitialAd;
	}
	static void setRewardAd(RewardedAd rewardedAd) {
		m_admobReward = rewardedAd;
	}
	static void setBannerRequesting(boolean isRequest) {
		m_bRequestBanner = isRequest;
	}
	static void setInterstitialLoading(boolean isLoading) {
		m_isLoadingInterstitial = isLoading;
	}
	static void setRewardLoading(boolean isLoading) {
		m_isLoadingReward = isLoading;
	}

	/**
	 * Forwards to getAdaptiveSize so the banner Runnable can pick the adaptive size for nSize 8.
	 */
	static AdSize getAdaptiveBannerSize() {
		return getAdaptiveSize();
	}
	static void notifyBannerBounds(int x, int y, int width, int height) {
		nativeBannerBoundCallback(x, y, width, height);
	}
	static void notifyBannerStatus(int nType, int nCode) {
		nativeBannerCallback(nType, nCode);
	}
	static void notifyBannerRaw(String strRaw) {
		nativeBannerRawCallback(strRaw);
	}
	static void notifyIdfa(String strID) {
		nativeIDFA(strID);
	}
	static void notifyInterstitialStatus(int nType, int nCode) {
		nativeInterstitialCallback(nType, nCode);
	}
	static void notifyInterstitialRaw(String strRaw) {
		nativeInterstitialRawCallback(strRaw);
	}
	static void notifyRewardStatus(int nType, int nCode) {
		nativeRewardCallback(nType, nCode);
	}
	static void notifyRewardRaw(String strRaw) {
		nativeRewardRawCallback(strRaw);
	}
	static void reloadInterstitialAd() {
		reloadInterstital();
	}
	static void reloadRewardAd() {
		reloadReward();
	}

	/**
	 * Starts the consent flow and always ends in one nativeAdmobConsent call: true only when
	 * loadConsentForm finds consent obtained, false on any error, exception or when no form is
	 * available.
	 */
	public static void admobConsent() {
		try {
			Activity activity = AxmolEngine.getActivity();
			ConsentRequestParameters params;
			// Debug builds pretend the device is in the EEA, so the consent form is requested and
			// can be tested from any location.
			if (PlatformFunc.isDebug()) {
				ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
						.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
						.build();
				params =
						new ConsentRequestParameters.Builder()
								.setConsentDebugSettings(debugSettings)
								.build();
			} else {
				params =
						new ConsentRequestParameters.Builder()
								.setTagForUnderAgeOfConsent(false)
								.build();
			}

			ConsentInformation consentInformation =
					UserMessagingPlatform.getConsentInformation(activity);
			consentInformation.requestConsentInfoUpdate(
					activity,
					params,
					() -> {
						// Only loads the form when the update says one exists; otherwise native
						// code is told consent is not granted.
						if (consentInformation.isConsentFormAvailable()) loadConsentForm(activity, consentInformation);
						else {
							nativeAdmobConsent(false);
						}
					},
					error -> {
						nativeAdmobConsent(false);
						Log.i("Consent", "Error(1): " + error.getMessage());
					});
		} catch (Exception e) {
			e.printStackTrace(System.out);
			nativeAdmobConsent(false);
		}
	}

	/**
	 * Posts the teardown to the main thread, removes the banner from the engine layout and
	 * destroys it, then clears the request flag so a new createBanner is accepted.
	 */
	public static void closeBanner() {
		if (m_Handler == null) {
			nativeBannerCallback(BANNER_ERROR, BANNER_HIDE);
			return;
		}

		m_Handler.post(() -> {
            synchronized (m_SyncBanner) {
                m_bRequestBanner = false;

                if (m_admobBanner != null) {
                    // BANNER_HIDE is reported only if a banner existed; with none, the reference
                    // and flag are still reset without a callback.
                    nativeBannerCallback(BANNER_HIDE, 0);
                    ViewGroup layout = AxmolEngine.getLayout();
                    if (layout != null) {
                        layout.removeView(m_admobBanner);
                    }
                    m_admobBanner.destroy();
                }
                m_admobBanner = null;
            }
        });
	}

	/**
	 * Entry point for banner creation; before init it reports an error, and before SDK
	 * initialization it re-posts itself every 1000 ms until m_isInit is true.
	 */
	public static void createBanner(String strAdUnitId, int nSize, int nPosition, int nPosX, int nPosY, int nOffsetX, int nOffsetY) {
		if (m_Handler == null) {
			nativeBannerCallback(BANNER_ERROR, BANNER_CREATE);
			return;
		}

		if (m_isInit) createBannerImpl(strAdUnitId, nSize, nPosition, nPosX, nPosY, nOffsetX, nOffsetY);
		else m_Handler.postDelayed(() -> createBanner(strAdUnitId, nSize, nPosition, nPosX, nPosY, nOffsetX, nOffsetY), 1000);
	}

	/**
	 * Runs directly on the caller's thread, so the request flag is checked and set here while the
	 * view work is posted to the main thread. If a banner already exists, it is destroyed first
	 * and creation restarts through createBanner.
	 */
	public static void createBannerImpl(String strAdUnitId, int nSize, int nPosition, int nPosX, int nPosY, int nOffsetX, int nOffsetY) {
		ResizeLayout pLayout = AxmolEngine.getLayout();
		if (pLayout == null) {
			// No engine layout to attach to, so nothing is created and the request flag stays
			// false.
			nativeBannerCallback(BANNER_ERROR, BANNER_REQUEST);
			return;
		}

		if (m_bRequestBanner) {
			nativeBannerCallback(BANNER_ERROR, BANNER_SHOW);
			return;
		}
		m_bRequestBanner = true;

		// Replacing an existing banner: the flag was set above, so it is cleared inside the posted
		// block before createBanner runs again. Otherwise the second pass would be rejected as a
		// duplicate request.
		if (m_admobBanner != null) {
			m_Handler.post(() -> {
                synchronized (m_SyncBanner) {
                    nativeBannerCallback(BANNER_HIDE, 0);
                    ViewGroup layout = AxmolEngine.getLayout();
                    if (layout != null) {
                        layout.removeView(m_admobBanner);
                    }
                    if (m_admobBanner != null) m_admobBanner.destroy();
                    m_admobBanner = null;
                }

                m_bRequestBanner = false;
                // Reports status type 0 with code 0 after the old banner is gone and before the
                // new one is requested.
                nativeBannerCallback(0, 0);

                createBanner(strAdUnitId, nSize, nPosition, nPosX, nPosY, nOffsetX, nOffsetY);
            });
			return;
		}

		final AxmolActivity activity = (AxmolActivity)AxmolEngine.getActivity();
		try {
			m_Handler.post(new Runnable() {
				@Override public void run() {
					AdSize size;
					// Maps the native size code to an AdMob size: 2 to 7 are fixed sizes, 8 is
					// anchored adaptive, and 1 or any other value falls back to the standard
					// banner.
					switch (nSize) {
					case 2:
						size = AdSize.FULL_BANNER;
						break;
					case 3:
						size = AdSize.LARGE_BANNER;
						break;
					case 4:
						size = AdSize.LEADERBOARD;
						break;
					case 5:
						size = AdSize.MEDIUM_RECTANGLE;
						break;
					case 6:
						size = AdSize.WIDE_SKYSCRAPER;
						break;
					case 7:
						size = AdSize.SMART_BANNER;
						break;
					case 8:
						size = getAdaptiveBannerSize();
						break;
					default:
						size = AdSize.BANNER;
						break;
					}

					// The new AdView is stored in the shared field before it is configured, so
					// every getBannerView call below refers to this banner.
					synchronized (getBannerSync()) {
						setBannerAd(new AdView(activity));
						getBannerView().setAdUnitId(strAdUnitId);
						getBannerView().setAdSize(size);
						getBannerView().setAdListener(new AdListener() {
							@Override public void onAdClicked() {
								super.onAdClicked();
								notifyBannerRaw("onAdClicked");
							}
							@Override public void onAdClosed() {
								super.onAdClosed();
								notifyBannerRaw("onAdClosed");
								// Closing the opened ad clears the request flag and reports
								// BANNER_BACKAPP, but the banner view stays attached.
								setBannerRequesting(false);
								notifyBannerStatus(BANNER_BACKAPP, 0);
							}
							@Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
								super.onAdFailedToLoad(loadAdError);
								notifyBannerRaw("onAdFailedToLoad:[" + loadAdError.getCode() + "]" + loadAdError.getResponseInfo());
								setBannerRequesting(false);
								// On load failure the view stays in the layout; only the flag is
								// cleared so createBanner can run again, and the SDK error code
								// goes to native code.
								notifyBannerStatus(BANNER_FAILED, loadAdError.getCode());
							}
							@Override public void onAdImpression() {
								super.onAdImpression();
								notifyBannerRaw("onAdImpression");
							}
							@Override public void onAdLoaded() {
								super.onAdLoaded();
								notifyBannerRaw("onAdLoaded");
								notifyBannerStatus(BANNER_SHOW, 0);
								setBannerRequesting(false);

								// Recomputes the bounds after the load because the view's position
								// is only known once it has been laid out.
								synchronized (getBannerSync()) {
									getBannerView().requestLayout();
									getBannerView().bringToFront();
									getBannerView().invalidate();

									int[] size = new int[2];
									activity.getSurfaceViewResolution(size);
									int bannerLeft = getBannerView().getLeft();
									int bannerTop = getBannerView().getTop();
									AdSize adSize = getBannerView().getAdSize();
									int bannerWidth = adSize.getWidthInPixels(activity);
									int bannerHeight = adSize.getHeightInPixels(activity);

									// Converts the top-left y to a bottom-left origin for native
									// code: surface height 1920, banner top 1770 and height 150
									// give y = 1920 - 1770 - 150 = 0.
									notifyBannerBounds(bannerLeft, size[1] - bannerTop - bannerHeight, bannerWidth, bannerHeight);
								}
							}
							@Override public void onAdOpened() {
								super.onAdOpened();
								notifyBannerRaw("onAdOpened");
							}
						});

						int[] screenSize = new int[2];
						activity.getSurfaceViewResolution(screenSize);

						FrameLayout.LayoutParams layoutParams;
						// Only the smart banner (7) spans the full parent width; all other sizes
						// wrap their content.
						if (nSize != 7) {
							layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
						} else {
							layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
									FrameLayout.LayoutParams.WRAP_CONTENT);
						}

						boolean bAddView = false;
						// Extra offsets applied on top of the edge margins
						int nMarginX = 0;
						int nMarginY = 0;

						// TOP wins over BOTTOM, and BOTTOM over MIDDLE, if several vertical flags
						// are set; with no horizontal flag, gravity is left unset.
						if ((nPosition & BANNERPOSITION_TOP) > 0) {
							// Negative for top anchoring so the later topMargin = -nPosY -
							// nMarginY grows by the offset; e.g. nPosY -20 and nOffsetY 8 give
							// topMargin 28.
							nMarginY = (nOffsetY > 0 ? -nOffsetY : 0);
							bAddView = true;
							if ((nPosition & BANNERPOSITION_LEFT) > 0) {
								layoutParams.gravity = Gravity.TOP | Gravity.START;
								nMarginX = (nOffsetX > 0 ? nOffsetX : 0);
							} else if ((nPosition & BANNERPOSITION_RIGHT) > 0) {
								layoutParams.gravity = Gravity.TOP | Gravity.END;
								// Right-anchored banners get a negative margin so rightMargin =
								// -nPosX - nMarginX grows by the offset; e.g. nPosX -10 and
								// nOffsetX 5 give rightMargin 15.
								nMarginX = (nOffsetX > 0 ? -nOffsetX : 0);
							} else if ((nPosition & BANNERPOSITION_CENTER) > 0) {
								layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
							}
						} else if ((nPosition & BANNERPOSITION_BOTTOM) > 0) {
							nMarginY = nOffsetY > 0 ? nOffsetY : 0;
							bAddView = true;
							if ((nPosition & BANNERPOSITION_LEFT) > 0) {
								layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
								nMarginX = (nOffsetX > 0 ? nOffsetX : 0);
							} else if ((nPosition & BANNERPOSITION_RIGHT) > 0) {
								layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
								nMarginX = (nOffsetX > 0 ? -nOffsetX : 0);
							} else if ((nPosition & BANNERPOSITION_CENTER) > 0) {
								layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
							}
						} else if ((nPosition & BANNERPOSITION_MIDDLE) > 0) {
							bAddView = true;
							if ((nPosition & BANNERPOSITION_LEFT) > 0) {
								layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
								nMarginX = (nOffsetX > 0 ? nOffsetX : 0);
							} else if ((nPosition & BANNERPOSITION_RIGHT) > 0) {
								layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
								nMarginX = (nOffsetX > 0 ? -nOffsetX : 0);
							} else if ((nPosition & BANNERPOSITION_CENTER) > 0) {
								layoutParams.gravity = Gravity.CENTER;
							}
						} else if (nPosition == BANNERPOSITION_ANY) {
							int nHeight = getBannerView().getAdSize().getHeightInPixels(activity);
							layoutParams.leftMargin = nPosX;
							// Turns the caller's bottom-origin y into a top margin; surface height
							// 1920, nPosY 100 and banner height 150 give 1920 - 100 - 150 = 1670.
							layoutParams.topMargin = screenSize[1] - nPosY - nHeight;

							if (nOffsetX > 0) layoutParams.leftMargin += nOffsetX;
							// In this mode a positive nOffsetY moves the banner up, because it
							// shrinks the top margin.
							if (nOffsetY > 0) layoutParams.topMargin -= nOffsetY;

							bAddView = false;
						} else {
							bAddView = true;
						}

						if (bAddView) {
							// For anchored banners, the sign of nPosX or nPosY picks the edge the
							// margin is measured from: positive x uses the left margin and
							// positive y uses the bottom margin, while negative values use the
							// right and top margins.
							if (nPosX != 0 || nPosY != 0) {
								if (nPosX > 0) layoutParams.leftMargin = nPosX + nMarginX;
								else if (nPosX < 0) layoutParams.rightMargin = -nPosX - nMarginX;
								if (nPosY > 0) layoutParams.bottomMargin = nPosY + nMarginY;
								else if (nPosY < 0) layoutParams.topMargin = -nPosY - nMarginY;
							}
						}

						// The view is attached before the request, so BANNER_CREATE always comes
						// before BANNER_REQUEST.
						pLayout.addView(getBannerView(), layoutParams);
						notifyBannerStatus(BANNER_CREATE, 0);

						try {
							AdRequest adRequest = new AdRequest.Builder().build();
							getBannerView().loadAd(adRequest);
							notifyBannerStatus(BANNER_REQUEST, 0);
						} catch (Exception e) {
							e.printStackTrace(System.out);
							setBannerRequesting(false);
							// A failed loadAd call leaves the view attached but clears the flag so
							// a later createBanner can retry.
							notifyBannerStatus(BANNER_ERROR, 3);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace(System.out);
			m_bRequestBanner = false;
			// Only catches failures of the post call itself; errors inside the Runnable are
			// handled there.
			nativeBannerCallback(BANNER_ERROR, 4);
		}
	}

	/**
	 * Converts the screen width from pixels to dp for the anchored adaptive size, e.g. 1080 px at
	 * density 2.625 gives (int) 411.43 = 411 dp.
	 */
	private static AdSize getAdaptiveSize() {
		Activity activity = AxmolEngine.getActivity();
		PlatformFunc.getCutout();
		int adWidthPixels = PlatformFunc.getScreenWidth();
		float density = PlatformFunc.getDensity();
		int adWidth = (int)(adWidthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}

	/**
	 * Returns the pixel size of a native size code as "width,height" without creating a banner;
	 * codes outside 1 to 8 give "0,0". Locale.US keeps the digits and comma independent of the
	 * device locale.
	 */
	public static String getBannerSize(int adSize) {
		Activity activity = AxmolEngine.getActivity();
		int nWidth = 0, nHeight = 0;
		switch (adSize) {
			default:
				break;
			case 1:
			{
				AdSize size = AdSize.BANNER;
				nWidth = size.getWidthInPixels(activity);
				nHeight = size.getHeightInPixels(activity);
			}
			break;
			case 2:
			{
				AdSize size = AdSize.FULL_BANNER;
				nWidth = size.getWidthInPixels(activity);
				nHeight = size.getHeightInPixels(activity);
			}
			break;
			case 3:
			{
				AdSize size = AdSize.LARGE_BANNER;
				nWidth = size.getWidthInPixels(activity);
				nHeight = size.getHeightInPixels(activity);
			}
			break;
			case 4:
			{
				AdSize size = AdSize.LEADERBOARD;
				nWidth = size.getWidthInPixels(activity);
				nHeight = size.getHeightInPixels(activity);
			}
			break;
			case 5:
			{
				AdSize size = AdSize.MEDIUM_RECTANGLE;
				nWidth = size.getWidthInPixels(activity);
				nHeight = size.getHeightInPixels(activity);
			}
			break;
			case 6:
			{
				AdSize size = AdSize.WIDE_SKYSCRAPER;
				nWidth = size.getWidthInPixels(activity);
				nHeight = size.getHeightInPixels(activity);
			}
			break;
			case 7:
			{
				AdSize size = AdSize.SMART_BANNER;
				nWidth = size.getWidthInPixels(activity);
				nHeight = size.getHeightInPixels(activity);
			}
			break;
			case 8:
			{
				AdSize size = getAdaptiveSize();
				nWidth = size.getWidthInPixels(activity);
				nHeight = size.getHeightInPixels(activity);
			}
			break;
		}

		return String.format(Locale.US, "%d,%d", nWidth, nHeight);
	}

	/**
	 * Reads the advertising id on a background thread, because the lookup blocks, and delivers it
	 * to native code from onPostExecute on the main thread.
	 */
	@SuppressLint("StaticFieldLeak") public static void getIDFA() {
		new AsyncTask<Void, Void, String>() {
			@Override protected String doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AxmolEngine.getActivity());
                    return adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
                // Reached only when the lookup throws, so native code then receives an empty
                // string.
                return "";
			}
			@Override protected void onPostExecute(String result) {
				notifyIdfa(result);
			}
		}.execute();
	}

	/**
	 * Runs only once per process: a non-null m_Handler makes later calls return immediately, even
	 * with different ad unit ids.
	 */
	public static void init(String intID, String rewardID) {
		if (m_Handler != null) return;
		m_Handler = new Handler(Looper.getMainLooper());
		m_strInterstitialID = intID;
		m_strRewardID = rewardID;

		// Registers one test device id before initialize, so that device is served test ads.
		MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
				.setTestDeviceIds(Collections.singletonList("EA546B2CF80CE2E912F9199D22B01DEA")).build());

		// initialize is started from a separate thread, and its completion is posted back to the
		// main Handler. There it logs each adapter's status, sets m_isInit and then schedules the
		// first interstitial and rewarded loads; m_isInit must be set first or both reload calls
		// would return early.
		new Thread(() -> MobileAds.initialize(AxmolEngine.getActivity(), initializationStatus ->
			m_Handler.post(() -> {
				Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
				for (Map.Entry<String, AdapterStatus> iter : statusMap.entrySet()) {
					AdapterStatus status = iter.getValue();
					Log.i("Admob", String.format(Locale.US, "[%s : %s]", iter.getKey(), status.toString()));
				}
				m_isInit = true;
				reloadInterstital();
				reloadReward();
			}))).start();
	}

	/**
	 * Reports whether a banner object exists, not whether an ad has loaded into it.
	 */
	public static boolean isBannerShowed() {
		if (m_Handler == null) {
			nativeBannerCallback(BANNER_ERROR, 9);
			return false;
		}

		synchronized (m_SyncBanner) {
			return m_admobBanner != null;
		}
	}

	/**
	 * True as soon as a loaded interstitial is stored; it turns false again when the ad is
	 * dismissed or fails to show.
	 */
	public static boolean isInterstitialReady() {
		if (m_Handler == null) {
			nativeInterstitialCallback(INTERSTITIAL_ERROR, 8);
			return false;
		}

		synchronized (m_SyncInterstitial) {
			return m_admobInterstitial != null;
		}
	}

	/**
	 * True while a loaded rewarded ad is held; dismissal, show failure and releaseRewardVideo
	 * clear it.
	 */
	public static boolean isRewardVideoReady() {
		if (m_Handler == null) {
			nativeRewardCallback(REWARD_ERROR, 9);
			return false;
		}

		synchronized (m_SyncReward) {
            return m_admobReward != null;
        }
	}

	/**
	 * Loads the form and branches on the current status: REQUIRED shows the form and, once it is
	 * dismissed, calls this method again to re-read the status; OBTAINED reports true; any other
	 * status reports false.
	 */
	private static void loadConsentForm(Activity activity, ConsentInformation consentInformation) {
		UserMessagingPlatform.loadConsentForm(
				activity,
				form -> {
					int status = consentInformation.getConsentStatus();
					Log.i("Consent", "Status: " + status);

					switch (status) {
						case ConsentInformation.ConsentStatus.REQUIRED: {
							form.show(activity, e -> loadConsentForm(activity, consentInformation));
							break;
						}
						case ConsentInformation.ConsentStatus.OBTAINED:
							nativeAdmobConsent(true);
							break;
						default:
							nativeAdmobConsent(false);
							break;
					}
				},
				error -> {
					nativeAdmobConsent(false);
					Log.i("Consent", "Error(1): " + error.getMessage());
				});
	}

	/**
	 * Cancels any pending refresh first. Interval 0 reloads the banner once right away, a positive
	 * interval schedules repeated reloads every interval seconds, and a negative interval only
	 * cancels.
	 */
	public static void refreshBanner(int interval) {
		if (m_Handler == null) {
			nativeBannerCallback(BANNER_ERROR, 6);
			return;
		}

		if (m_RunnableRefresh != null) m_Handler.removeCallbacks(m_RunnableRefresh);
		m_RunnableRefresh = null;
		if (interval == 0) {
			m_Handler.post(() -> {
                synchronized (m_SyncBanner) {
                    if (m_admobBanner != null) {
                        try {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            m_admobBanner.loadAd(adRequest);
                            nativeBannerCallback(BANNER_REQUEST, 0);
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    } else
                        nativeBannerCallback(BANNER_ERROR, 7);
                }
            });
		} else if (interval > 0) {
			m_RunnableRefresh = () -> {
                synchronized (m_SyncBanner) {
                    if (m_admobBanner != null) {
                        try {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            m_admobBanner.loadAd(adRequest);
                            nativeBannerCallback(BANNER_REQUEST, 0);
                            // Each tick reschedules itself by calling refreshBanner again; if the
                            // banner is gone, error code 8 is reported and the cycle ends.
                            refreshBanner(interval);
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    } else
                        nativeBannerCallback(BANNER_ERROR, 8);
                }
            };
			// Seconds become milliseconds as a long, e.g. 30 becomes 30000 ms, so large intervals
			// cannot overflow int.
			m_Handler.postDelayed(m_RunnableRefresh, interval * 1000L);
		}
	}

	/**
	 * Drops the held rewarded ad on the main thread and reports REWARD_RELEASE.
	 */
	public static void releaseRewardVideo() {
		if (m_Handler == null) {
			nativeRewardCallback(REWARD_ERROR, 2);
			return;
		}

		m_Handler.post(() -> {
            synchronized (m_SyncReward) {
                try {
                    m_admobReward = null;
                    nativeRewardCallback(REWARD_RELEASE, 0);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    nativeRewardCallback(REWARD_ERROR, 3);
                }
            }
        });
	}

	/**
	 * Schedules one interstitial load 30 seconds from now, replacing any load still waiting. It
	 * does nothing before init, before SDK initialization, or while a load is in progress.
	 */
	private static void reloadInterstital() {
		if (m_Handler == null) return;

		if (!m_isInit) return;

		if (m_isLoadingInterstitial) return;

		if (m_RunnableReloadInterstital != null) m_Handler.removeCallbacks(m_RunnableReloadInterstital);
		m_RunnableReloadInterstital = () -> {
            synchronized (m_SyncInterstitial) {
                try {
                    // The loading flag is set only when the delayed Runnable runs, so calls made
                    // during the 30-second wait just replace the pending Runnable.
                    m_isLoadingInterstitial = true;
                    nativeInterstitialCallback(INTERSTITIAL_REQUEST, 0);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    InterstitialAd.load(AxmolEngine.getActivity(), m_strInterstitialID, adRequest, new InterstitialAdLoadCallback() {
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            synchronized (getInterstitialSync()) {
                                setInterstitialLoading(false);
                                setInterstitialAd(null);
                            }
                            // A failed load clears the flag first, so this call can schedule a
                            // retry; failures therefore repeat every 30 seconds. The reported code
                            // is the cause's code, or 0 when there is no cause.
                            reloadInterstitialAd();
                            AdError cause = loadAdError.getCause();
                            notifyInterstitialRaw("onAdFailedToLoad");
                            notifyInterstitialStatus(INTERSTITIAL_FAILED, cause != null ? cause.getCode() : 0);
                        }

                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            synchronized (getInterstitialSync()) {
                                setInterstitialLoading(false);
                                setInterstitialAd(interstitialAd);
                                getInterstitialAd().setImmersiveMode(true);
                                getInterstitialAd().setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                        synchronized (getInterstitialSync()) {
                                            setInterstitialAd(null);
                                        }
                                        // After dismissal the ad is dropped and the next load is
                                        // scheduled, so a new interstitial becomes ready about 30
                                        // seconds later.
                                        reloadInterstitialAd();
                                        notifyInterstitialRaw("onAdClosed");
                                        notifyInterstitialStatus(INTERSTITIAL_CLOSE, 0);
                                    }
                                    @Override public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                        super.onAdFailedToShowFullScreenContent(adError);
                                        synchronized (getInterstitialSync()) {
                                            setInterstitialAd(null);
                                        }
                                        reloadInterstitialAd();
                                        notifyInterstitialRaw("onAdFailedToLoad");
                                        notifyInterstitialStatus(INTERSTITIAL_FAILED, adError.getCode());
                                    }
                                    @Override public void onAdImpression() {
                                        super.onAdImpression();
                                        notifyInterstitialRaw("onAdImpression");
                                    }
                                    @Override public void onAdShowedFullScreenContent() {
                                        super.onAdShowedFullScreenContent();
                                        notifyInterstitialRaw("onAdOpened");
                                        notifyInterstitialStatus(INTERSTITIAL_OPEN, 0);
                                        // Native code receives both the opened and the
                                        // left-application raw events when the ad is shown.
                                        notifyInterstitialRaw("onAdLeftApplication");
                                    }
                                });
                            }
                            notifyInterstitialRaw("onAdLoaded");
                            notifyInterstitialStatus(INTERSTITIAL_LOAD, 0);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    nativeInterstitialCallback(INTERSTITIAL_ERROR, 4);
                }
            }
        };
		m_Handler.postDelayed(m_RunnableReloadInterstital, 30 * 1000);
	}

	/**
	 * Same 30-second delayed scheduling as reloadInterstital, except the Runnable skips the load
	 * when a rewarded ad is already held.
	 */
	private static void reloadReward() {
		if (m_Handler == null) return;

		if (!m_isInit) return;

		if (m_isLoadingReward) return;

		if (m_RunnableReloadReward != null) m_Handler.removeCallbacks(m_RunnableReloadReward);
		m_RunnableReloadReward = () -> {
            try {
                synchronized (m_SyncReward) {
                    // An ad is already loaded, so nothing is requested and the loading flag stays
                    // false.
                    if (m_admobReward != null) return;

                    m_isLoadingReward = true;
                    nativeRewardCallback(REWARD_REQUEST, 0);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(AxmolEngine.getActivity(), m_strRewardID, adRequest, new RewardedAdLoadCallback() {
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            synchronized (getRewardSync()) {
                                setRewardLoading(false);
                                setRewardAd(null);
                            }
                            // The flag is cleared before this call so that it can schedule the
                            // next attempt 30 seconds later.
                            reloadRewardAd();
                            notifyRewardRaw("onAdFailedToLoad");
                            notifyRewardStatus(REWARD_FAILED, loadAdError.getCode());
                            super.onAdFailedToLoad(loadAdError);
                        }

                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            synchronized (getRewardSync()) {
                                setRewardLoading(false);
                                setRewardAd(rewardedAd);
                                notifyRewardRaw("onAdLoaded");
                                notifyRewardStatus(REWARD_LOAD, 0);
                                // Each loaded ad gets its own full-screen callback. Dismissal or
                                // show failure clears the ad and schedules the next load.
                                getRewardAd().setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override public void onAdDismissedFullScreenContent() {
                                        synchronized (getRewardSync()) {
                                            setRewardAd(null);
                                        }
                                        reloadRewardAd();
                                        notifyRewardRaw("onAdDismissedFullScreenContent");
                                        notifyRewardStatus(REWARD_BACKAPP, 0);
                                    }
                                    @Override public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                        synchronized (getRewardSync()) {
                                            setRewardAd(null);
                                        }
                                        reloadRewardAd();
                                        notifyRewardRaw("onAdFailedToShowFullScreenContent");
                                        notifyRewardStatus(REWARD_FAILED, adError.getCode());
                                    }
                                    @Override public void onAdShowedFullScreenContent() {
                                        notifyRewardRaw("onAdShowedFullScreenContent");
                                        notifyRewardStatus(REWARD_SHOW, 0);
                                    }
                                });
                            }
                            super.onAdLoaded(rewardedAd);
                        }
                    });
                }
            } catch (Exception e) {
				e.printStackTrace(System.out);
				nativeRewardCallback(REWARD_ERROR, 5);
			}
        };
		m_Handler.postDelayed(m_RunnableReloadReward, 30 * 1000);
	}

	/**
	 * Applied on the main thread; ignored without any callback if init has not run.
	 */
	public static void setMute(boolean isMute) {
		if (m_Handler == null) return;
		m_Handler.post(() -> MobileAds.setAppMuted(isMute));
	}

	public static void setVolume(float volume) {
		if (m_Handler == null) return;
		m_Handler.post(() -> MobileAds.setAppVolume(volume));
	}

	/**
	 * Reports INTERSTITIAL_SHOW just before show; code 6 means no loaded ad was held when the
	 * posted block ran.
	 */
	public static void showInterstitial() {
		if (m_Handler == null) {
			nativeInterstitialCallback(INTERSTITIAL_ERROR, 5);
			return;
		}

		m_Handler.post(() -> {
            synchronized (m_SyncInterstitial) {
                if (m_admobInterstitial != null) {
                    try {
                        nativeInterstitialCallback(INTERSTITIAL_SHOW, 0);
                        m_admobInterstitial.show(AxmolEngine.getActivity());
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                        nativeInterstitialCallback(INTERSTITIAL_ERROR, 7);
                    }
                } else
                    nativeInterstitialCallback(INTERSTITIAL_ERROR, 6);
            }
        });
	}

	/**
	 * Error code 7 is used both when init has not run and when no rewarded ad is loaded.
	 */
	public static void showRewardVideo() {
		if (m_Handler == null) {
			nativeRewardCallback(REWARD_ERROR, 7);
			return;
		}

		m_Handler.post(() -> {
            synchronized (m_SyncReward) {
                if (m_admobReward != null) {
                    try {
                        // Response info is read before show so the reward callback can include the
                        // mediation adapter class name.
                        ResponseInfo responseInfo = m_admobReward.getResponseInfo();
                        // When the user earns the reward, native code gets the raw event, the
                        // REWARD_REWARDED status and then the reward type, amount and adapter
                        // name.
                        m_admobReward.show(AxmolEngine.getActivity(), rewardItem -> {
                            String strLog = responseInfo.getMediationAdapterClassName();
                            nativeRewardRawCallback("onRewarded:" + rewardItem.getType() + ":" + rewardItem.getAmount() + ":" + strLog);
                            nativeRewardCallback(REWARD_REWARDED, 0);
                            nativeRewardSuccessCallback(rewardItem.getType(), rewardItem.getAmount(), strLog);
                        });
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                        nativeRewardCallback(REWARD_ERROR, 8);
                    }
                } else
                    nativeRewardCallback(REWARD_ERROR, 7);
            }
        });
	}

	/**
	 * Lock and ad accessors used by the anonymous listeners above.
	 */
	static Object getBannerSync() {
		return m_SyncBanner;
	}
	static Object getInterstitialSync() {
		return m_SyncInterstitial;
	}
	static Object getRewardSync() {
		return m_SyncReward;
	}
	static AdView getBannerView() {
		return m_admobBanner;
	}
	static InterstitialAd getInterstitialAd() {
		return m_admobInterstitial;
	}

	/**
	 * Implemented in the native library. Calls are made from the main thread, except for the early
	 * error reports, which run on whatever thread called the public entry point.
	 */
	private static native void nativeAdmobConsent(boolean isEnabled);
	private static native void nativeBannerBoundCallback(int nLeft, int nTop, int nWidth, int nHeight);
	private static native void nativeBannerCallback(int nType, int nCode);
	private static native void nativeBannerRawCallback(String strRaw);
	private static native void nativeIDFA(String strID);
	private static native void nativeInterstitialCallback(int nType, int nCode);
	private static native void nativeInterstitialRawCallback(String strRaw);
	private static native void nativeRewardCallback(int nType, int nCode);
	private static native void nativeRewardRawCallback(String strRaw);
	private static native void nativeRewardSuccessCallback(String strType, int amount, String strLog);
}
