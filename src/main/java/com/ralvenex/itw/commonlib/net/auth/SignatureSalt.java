package com.ralvenex.itw.commonlib.net.auth;

/**
 * Salt of the record page key; the build keeps it here, and this one holds none.
 */
public class SignatureSalt {
    public String get() {
        return "";
    }
}
