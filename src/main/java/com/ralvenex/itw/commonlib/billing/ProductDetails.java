package com.ralvenex.itw.commonlib.billing;

/**
 * A product of the store with its price, formatted by the store (e.g. "$3.00").
 */
public class ProductDetails {
    final com.android.billingclient.api.ProductDetails details;

    ProductDetails(com.android.billingclient.api.ProductDetails details) {
        this.details = details;
    }

    public String getPrice() {
        return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }
}
