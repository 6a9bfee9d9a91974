package com.ralvenex.itw.itwfantanhd;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.net.ServerApi;

import java.util.Map;
import java.util.TreeMap;

/**
 * The rewarded ads of a free-point screen: one ad is loaded ahead for each enabled slot. A reward
 * earned is credited to the reward key at the web server (the ad network's server-side
 * verification), from where the screen collects the points.
 */
public class RewardManager {
    public interface RewardListener {
        /**
         * The ad of the slot is ready to be shown, or is gone.
         */
        void onAdLoaded(int slot, boolean available);

        /**
         * The slot may be claimed now, or not.
         */
        void onSlotAvailabilityChanged(int slot, boolean enabled);

        /**
         * The ad of the slot was shown (success) and watched to its end (rewarded), or failed.
         */
        void onAdFinished(int slot, boolean success, boolean rewarded);
    }

    private final Activity activity;
    private final String key;
    private RewardListener listener;
    private final Map<Integer, RewardedAd> loaded = new TreeMap<Integer, RewardedAd>();
    private boolean showing;

    public RewardManager(Activity activity, String key, RewardListener listener) {
        this.activity = activity;
        this.key = key;
        this.listener = listener;
    }

    private void load(final int slot) {
        RewardedAd.load(activity, activity.getString(R.string.reward_ad_unit),
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        if (listener != null) {
                            loaded.put(slot, ad);
                            listener.onAdLoaded(slot, true);
                            listener.onSlotAvailabilityChanged(slot, true);
                        }
                    }
                });
    }

    public void enableSlot1() {
        load(1);
    }

    public void enableSlot3() {
        load(3);
    }

    public void enableSlot4() {
        load(4);
    }

    public void enableSlot5() {
        load(5);
    }

    public void enableSlot6() {
        load(6);
    }

    public void enableSlot7() {
        load(7);
    }

    public void enableSlot12() {
        load(12);
    }

    /**
     * Shows the ad of the slot; a slot without a ready ad finishes at once without success.
     */
    public void showReward(final int slot) {
        final RewardedAd ad = loaded.remove(slot);
        if (listener == null) {
            return;
        }
        if (ad == null) {
            listener.onAdFinished(slot, false, false);
            return;
        }
        listener.onAdLoaded(slot, false);
        listener.onSlotAvailabilityChanged(slot, false);
        showing = true;
        final boolean[] rewarded = new boolean[1];
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                finish(slot, true, rewarded[0]);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                finish(slot, false, false);
            }
        });
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(final RewardItem item) {
                rewarded[0] = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServerApi.creditReward(key, slot, item.getAmount());
                    }
                }).start();
            }
        });
    }

    private void finish(int slot, boolean success, boolean rewarded) {
        showing = false;
        if (listener != null) {
            listener.onAdFinished(slot, success, rewarded);
            load(slot);
        }
    }

    /**
     * The watch-ad button: shows the ready ad of the first slot not used up today.
     */
    public void showWatchAd() {
        for (int slot : loaded.keySet()) {
            if (!AppConfig.isSlotUsedUp(activity, slot, false)) {
                showReward(slot);
                return;
            }
        }
    }

    public void onSlot1Selected() {
        showReward(1);
    }

    /**
     * True while an ad is showing: the back key belongs to the ad.
     */
    public boolean handleBackPressed() {
        return showing;
    }

    /**
     * The ads keep nothing running that a pause would have to stop.
     */
    public void pause() {
    }

    public void resume() {
    }

    /**
     * The screen is gone: later ad events reach nobody.
     */
    public void destroy() {
        listener = null;
        loaded.clear();
    }
}
