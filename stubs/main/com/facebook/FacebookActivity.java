// Stand-in for the Facebook app's login and share screens (com.facebook.FacebookActivity): it shows
// nothing and answers at once. Login answers as a user who cancels or, after
// LoginManager.setTestUser, as that user granting this app access for 60 days. Sharing posts when
// a user is signed in, else it is cancelled.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.login.LoginManager;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("share".equals(getIntent().getAction())) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            setResult(accessToken != null && !accessToken.isExpired() ? RESULT_OK : RESULT_CANCELED);
        } else {
            Profile user = LoginManager.takeTestUser();
            if (user == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra("applicationId", getPackageName())
                        .putExtra("expires", System.currentTimeMillis() + 60L * 24 * 3600 * 1000)
                        .putExtra("id", user.getId()).putExtra("firstName", user.getFirstName())
                        .putExtra("middleName", user.getMiddleName()).putExtra("lastName", user.getLastName()));
            }
        }
        finish();
    }
}
