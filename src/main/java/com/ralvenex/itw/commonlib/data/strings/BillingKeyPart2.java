package com.ralvenex.itw.commonlib.data.strings;

/**
 * Part 2 of the billing public key; the build keeps it here, and this one holds none.
 */
public class BillingKeyPart2 {
    public String get() {
        return "";
    }
}
