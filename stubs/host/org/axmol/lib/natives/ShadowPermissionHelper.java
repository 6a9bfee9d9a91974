// Stand-in for the engine's native half of klib.other.PermissionHelper (see NativeLog).
package org.axmol.lib.natives;

import klib.other.PermissionHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PermissionHelper.class)
public class ShadowPermissionHelper {
    @Implementation
    protected static void nativeRequirePermissionResult(String targetPermission, boolean granted) {
        NativeLog.record("nativeRequirePermissionResult", targetPermission, granted);
    }
}
