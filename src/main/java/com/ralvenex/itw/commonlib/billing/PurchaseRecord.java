/*
 * Builds a PurchaseRecord from a library Purchase. Order id, package, time and payload are read
 * from its original JSON, while product, state, token, data and signature come from the Purchase's
 * own getters, and the type is fixed to in-app.
 */
package com.ralvenex.itw.commonlib.billing;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

/**
 * One purchase: what the store's signed purchase data says, the data itself and its signature.
 */
public class PurchaseRecord {
    public String orderId, packageName, sku;
    public long time;
    public int state;
    public String type, payload, token, json, signature;

    public String getOrderId() {
        return orderId;
    }

    /**
     * Throws when the original JSON does not parse; paid() catches this.
     */
    static PurchaseRecord of(Purchase purchase) throws Exception {
        JSONObject data = new JSONObject(purchase.getOriginalJson());
        PurchaseRecord record = new PurchaseRecord();
        record.orderId = data.optString("orderId");
        record.packageName = data.optString("packageName");
        // Only the first product id of the purchase is kept.
        record.sku = purchase.getProducts().get(0);
        record.time = data.optLong("purchaseTime");
        record.state = purchase.getPurchaseState();
        record.type = "inapp";
        record.payload = data.optString("developerPayload");
        record.token = purchase.getPurchaseToken();
        record.json = purchase.getOriginalJson();
        record.signature = purchase.getSignature();
        return record;
    }
}
