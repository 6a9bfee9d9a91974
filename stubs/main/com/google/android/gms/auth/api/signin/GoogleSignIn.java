// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn): no Google
// account service. The signed-in account is kept in the app's preferences; the sign-in screen
// (GoogleSignInActivity) answers as a user who cancels, unless a test has called setTestAccount.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount sTestAccount;

    private GoogleSignIn() {
    }

    /** Test-only hook: the next sign-in screen signs in as this account instead of cancelling. */
    public static void setTestAccount(GoogleSignInAccount account) {
        sTestAccount = account;
    }

    static GoogleSignInAccount takeTestAccount() {
        GoogleSignInAccount account = sTestAccount;
        sTestAccount = null;
        return account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("id")) return null;
        return new GoogleSignInAccount(prefs.getString("id", null), prefs.getString("email", null), prefs.getString("displayName", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) return Tasks.forException(new ApiException(new Status(12500)));
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"), data.getStringExtra("displayName")));
    }
}
