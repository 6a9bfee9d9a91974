// Stand-in for the engine's native half of org.sellelin.WalletHelper (see NativeLog).
package org.axmol.lib.natives;

import org.sellelin.WalletHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native call is only appended to NativeLog under its own name, and no engine code runs; a
 * call without arguments makes NativeLog.last return an empty array rather than null.
 */
@Implements(WalletHelper.class)
public class ShadowWalletHelper {
    @Implementation
    protected static void nativeWalletReady() {
        NativeLog.record("nativeWalletReady");
    }

    @Implementation
    protected static void nativeSKUDetails(String pid, String priceString) {
        NativeLog.record("nativeSKUDetails", pid, priceString);
    }

    @Implementation
    protected static void nativeQuerySKUFinish() {
        NativeLog.record("nativeQuerySKUFinish");
    }

    @Implementation
    protected static void nativeQueryPurchaseFinish() {
        NativeLog.record("nativeQueryPurchaseFinish");
    }

    @Implementation
    protected static void nativeWalletError(int code, int subCode, String message) {
        NativeLog.record("nativeWalletError", code, subCode, message);
    }

    @Implementation
    protected static void nativeWalletPurchasePending(String originalJson, String signature) {
        NativeLog.record("nativeWalletPurchasePending", originalJson, signature);
    }

    @Implementation
    protected static void nativeWalletPurchaseCanceled() {
        NativeLog.record("nativeWalletPurchaseCanceled");
    }

    @Implementation
    protected static void nativeWalletPurchaseSuccessed(String originalJson, String signature) {
        NativeLog.record("nativeWalletPurchaseSuccessed", originalJson, signature);
    }

    @Implementation
    protected static void nativeWalletAcknowledgeManual(int code, String originalJson, String signature) {
        NativeLog.record("nativeWalletAcknowledgeManual", code, originalJson, signature);
    }

    @Implementation
    protected static void nativeWalletAcknowledgeSuccessed(String originalJson, String signature) {
        NativeLog.record("nativeWalletAcknowledgeSuccessed", originalJson, signature);
    }
}
