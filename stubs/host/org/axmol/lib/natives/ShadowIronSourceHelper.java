// Stand-in for the engine's native half of org.lanmetix.IronSourceHelper (see NativeLog).
package org.axmol.lib.natives;

import org.lanmetix.IronSourceHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native calls are only recorded in NativeLog, under the same names ShadowAdmobHelper uses, so
 * NativeLog.last returns whichever class called most recently.
 */
@Implements(IronSourceHelper.class)
public class ShadowIronSourceHelper {
    @Implementation
    protected static void nativeBannerCallback(int status, int error) {
        NativeLog.record("nativeBannerCallback", status, error);
    }

    @Implementation
    protected static void nativeBannerBoundCallback(int x, int y, int width, int height) {
        NativeLog.record("nativeBannerBoundCallback", x, y, width, height);
    }

    @Implementation
    protected static void nativeBannerRawCallback(String status) {
        NativeLog.record("nativeBannerRawCallback", status);
    }

    @Implementation
    protected static void nativeInterstitialCallback(int status, int error) {
        NativeLog.record("nativeInterstitialCallback", status, error);
    }

    @Implementation
    protected static void nativeInterstitialRawCallback(String status) {
        NativeLog.record("nativeInterstitialRawCallback", status);
    }

    @Implementation
    protected static void nativeRewardSuccessCallback(String reward_name, int reward_amount) {
        NativeLog.record("nativeRewardSuccessCallback", reward_name, reward_amount);
    }

    @Implementation
    protected static void nativeRewardCallback(int status, int error) {
        NativeLog.record("nativeRewardCallback", status, error);
    }

    @Implementation
    protected static void nativeRewardRawCallback(String status) {
        NativeLog.record("nativeRewardRawCallback", status);
    }
}
