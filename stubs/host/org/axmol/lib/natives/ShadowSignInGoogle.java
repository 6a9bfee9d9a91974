// Stand-in for the engine's native half of org.sellelin.SignInGoogle (see NativeLog).
package org.axmol.lib.natives;

import org.sellelin.SignInGoogle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SignInGoogle.class)
public class ShadowSignInGoogle {
    @Implementation
    protected static void nativeLoginResult(int iResult, String id, String email, String displayName) {
        NativeLog.record("nativeLoginResult", iResult, id, email, displayName);
    }
}
