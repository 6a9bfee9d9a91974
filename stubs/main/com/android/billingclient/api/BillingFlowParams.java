// Stand-in for Play Billing's BillingFlowParams (com.android.billingclient.api): the product to buy
// and the obfuscated account and profile ids.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final String mObfuscatedAccountId;
    final String mObfuscatedProfileId;
    final List<ProductDetailsParams> mProducts;

    private BillingFlowParams(Builder builder) {
        mObfuscatedAccountId = builder.mObfuscatedAccountId;
        mObfuscatedProfileId = builder.mObfuscatedProfileId;
        mProducts = builder.mProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mObfuscatedAccountId;
        private String mObfuscatedProfileId;
        private List<ProductDetailsParams> mProducts;

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            mObfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            mObfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
            mProducts = products;
            return this;
        }

        /**
         * No check here, unlike Play Billing, whose build() throws IllegalArgumentException when
         * the product details list is missing or empty.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails mProductDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            mProductDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails mProductDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            /**
             * A missing ProductDetails is not rejected here, as it is in Play Billing.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}
