// Stand-in for Google Play services' ApiException (com.google.android.gms.common.api): a failed call
// with its status code as the message.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
    }
}
