package com.ralvenex.itw.commonlib.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products asked for, and the verified purchases of them that are owned and not yet
 * consumed, by product id.
 */
public class Inventory {
    final Map<String, ProductDetails> details = new HashMap<String, ProductDetails>();
    final Map<String, PurchaseRecord> purchases = new HashMap<String, PurchaseRecord>();

    public ProductDetails getDetails(String sku) {
        return details.get(sku);
    }

    public PurchaseRecord getPurchase(String sku) {
        return purchases.get(sku);
    }
}
