/*
 * Wraps the Play Billing library client for one screen. setup connects, queryDetails fills the
 * shared Inventory with product details and then with verified unconsumed purchases,
 * launchPurchase opens the store flow, and consume spends a purchase token. The object is its own
 * PurchasesUpdatedListener, so purchase answers arrive in onPurchasesUpdated and go to the single
 * pending PurchaseCallback. Every purchase, from a query or from the flow, passes through paid(),
 * which checks its RSA signature against the key given at construction and checks its purchased
 * state. launchPurchase needs the product's details to be in the inventory already, so a details
 * query must finish first.
 */
package com.ralvenex.itw.commonlib.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's connection to the store (Play Billing). A purchase counts as paid only when it is
 * purchased and the app's public key verifies the signature of its data; any other is answered
 * as a failure (UNVERIFIED) and stays with the store unconsumed.
 */
public class BillingClient implements PurchasesUpdatedListener {
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryListener {
        void onQueryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseCallback {
        void onPurchase(BillingResult result, PurchaseRecord purchase);
    }

    public interface ConsumeListener {
        void onConsumed(PurchaseRecord purchase, BillingResult result);
    }

    /**
     * Answered with a null record when the store returns OK but the purchase fails paid();
     * isSuccess is false for it because it is not 0.
     */
    public static final int UNVERIFIED = -1003;

    /**
     * Base64 X.509 encoding of the RSA key; it is decoded again on each paid() call, so a key that
     * does not decode makes every purchase fail verification instead of failing construction.
     */
    private final String publicKey;
    private final com.android.billingclient.api.BillingClient client;
    /**
     * One instance shared by every query and by launchPurchase, and handed to each QueryListener;
     * details build up across queries, while purchases are replaced on each purchase query.
     */
    private final Inventory inventory = new Inventory();
    /**
     * Callback of the purchase flow in progress; it is set just before launchBillingFlow and taken
     * by the first update or by a failed launch, so a second launch before an answer replaces the
     * first callback.
     */
    private PurchaseCallback purchaseCallback = null;

    public BillingClient(Activity activity, String base64PublicKey) {
        publicKey = base64PublicKey;
        // Registers this object as the library's purchase listener; pending one-time purchases are
        // enabled, but paid() returns null for them because they are not in PURCHASED state.
        client = com.android.billingclient.api.BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public void setup(final SetupListener listener) {
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                // Only the response code is carried over into this package's BillingResult; the
                // library's debug message is dropped.
                listener.onSetupFinished(new BillingResult(result.getResponseCode()));
            }

            public void onBillingServiceDisconnected() {
                // Later requests answer SERVICE_DISCONNECTED.
            }
        });
    }

    /**
     * Fills the inventory: the details of the products (when asked) and their paid purchases that
     * are not consumed yet.
     */
    public void queryDetails(boolean withDetails, final List<String> skus, final QueryListener listener) {
        // Without details only the purchase list is refreshed; details already in the inventory
        // stay as they are.
        if (!withDetails) {
            queryPurchases(skus, listener);
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        // Each id is requested as a one-time (INAPP) product; subscriptions are never requested
        // here.
        for (String sku : skus) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                    .setProductType(ProductType.INAPP).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(com.android.billingclient.api.BillingResult result,
                            List<com.android.billingclient.api.ProductDetails> details) {
                        // A failed details query still hands the unchanged inventory to the
                        // listener, and the purchase query is skipped.
                        if (result.getResponseCode() != BillingResponseCode.OK) {
                            listener.onQueryFinished(new BillingResult(result.getResponseCode()), inventory);
                            return;
                        }
                        // Keyed by product id, overwriting any earlier entry; ids the store does
                        // not return get no entry, which later makes launchPurchase answer
                        // ITEM_UNAVAILABLE.
                        for (com.android.billingclient.api.ProductDetails product : details) {
                            inventory.details.put(product.getProductId(), new ProductDetails(product));
                        }
                        // Purchases are queried only after the details arrive, so the listener is
                        // called once, with both maps filled.
                        queryPurchases(skus, listener);
                    }
                });
    }

    private void queryPurchases(final List<String> skus, final QueryListener listener) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result,
                            List<Purchase> purchases) {
                        // Cleared before filling, so the map holds only the purchases of this
                        // answer, and one consumed since the last query disappears.
                        inventory.purchases.clear();
                        for (Purchase purchase : purchases) {
                            PurchaseRecord record = paid(purchase);
                            // A purchase is kept only when it is verified and its id was asked
                            // for; e.g. with skus [a], a verified purchase of b is left out. A
                            // later purchase with the same id overwrites an earlier one.
                            if (record != null && skus.contains(record.sku)) {
                                inventory.purchases.put(record.sku, record);
                            }
                        }
                        // The query's own code is reported even when verification dropped some
                        // purchases.
                        listener.onQueryFinished(new BillingResult(result.getResponseCode()), inventory);
                    }
                });
    }

    /**
     * Starts the store's purchase screen for a product of the inventory; the callback gets the
     * answer. The store answers through its listener, so the request code goes unused.
     */
    public void launchPurchase(Activity activity, String sku, int requestCode, PurchaseCallback callback) {
        // The lookup goes to the inventory, so only products returned by an earlier queryDetails
        // with details can be bought.
        ProductDetails product = inventory.getDetails(sku);
        if (product == null) {
            callback.onPurchase(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE), null);
            return;
        }
        // Stored before the flow starts, because the answer comes only through onPurchasesUpdated.
        purchaseCallback = callback;
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product.details).build())).build();
        int code = client.launchBillingFlow(activity, params).getResponseCode();
        // A launch the store refuses is answered at once with its code, and the callback is
        // cleared so that no later update reaches it.
        if (code != BillingResponseCode.OK) {
            purchaseCallback = null;
            callback.onPurchase(new BillingResult(code), null);
        }
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
        // Taken and cleared before anything else, so each launch gets at most one answer; updates
        // that arrive with no pending launch are dropped.
        PurchaseCallback callback = purchaseCallback;
        purchaseCallback = null;
        if (callback == null) {
            return;
        }
        // A cancel, an error, or an OK with no purchases is answered with the store's code and no
        // record.
        if (result.getResponseCode() != BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            callback.onPurchase(new BillingResult(result.getResponseCode()), null);
            return;
        }
        // Only the first purchase of the update is checked; an OK whose purchase fails paid()
        // becomes UNVERIFIED with a null record.
        PurchaseRecord record = paid(purchases.get(0));
        callback.onPurchase(new BillingResult(record != null ? BillingResponseCode.OK : UNVERIFIED), record);
    }

    /**
     * Play Billing hands no purchase through activity results.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consume(final PurchaseRecord purchase, final ConsumeListener listener) {
        // The token names the purchase to the store; the listener gets the same record back
        // whatever the outcome.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.token).build(),
                new ConsumeResponseListener() {
                    public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String token) {
                        listener.onConsumed(purchase, new BillingResult(result.getResponseCode()));
                    }
                });
    }

    public void dispose() {
        client.endConnection();
    }

    /**
     * The record of a purchase that is paid and signed under the app's key (SHA1withRSA over its
     * data, both Base64), else null.
     */
    private PurchaseRecord paid(Purchase purchase) {
        // Any exception in this block, including a key or signature that will not decode or JSON
        // that PurchaseRecord.of cannot parse, is logged and the purchase counts as not paid.
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // The signature covers the exact original JSON bytes, so the string is verified as
            // received rather than rebuilt.
            check.update(purchase.getOriginalJson().getBytes("UTF-8"));
            // Both checks must pass; a pending purchase with a valid signature still gives null.
            if (check.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT))
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return PurchaseRecord.of(purchase);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }
}
