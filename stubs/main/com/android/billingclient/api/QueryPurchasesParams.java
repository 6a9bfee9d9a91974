// Stand-in for Play Billing's QueryPurchasesParams (com.android.billingclient.api): the stand-in
// store sells one-time products only, so the product type asked for is not kept.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
