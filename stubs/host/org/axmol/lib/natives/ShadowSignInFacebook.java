// Stand-in for the engine's native half of org.jalroria.SignInFacebook (see NativeLog).
package org.axmol.lib.natives;

import org.jalroria.SignInFacebook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native results are only recorded in NativeLog; nativeLoginResult shares its name with
 * ShadowSignInGoogle's.
 */
@Implements(SignInFacebook.class)
public class ShadowSignInFacebook {
    @Implementation
    protected static void nativeLoginResult(int result, String id, String name, String url) {
        NativeLog.record("nativeLoginResult", result, id, name, url);
    }

    @Implementation
    protected static void nativePostResult(int result) {
        NativeLog.record("nativePostResult", result);
    }

    @Implementation
    protected static void nativeBusinessIDResult(int result, String ids) {
        NativeLog.record("nativeBusinessIDResult", result, ids);
    }

    @Implementation
    protected static void nativeBusinessTokenResult(int result, String id, String token) {
        NativeLog.record("nativeBusinessTokenResult", result, id, token);
    }
}
