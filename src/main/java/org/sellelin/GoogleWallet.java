/*
 * Wraps the Play Billing client in static state so one-time in-app products can be listed, bought,
 * acknowledged or consumed, with every outcome reported through a single WalletCallback. init must
 * connect first; querySKU then fills the cached product-details list that purchaseSKU searches, so
 * a purchase only works for ids returned by the last successful query. Purchases from the purchase
 * listener and from queryPurchases both go through handlePurchases, which can acknowledge or
 * consume each one depending on its product id prefix. A counter set by queryPurchases is counted
 * down per handled purchase and fires onQueryPurchaseFinish at zero; release ends the connection
 * and drops the callback.
 */
package org.sellelin;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class GoogleWallet {

    /**
     * Stage codes passed as the first argument of WalletCallback.onError to say which step failed;
     * some guard paths also pass STATE_PURCHASE or STATE_QUERY as the error-code argument.
     */
    public static int STATE_INIT     = 1;
    public static int STATE_QUERY   = 2;
    public static int STATE_PURCHASE   = 3;
    public static int STATE_ACKNOWLEDGE   = 4;

    /**
     * Shared by every call and by the asynchronous listeners created in init; each use checks for
     * null because release and a service disconnect clear it.
     */
    private static WalletCallback m_Callback = null;
    private static com.android.billingclient.api.BillingClient m_BillingClient = null;
    /**
     * When false, handlePurchases only reports PURCHASED items and the caller finishes them with
     * acknowledgeManual; when true it acknowledges or consumes them itself.
     */
    private static boolean m_isAutoAcknowledge = false;
    /**
     * Product details from the last successful querySKU; it is cleared when init runs on an
     * already connected client, on disconnect and on release.
     */
    private static final ArrayList<ProductDetails> m_arySKUDetails = new ArrayList<ProductDetails>();
    /**
     * Purchases from the last queryPurchases still waiting to be handled. Example: three owned
     * purchases set it to 3, each handled purchase lowers it by one, and the third brings it to 0
     * and fires onQueryPurchaseFinish.
     */
    private static int m_iPurchaseInQuery = 0;

    /**
     * Package-private accessors let the connection listener in init read and reset the shared
     * static state.
     */
    static ArrayList getSKUDetails() {
        return m_arySKUDetails;
    }
    static WalletCallback getCallback() {
        return m_Callback;
    }
    static void setCallback(WalletCallback callback) {
        m_Callback = callback;
    }
    static void setPurchaseInQuery(int in) {
        m_iPurchaseInQuery = in;
    }
    static void setBillingClient(com.android.billingclient.api.BillingClient b) {
        m_BillingClient = b;
    }

    /**
     * Connects the billing client and reports onReady or onError with STATE_INIT; it has to
     * succeed before the other methods do anything. If the client is already connected it is
     * reused: the product cache and counter are reset and onReady goes to the callback registered
     * earlier, not to the one passed in.
     */
    public static void init(Activity activity, WalletCallback Callback)
    {
        if (m_BillingClient != null)
        {
            if (m_BillingClient.getConnectionState() == com.android.billingclient.api.BillingClient.ConnectionState.CONNECTED) {
                m_arySKUDetails.clear();
                m_iPurchaseInQuery = 0;
                if (m_Callback != null) m_Callback.onReady();
                return;
            }

            // A client that exists but is not connected is shut down and replaced, so a fresh
            // connection is attempted.
            m_BillingClient.endConnection();
            m_BillingClient = null;
        }

        m_Callback = Callback;

        // Pending purchases are enabled for one-time products, which is why handlePurchases can
        // see the PENDING state. The listener below receives the results of launchBillingFlow.
        m_BillingClient = com.android.billingclient.api.BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts()
                        .build())
                .setListener((billingResult, purchases) -> {
                    // A successful flow goes through the same handling as queried purchases; the
                    // counter is normally zero here, so handlePurchaseDone leaves it untouched.
                    if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK && purchases != null) {
                        handlePurchases(purchases);
                    }
                    else if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED) {
                        if (m_Callback != null) m_Callback.onPurchaseCanceled();
                    } else {
                        // Handle any other error codes.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            Log.i("GoogleWallet", "ITEM_ALREADY_OWNED");
                        }
                        // Every other code, ITEM_ALREADY_OWNED included, is reported as a
                        // purchase-stage error carrying the billing response code.
                        if (m_Callback != null) m_Callback.onError(STATE_PURCHASE, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }).build();

        // The connection result arrives asynchronously; onReady is only signalled once setup
        // returns OK.
        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // The callback is notified first and then cleared together with the client and the
                // cached products, so later calls report 'no init' until init runs again.
                if (getCallback() != null) getCallback().onError(STATE_INIT, 0, "Billing Service Disconnected");
                getSKUDetails().clear();
                setBillingClient(null);
                setCallback(null);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    // Resetting the counter keeps a count left from an earlier connection from
                    // holding back onQueryPurchaseFinish.
                    setPurchaseInQuery(0);
                    if (getCallback() != null) getCallback().onReady();
                } else {
                    if (getCallback() != null) getCallback().onError(STATE_INIT, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * handlePurchases reads the flag each time it runs, so set it before purchases arrive.
     */
    public static void setAutoAcknowledge(boolean isAuto)
    {
        m_isAutoAcknowledge = isAuto;
    }

    /**
     * Opens the purchase screen for a product id found in the cache from querySKU. The account and
     * profile ids are attached to the flow and come back on each Purchase as developerPayload and
     * profileId. The purchase outcome arrives later through the listener set in init; only a
     * failure to launch is reported here.
     */
    public static void purchaseSKU(Activity activity, String sku, String accountiId,String profileId)
    {
        if (m_BillingClient == null)
        {
            if (m_Callback != null) m_Callback.onError(STATE_INIT, STATE_PURCHASE,"GoogleWallet no init");
            return;
        }

        if (m_BillingClient.isReady() == false)
        {
            if (m_Callback != null) m_Callback.onError(STATE_INIT, STATE_PURCHASE, "GoogleWallet no ready");
            return;
        }

        ProductDetails productDetails = null;
        // Linear search by product id; the first match wins, and an id missing from the last
        // querySKU result ends with 'SKU not found'.
        for (ProductDetails p : m_arySKUDetails) {
            if (p.getProductId().equals(sku)) {
                productDetails = p;
                break;
            }
        }
        if (productDetails == null)
        {
            if (m_Callback != null) m_Callback.onError(STATE_PURCHASE, 0,"SKU not found");
            return;
        }
        // Exactly one product is bought per flow.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
        builder.setProductDetails(productDetails);
        productDetailsParamsList.add(builder.build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(accountiId)
                .setObfuscatedProfileId(profileId)
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        BillingResult billingResult = m_BillingClient.launchBillingFlow(activity, billingFlowParams);
        if (billingResult.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
            if (m_Callback != null) m_Callback.onError(STATE_PURCHASE,billingResult.getResponseCode(),billingResult.getDebugMessage());
        }
    }

    /**
     * Finishes a purchase the caller kept from an earlier onPurchaseSuccessed, rebuilding it from
     * its JSON and signature. With isNotConsume false, an already acknowledged purchase is
     * reported at once with result 0; otherwise a purchase whose first product id starts with
     * 'sku_nc_' is acknowledged and any other is consumed. With isNotConsume true the purchase is
     * consumed. Each path ends in onAcknowledgeManual.
     */
    public static void acknowledgeManual(boolean isNotConsume,String orderJson,String signature)
    {
        if (m_BillingClient == null)
        {
            if (m_Callback != null) m_Callback.onError(STATE_ACKNOWLEDGE, 0, "GoogleWallet no init");
            return;
        }

        if (m_BillingClient.isReady() == false)
        {
            if (m_Callback != null) m_Callback.onError(STATE_ACKNOWLEDGE, 0, "GoogleWallet no ready");
            return;
        }
        try {
            // A JSON string that cannot be parsed throws here and lands in the catch below, so no
            // callback fires for it.
            Purchase p = new Purchase(orderJson, signature);
            String devPayload = "";
            String profileId = "";
            AccountIdentifiers ai = p.getAccountIdentifiers();
            // Empty strings are passed on when the purchase carries no account identifiers.
            if (ai != null) devPayload = ai.getObfuscatedAccountId();
            if (ai != null) profileId = ai.getObfuscatedProfileId();
            if (isNotConsume == false)
            {
                if (p.isAcknowledged())
                {
                    if (m_Callback != null) m_Callback.onAcknowledgeManual(0,p,devPayload,profileId);
                }
                else
                {
                    // Only the first product id decides the path; an acknowledged purchase stays
                    // owned, while a consumed one can be bought again.
                    if (p.getProducts().get(0).startsWith("sku_nc_"))
                    {
                        // Final copies so the asynchronous lambda can capture them.
                        final String devPayload2 = devPayload;
                        final  String profileId2 = profileId;
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                        m_BillingClient.acknowledgePurchase(params, billingResult -> {
                            if (m_Callback != null) {
                                int iState = 0;
                                if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED ||
                                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                                    iState = 1;
                                else if (billingResult.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK)
                                        iState = 2;

                                m_Callback.onAcknowledgeManual(iState, p, devPayload2,profileId2);
                            }
                        });
                    }
                    else
                    {
                        final String devPayload2 = devPayload;
                        final  String profileId2 = profileId;
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                        m_BillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                            if (m_Callback != null) {
                                int iState = 0;
                                if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                                    iState = 1;
                                else if (billingResult.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK)
                                    iState = 2;

                                m_Callback.onAcknowledgeManual(iState, p, devPayload2,profileId2);
                            }
                        });
                    }
                }
            }
            else
            {
                final String devPayload2 = devPayload;
                final  String profileId2 = profileId;
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                m_BillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                    if (m_Callback != null) {
                        int iState = 0;
                        if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                            iState = 1;
                        else if (billingResult.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK)
                                iState = 2;

                        m_Callback.onAcknowledgeManual(iState, p, devPayload2,profileId2);
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Parse failures and other exceptions are only printed; the callback is not told.
            e.printStackTrace();
        }
    }

    /**
     * Marks one purchase of the current query as handled. The guard keeps the counter at zero for
     * purchases from a purchase flow, so onQueryPurchaseFinish fires once per query that had
     * purchases.
     */
    private static void handlePurchaseDone()
    {
        if (m_iPurchaseInQuery > 0) {
            m_iPurchaseInQuery--;
            if (m_iPurchaseInQuery == 0 && m_Callback != null) {
                m_Callback.onQueryPurchaseFinish();
            }
        }
    }

    /**
     * Reports each purchase by its state and, with auto-acknowledge on, finishes PURCHASED ones.
     * handlePurchaseDone runs after onPurchaseSuccessed when auto-acknowledge is off and a
     * callback is set, after the asynchronous acknowledge or consume result when it is on, and
     * directly for PENDING and other states.
     */
    private static void handlePurchases(List<Purchase> purchases) {
        if (m_BillingClient == null)
        {
            if(m_Callback != null) m_Callback.onError(STATE_INIT, STATE_QUERY, "GoogleWallet no init");
            return;
        }

        if (purchases == null) {
            return;
        }

        for (final Purchase p : purchases) {
            String devPayload = "";
            String profileId = "";
            AccountIdentifiers ai = p.getAccountIdentifiers();
            if (ai != null) devPayload = ai.getObfuscatedAccountId();
            if (ai != null) profileId = ai.getObfuscatedProfileId();

            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Logs the raw JSON and signature, the same pair acknowledgeManual takes to
                // rebuild the purchase.
                Log.i("GoogleWallet", "---------------------------------------------------------------------------");
                Log.i("GoogleWallet", p.getOriginalJson());
                Log.i("GoogleWallet", p.getSignature());
                Log.i("GoogleWallet", "---------------------------------------------------------------------------");
                if (m_Callback != null)
                {
                    m_Callback.onPurchaseSuccessed(p,devPayload,profileId);
                    if (m_isAutoAcknowledge == false) handlePurchaseDone();
                }
                if (m_isAutoAcknowledge)
                {
                    // An already acknowledged purchase is neither acknowledged nor consumed again
                    // and counts as handled at once.
                    if (p.isAcknowledged())
                    {
                        if (m_Callback != null) m_Callback.onAcknowledgeSuccessed(p,devPayload,profileId);
                        handlePurchaseDone();
                    }
                    else
                    {
                        // As in acknowledgeManual, a purchase whose first product id starts with
                        // 'sku_nc_' is acknowledged and stays owned; any other is consumed.
                        if (p.getProducts().get(0).startsWith("sku_nc_"))
                        {
                            final String devPayload2 = devPayload;
                            final  String profileId2 = profileId;
                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                            m_BillingClient.acknowledgePurchase(params, billingResult -> {
                                if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                                    if (m_Callback != null) m_Callback.onAcknowledgeSuccessed(p,devPayload2, profileId2);
                                } else {
                                    if (m_Callback != null) m_Callback.onError(STATE_ACKNOWLEDGE,billingResult.getResponseCode(),billingResult.getDebugMessage());
                                }
                                // Runs on success and failure alike, so a failed acknowledgement
                                // still counts toward finishing the query.
                                handlePurchaseDone();
                            });

                        }
                        else
                        {
                            final String devPayload2 = devPayload;
                            final  String profileId2 = profileId;
                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                            m_BillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                                if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                                    if (m_Callback != null) m_Callback.onAcknowledgeSuccessed(p,devPayload2, profileId2);
                                } else {
                                    if (m_Callback != null) m_Callback.onError(STATE_ACKNOWLEDGE,billingResult.getResponseCode(),billingResult.getDebugMessage());
                                }

                                handlePurchaseDone();
                            });
                        }
                    }
                }
            } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // Pending purchases are only reported, never acknowledged or consumed here, yet
                // they still count as handled for the query.
                if (m_Callback != null)  m_Callback.onPurchasePending(p,devPayload,profileId);
                handlePurchaseDone();
            }
            else
            {
                handlePurchaseDone();
            }
        }
    }

    /**
     * Fetches details for one-time (INAPP) products by id and replaces the whole cache with
     * whatever list the call returns, which purchaseSKU then searches.
     */
    public static void querySKU(ArrayList<String> skuList)
    {
        if (m_BillingClient == null)
        {
            if(m_Callback != null) m_Callback.onError(STATE_INIT,STATE_QUERY, "GoogleWallet no init");
            return;
        }

        if (m_BillingClient.isReady() == false)
        {
            if (m_Callback != null) m_Callback.onError(STATE_INIT,STATE_QUERY,"GoogleWallet no ready");
            return;
        }


        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : skuList)
        {
            QueryProductDetailsParams.Product p = QueryProductDetailsParams.Product.newBuilder()
                    .setProductType(com.android.billingclient.api.BillingClient.ProductType.INAPP)
                    .setProductId(id).build();
            products.add(p);
        }
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(products);
        QueryProductDetailsParams queryProductDetailsParams =
                builder.build();
        m_BillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult,productDetailsList) -> {
            if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                // The cache is replaced only on OK, so a failed query keeps the previous details.
                m_arySKUDetails.clear();
                m_arySKUDetails.addAll(productDetailsList);
                if (m_Callback != null) m_Callback.onSKUDetail(m_arySKUDetails);
            } else {
                if (m_Callback != null) m_Callback.onError(STATE_QUERY, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Lists owned one-time purchases and runs them through handlePurchases, after first setting
     * the counter so onQueryPurchaseFinish fires once the last one is handled, or at once when
     * none are owned.
     */
    public static void queryPurchases()
    {
        if (m_BillingClient == null)
        {
            if (m_Callback != null) m_Callback.onError(STATE_INIT, STATE_QUERY, "GoogleWallet no init");
            return;
        }

        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
        builder.setProductType(com.android.billingclient.api.BillingClient.ProductType.INAPP);
        m_BillingClient.queryPurchasesAsync(builder.build(), (billingResult,purchaseList) -> {
            if (billingResult.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                // Has to be set before handlePurchases runs, because every purchase it handles
                // lowers the counter; with two purchases the second completion fires the finish
                // callback.
                m_iPurchaseInQuery = purchaseList.size();
                if(m_iPurchaseInQuery == 0) {
                    if (m_Callback != null) {
                        m_Callback.onQueryPurchaseFinish();
                    }
                }
                else
                {
                    handlePurchases(purchaseList);
                }
            }
            else {
                // A failed purchase query is reported under the STATE_PURCHASE stage.
                if (m_Callback != null) m_Callback.onError(STATE_PURCHASE, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        });

    }

    /**
     * Clears the cache and callback and ends the connection; init has to run again before further
     * use.
     */
    public static void release()
    {
        m_arySKUDetails.clear();
        m_Callback = null;

        if (m_BillingClient != null)
        {
            m_BillingClient.endConnection();
            m_BillingClient = null;
        }
    }


    /**
     * Every method has an empty default, so a caller overrides only the events it needs.
     * developerPayload and profileId carry the account and profile ids given to purchaseSKU, or
     * empty strings when the purchase has none.
     */
    public static class WalletCallback
    {
        public void onReady(){}
        public void onPurchaseSuccessed(Purchase p , String developerPayload,String profileId){}
        public void onPurchaseCanceled(){}
        public void onPurchasePending(Purchase p , String developerPayload,String profileId){}
        public void onAcknowledgeSuccessed(Purchase p,String developerPayload,String profileId){}
        /**
         * iResult is 0 on OK, 1 for ITEM_NOT_OWNED (or DEVELOPER_ERROR when acknowledging), and 2
         * for any other response code.
         */
        public void onAcknowledgeManual(int iResult,Purchase p,String developerPayload,String profileId){}
        public void onQueryPurchaseFinish(){}
        public void onSKUDetail(final ArrayList<ProductDetails> skuDetailsList){}
        /**
         * stage is one of the STATE_ constants; errorCode is a billing response code, or a local
         * value such as 0 or a STATE_ constant for checks made before any billing call.
         */
        public void onError(int stage,int errorCode,String msg){}
    }
}
