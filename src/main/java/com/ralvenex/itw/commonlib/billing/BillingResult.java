package com.ralvenex.itw.commonlib.billing;

/**
 * The answer of a billing request: 0 is success, else Play's response code, or
 * BillingClient.UNVERIFIED for a purchase that is not verified as paid.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
