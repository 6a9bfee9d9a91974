// Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager): there is no
// Facebook app or server. The silent login-status check finds no signed-in user; the login screen
// (FacebookActivity) answers as a user who cancels unless a test has called setTestUser. A granted
// login becomes the current access token, then (on the main looper) the current profile.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LoginStatusCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Date;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager sInstance = new LoginManager();
    private static Profile sTestUser;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    /** Test-only hook: the next login screen signs in as this user instead of cancelling. */
    public static void setTestUser(Profile user) {
        sTestUser = user;
    }

    public static Profile takeTestUser() {
        Profile user = sTestUser;
        sTestUser = null;
        return user;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("applicationId"),
                        data.getStringExtra("id"), new Date(data.getLongExtra("expires", 0))));
                callback.onSuccess(new LoginResult());
                Profile profile = new Profile(data.getStringExtra("id"), data.getStringExtra("firstName"),
                        data.getStringExtra("middleName"), data.getStringExtra("lastName"));
                new Handler(Looper.getMainLooper()).post(() -> Profile.setCurrentProfile(profile));
            } else {
                callback.onError(new FacebookException("Login failed with result " + resultCode));
            }
        });
    }

    public void retrieveLoginStatus(Context context, LoginStatusCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onFailure);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
