// Stand-in for Play Billing's BillingClient (com.android.billingclient.api.BillingClient): there is
// no Play Store behind it. It connects at once; every one-time product asked for is listed, with
// the price a test has set (setTestProductPrice), else none; a billing flow is answered as a user
// who does not pay (USER_CANCELED), unless a test has called setTestPurchaseState. A purchase made
// so is owned (unsigned) until it is consumed, and can be acknowledged. A test may make the next
// connection find billing unavailable. Every answer comes on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static class ProductType {
        public static final String INAPP = "inapp";
    }

    /** The account's owned purchases by purchase token. */
    private static final Map<String, JSONObject> sOwned = new LinkedHashMap<>();
    private static int sTestPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static final Map<String, String> sTestPrices = new LinkedHashMap<>();
    private static boolean sTestUnavailable;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private int mConnectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** Test-only hook: the next billing flow is paid, and its purchase is in this state (PURCHASED or PENDING). */
    public static void setTestPurchaseState(int purchaseState) {
        sTestPurchaseState = purchaseState;
    }

    /** Test-only hook: the price the store lists for a product, as Play formats it (e.g. "$3.00"). */
    public static void setTestProductPrice(String productId, String formattedPrice) {
        sTestPrices.put(productId, formattedPrice);
    }

    /** Test-only hook: the next connection finds billing unavailable, as on a device without Play. */
    public static void setTestBillingUnavailable() {
        sTestUnavailable = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        /**
         * The params are ignored, and build() checks neither them nor the listener. Play Billing's
         * build() throws when pending purchases are not enabled or no listener is set.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public boolean isReady() {
        return mConnectionState == ConnectionState.CONNECTED;
    }

    /**
     * No method here checks isReady(), and onBillingServiceDisconnected is never called. Every
     * call works before connecting or after endConnection(), unlike Play Billing, which answers
     * SERVICE_DISCONNECTED.
     */
    public void startConnection(BillingClientStateListener listener) {
        int code = sTestUnavailable ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.OK;
        sTestUnavailable = false;
        if (code == BillingResponseCode.OK) mConnectionState = ConnectionState.CONNECTED;
        mHandler.post(() -> listener.onBillingSetupFinished(result(code, "")));
    }

    public void endConnection() {
        mConnectionState = ConnectionState.CLOSED;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.mProducts) {
            // Products of any other type are left out of the list. An unpriced product still gets
            // an offer, with the price "".
            if (ProductType.INAPP.equals(product.mProductType)) details.add(new ProductDetails(product.mProductId,
                    sTestPrices.getOrDefault(product.mProductId, "")));
        }
        mHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * The activity is ignored and no purchase screen opens. Only the first product in the params
     * is bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int state = sTestPurchaseState;
        sTestPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            mHandler.post(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The user did not pay."), null));
            return result(BillingResponseCode.OK, "");
        }
        try {
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject()
                    .put("productIds", new JSONArray().put(params.mProducts.get(0).mProductDetails.getProductId()))
                    .put("purchaseToken", token)
                    .put("purchaseState", state)
                    .put("acknowledged", false)
                    .putOpt("obfuscatedAccountId", params.mObfuscatedAccountId)
                    .putOpt("obfuscatedProfileId", params.mObfuscatedProfileId);
            sOwned.put(token, json);
            List<Purchase> purchases = Collections.singletonList(new Purchase(json.toString(), ""));
            mHandler.post(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
            return result(BillingResponseCode.OK, "");
        } catch (JSONException e) {
            return result(BillingResponseCode.DEVELOPER_ERROR, e.getMessage());
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        JSONObject json = sOwned.get(params.mPurchaseToken);
        try {
            if (json != null) json.put("acknowledged", true);
        } catch (JSONException e) {
            json = null;
        }
        BillingResult result = json != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned.");
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = sOwned.remove(params.mPurchaseToken) != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned.");
        mHandler.post(() -> listener.onConsumeResponse(result, params.mPurchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (JSONObject json : sOwned.values()) purchases.add(new Purchase(json.toString(), ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }
}
