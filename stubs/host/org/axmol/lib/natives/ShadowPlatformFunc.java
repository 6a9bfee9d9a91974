// Stand-in for the engine's native half of klib.PlatformFunc (see NativeLog).
package org.axmol.lib.natives;

import klib.PlatformFunc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native call is only recorded in NativeLog; no engine code runs.
 */
@Implements(PlatformFunc.class)
public class ShadowPlatformFunc {
    @Implementation
    protected static void nativeAlertConfirmResult(boolean res) {
        NativeLog.record("nativeAlertConfirmResult", res);
    }

    @Implementation
    protected static void nativeAppSetID(int scope, String appSetID) {
        NativeLog.record("nativeAppSetID", scope, appSetID);
    }

    @Implementation
    protected static void nativeDownloadFileComplete(boolean result_success, String download_url, String filename_or_path) {
        NativeLog.record("nativeDownloadFileComplete", result_success, download_url, filename_or_path);
    }
}
