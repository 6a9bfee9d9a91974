// Stand-in for the Facebook SDK's FacebookOperationCanceledException (com.facebook): a cancelled
// operation reported as an error.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
