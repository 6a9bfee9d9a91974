/*
 * Tests SignInGoogle login through cancel, test-account success, an instant repeat for a user who
 * is already signed in, and logout. The test also provides answerNextScreen, which
 * SignInFacebookTest reuses to stand in for the system when a screen started for a result has to
 * answer.
 */
package org.sellelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.axmol.cpp.AppActivity;
import org.axmol.lib.natives.NativeLog;
import org.axmol.lib.natives.ShadowSignInGoogle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignInGoogle.class)
public class SignInGoogleTest {
    /** Plays the system: runs the screen that the host started for a result and hands its answer back. */
    public static void answerNextScreen(Activity host) throws Exception {
        // The host must already have started a screen for a result; with none pending, request is
        // null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // asSubclass throws if the named component is not an Activity.
        Class<? extends Activity> screen = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The screen is built with the same intent and taken through setup, so it has set its
        // result code and data before they are read.
        ShadowActivity answer = shadowOf(Robolectric.buildActivity(screen, request.intent).setup().get());
        // Hands the result back to the host as though the system had returned it, keyed by the
        // original intent.
        shadowOf(host).receiveResult(request.intent, answer.getResultCode(), answer.getResultIntent());
        // Runs whatever the host posted while handling the result, so the native callback is
        // logged before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInCancelledThenAsTestAccount() throws Exception {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        SignInGoogle.login();
        // Without init, login reports -2 with empty strings.
        assertArrayEquals(new Object[] {-2, "", "", ""}, NativeLog.last("nativeLoginResult"));

        SignInGoogle.init();
        SignInGoogle.login();
        answerNextScreen(activity);
        assertArrayEquals(new Object[] {0, "", "", ""}, NativeLog.last("nativeLoginResult"));
        assertFalse(SignInGoogle.isLogin());

        GoogleSignIn.setTestAccount(new GoogleSignInAccount("1001", "ann@example.com", "Ann Lee"));
        SignInGoogle.login();
        answerNextScreen(activity);
        assertArrayEquals(new Object[] {1, "1001", "ann@example.com", "Ann Lee"}, NativeLog.last("nativeLoginResult"));
        assertTrue(SignInGoogle.isLogin());

        NativeLog.clear();
        SignInGoogle.login();
        // When already signed in, login starts no screen and answers at once with the stored
        // account.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertArrayEquals(new Object[] {1, "1001", "ann@example.com", "Ann Lee"}, NativeLog.last("nativeLoginResult"));

        SignInGoogle.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SignInGoogle.isLogin());
    }
}
