package com.ralvenex.itw.commonlib.data.strings;

/**
 * Part 1 of the billing public key; the build keeps it here, and this one holds none.
 */
public class BillingKeyPart1 {
    public String get() {
        return "";
    }
}
