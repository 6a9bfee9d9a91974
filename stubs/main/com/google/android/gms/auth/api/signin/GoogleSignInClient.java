// Stand-in for Google sign-in's client (com.google.android.gms.auth.api.signin.GoogleSignInClient):
// its sign-in intent opens GoogleSignInActivity; sign-out and revoke forget the stored account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity mActivity;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        mActivity = activity;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent(mActivity, GoogleSignInActivity.class).putExtra("requestEmail", mOptions.mRequestEmail);
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(mActivity).edit().clear().apply();
        return Tasks.forResult(null);
    }

    /**
     * Same as signOut in this stub, whereas the library's revokeAccess also withdraws the access
     * the user granted the app on Google's side.
     */
    public Task<Void> revokeAccess() {
        return signOut();
    }
}
