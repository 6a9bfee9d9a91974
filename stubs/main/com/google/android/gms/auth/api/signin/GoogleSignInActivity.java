// Stand-in for Google's account chooser screen: it shows nothing and answers at once, as a user
// who cancels, or, after GoogleSignIn.setTestAccount, signed in as that account (stored as the
// last signed-in one; the e-mail only when the options asked for it).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignIn.takeTestAccount();
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            String email = getIntent().getBooleanExtra("requestEmail", false) ? account.getEmail() : null;
            GoogleSignIn.prefs(this).edit().putString("id", account.getId()).putString("email", email)
                    .putString("displayName", account.getDisplayName()).apply();
            setResult(RESULT_OK, new Intent().putExtra("id", account.getId()).putExtra("email", email)
                    .putExtra("displayName", account.getDisplayName()));
        }
        finish();
    }
}
