package com.ralvenex.itw.commonlib.data.strings;

/**
 * Part 3 of the billing public key; the build keeps it here, and this one holds none.
 */
public class BillingKeyPart3 {
    public String get() {
        return "";
    }
}
