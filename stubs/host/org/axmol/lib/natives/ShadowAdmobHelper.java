// Stand-in for the engine's native half of org.sellelin.AdmobHelper (see NativeLog).
package org.axmol.lib.natives;

import org.sellelin.AdmobHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric each native method below is replaced, so nothing runs in the engine's native
 * code: the call's name and arguments are only appended to NativeLog for NativeLog.last to return.
 */
@Implements(AdmobHelper.class)
public class ShadowAdmobHelper {
    @Implementation
    protected static void nativeAdmobConsent(boolean isEnabled) {
        NativeLog.record("nativeAdmobConsent", isEnabled);
    }

    @Implementation
    protected static void nativeBannerBoundCallback(int nLeft, int nTop, int nWidth, int nHeight) {
        NativeLog.record("nativeBannerBoundCallback", nLeft, nTop, nWidth, nHeight);
    }

    @Implementation
    protected static void nativeBannerCallback(int nType, int nCode) {
        NativeLog.record("nativeBannerCallback", nType, nCode);
    }

    @Implementation
    protected static void nativeBannerRawCallback(String strRaw) {
        NativeLog.record("nativeBannerRawCallback", strRaw);
    }

    @Implementation
    protected static void nativeIDFA(String strID) {
        NativeLog.record("nativeIDFA", strID);
    }

    @Implementation
    protected static void nativeInterstitialCallback(int nType, int nCode) {
        NativeLog.record("nativeInterstitialCallback", nType, nCode);
    }

    @Implementation
    protected static void nativeInterstitialRawCallback(String strRaw) {
        NativeLog.record("nativeInterstitialRawCallback", strRaw);
    }

    @Implementation
    protected static void nativeRewardCallback(int nType, int nCode) {
        NativeLog.record("nativeRewardCallback", nType, nCode);
    }

    @Implementation
    protected static void nativeRewardRawCallback(String strRaw) {
        NativeLog.record("nativeRewardRawCallback", strRaw);
    }

    @Implementation
    protected static void nativeRewardSuccessCallback(String strType, int amount, String strLog) {
        NativeLog.record("nativeRewardSuccessCallback", strType, amount, strLog);
    }
}
