package org.sellelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.axmol.cpp.AppActivity;
import org.axmol.lib.natives.NativeLog;
import org.axmol.lib.natives.ShadowWalletHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWalletHelper.class)
public class WalletHelperTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queryPurchaseUnpaidThenPaidAndAcknowledge() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        WalletHelper.init();
        idle();
        assertNotNull(NativeLog.last("nativeWalletReady"));

        WalletHelper.purchaseSKU("sku_coins", "account", "profile");
        assertArrayEquals(new Object[] {3, 0, "SKU not found"}, NativeLog.last("nativeWalletError"));
        WalletHelper.querySKU("sku_coins\u0001sku_nc_deck");
        idle();
        assertArrayEquals(new Object[] {"sku_nc_deck", ""}, NativeLog.last("nativeSKUDetails"));
        assertNotNull(NativeLog.last("nativeQuerySKUFinish"));

        WalletHelper.purchaseSKU("sku_coins", "account", "profile");
        idle();
        assertNotNull(NativeLog.last("nativeWalletPurchaseCanceled"));
        assertNull(NativeLog.last("nativeWalletPurchaseSuccessed"));

        BillingClient.setTestPurchaseState(Purchase.PurchaseState.PURCHASED);
        WalletHelper.purchaseSKU("sku_nc_deck", "account", "profile");
        idle();
        Object[] paid = NativeLog.last("nativeWalletPurchaseSuccessed");
        Purchase purchase = new Purchase((String) paid[0], (String) paid[1]);
        assertEquals("sku_nc_deck", purchase.getProducts().get(0));
        assertEquals("account", purchase.getAccountIdentifiers().getObfuscatedAccountId());

        WalletHelper.acknowledgeManual(false, (String) paid[0], (String) paid[1]);
        idle();
        assertArrayEquals(new Object[] {0, paid[0], paid[1]}, NativeLog.last("nativeWalletAcknowledgeManual"));
        NativeLog.clear();
        WalletHelper.queryPurchases();
        idle();
        assertNotNull(NativeLog.last("nativeQueryPurchaseFinish"));
        assertTrue(new Purchase((String) NativeLog.last("nativeWalletPurchaseSuccessed")[0], "").isAcknowledged());

        WalletHelper.acknowledgeManual(true, (String) paid[0], (String) paid[1]);
        WalletHelper.acknowledgeManual(true, (String) paid[0], (String) paid[1]);
        idle();
        assertArrayEquals(new Object[] {1, paid[0], paid[1]}, NativeLog.last("nativeWalletAcknowledgeManual"));
    }
}
