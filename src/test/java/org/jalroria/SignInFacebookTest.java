/*
 * Walks SignInFacebook through one session, checking the arguments of its native callbacks in
 * NativeLog. The session goes from a business-ID query before login, through a cancelled and then
 * a successful login, to graph calls, a link share, logout and a share made while signed out.
 * Screens that are started for a result are answered by SignInGoogleTest.answerNextScreen.
 */
package org.jalroria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.Profile;
import com.facebook.login.LoginManager;

import org.axmol.cpp.AppActivity;
import org.axmol.lib.natives.NativeLog;
import org.axmol.lib.natives.ShadowSignInFacebook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.sellelin.SignInGoogleTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignInFacebook.class)
public class SignInFacebookTest {
    /**
     * Runs only the tasks already due on the main looper; it does not move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginGraphCallsAndSharing() throws Exception {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        SignInFacebook.init();
        SignInFacebook.businessID();
        // Before login, the business-ID query answers at once with -1 and an empty string.
        assertArrayEquals(new Object[] {-1, ""}, NativeLog.last("nativeBusinessIDResult"));

        SignInFacebook.login();
        idle();
        SignInGoogleTest.answerNextScreen(activity);
        // With no test user set, the login screen answers as cancelled: 0 and three empty strings.
        assertArrayEquals(new Object[] {0, "", "", ""}, NativeLog.last("nativeLoginResult"));
        assertFalse(SignInFacebook.isLogin());

        LoginManager.setTestUser(new Profile("2002", "Ann", "", "Lee"));
        SignInFacebook.login();
        idle();
        SignInGoogleTest.answerNextScreen(activity);
        // The name joins the first and last names with a space, and the picture URL is built from
        // the user id with a 130x130 size.
        assertArrayEquals(new Object[] {1, "2002", "Ann Lee", "https://graph.facebook.com/2002/picture?width=130&height=130"},
                NativeLog.last("nativeLoginResult"));
        assertTrue(SignInFacebook.isLogin());

        SignInFacebook.businessID();
        SignInFacebook.businessToken();
        idle();
        // The business ID joins the user id and the package name with an underscore.
        assertArrayEquals(new Object[] {1, "2002_" + activity.getPackageName()}, NativeLog.last("nativeBusinessIDResult"));
        assertArrayEquals(new Object[] {1, "2002", "2002"}, NativeLog.last("nativeBusinessTokenResult"));

        assertTrue(SignInFacebook.canShareContent(true));
        SignInFacebook.postLink("https://example.com/fantan");
        SignInGoogleTest.answerNextScreen(activity);
        assertArrayEquals(new Object[] {1}, NativeLog.last("nativePostResult"));

        SignInFacebook.logout();
        idle();
        assertFalse(SignInFacebook.isLogin());
        // signed out, the share screen is cancelled
        SignInFacebook.postLink("https://example.com/fantan");
        SignInGoogleTest.answerNextScreen(activity);
        // After logout, the same share reports 0 instead of 1.
        assertArrayEquals(new Object[] {0}, NativeLog.last("nativePostResult"));
    }
}
