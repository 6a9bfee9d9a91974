// Stand-in for the Facebook SDK's FacebookRequestError (com.facebook): the error a Graph request got.
package com.facebook;

public class FacebookRequestError {
    private final String mErrorMessage;

    public FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
