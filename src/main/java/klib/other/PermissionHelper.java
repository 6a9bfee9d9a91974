/*
 * Checks, requests and reports Android runtime permissions for whatever permissions the app's
 * manifest declares, working on the engine's activity. The request methods open the system dialog
 * under one shared request code, and the answers reach native code only through
 * onRequestPermissionsResult, which the activity has to forward here. A single request for a
 * permission already granted is answered at once instead. Lists go to native code as one string
 * joined by the 0x01 character.
 */
package klib.other;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.axmol.lib.AxmolEngine;

public class PermissionHelper {
    private final static int PERMISSION_HELPER = 3001;

    /**
     * Returns the declared permissions not yet granted. With A and B declared and only B missing,
     * the result is "B"; with both missing it is A, 0x01, B; with none missing it is empty.
     */
    public static String getPermissionsNoGrant() {
        StringBuilder sb = new StringBuilder();
        String[] perArray = getRequiredPermissions();
        for (String per : perArray) {
            if (!isPermissionGranted(per)) {
                if (sb.length() > 0) {
                    sb.append((char)0x01);
                }
                sb.append(per);
            }
        }

        return sb.toString();
    }

    /**
     * Uses the same joined format, but lists every declared non-empty permission, granted or not.
     */
    public static String checkPermissionsNeed() {
        StringBuilder sb = new StringBuilder();
        String[] perArray = getRequiredPermissions();
        for (String per : perArray) {
            if (!per.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append((char)0x01);
                }
                sb.append(per);
            }
        }

        return sb.toString();
    }

    public static boolean isPermissionGranted(String targetPermission) {
        // READ_MEDIA_IMAGES replaces this permission from API 33, and it does not exist below 33.
        // Each is therefore treated as granted where the other applies, so a manifest declaring
        // both does not block isAllPermissionsGranted.
        if ("android.permission.READ_EXTERNAL_STORAGE".equals(targetPermission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return true;

        if ("android.permission.READ_MEDIA_IMAGES".equals(targetPermission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return true;

        return (ContextCompat.checkSelfPermission(AxmolEngine.getActivity(), targetPermission) != PackageManager.PERMISSION_GRANTED) ? false : true;
    }

    private static String[] getRequiredPermissions() {
        String[] permissions;

        try {
            // GET_PERMISSIONS fills requestedPermissions from the manifest. A lookup failure, or
            // no declared permissions, yields an empty array, never null.
            PackageInfo info = AxmolEngine.getActivity().getPackageManager().getPackageInfo(AxmolEngine.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = info.requestedPermissions;
            if (permissions == null || permissions.length <= 0) {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }

        return permissions;
    }

    public static boolean isAllPermissionsGranted() {
        String[] permissions = getRequiredPermissions();

        // An empty list counts as all granted, and the loop stops at the first missing permission.
        boolean isAllGranted = true;

        for (String permission : permissions) {
            isAllGranted = isAllGranted && isPermissionGranted(permission);
            if (!isAllGranted) {
                break;
            }
        }

        return isAllGranted;
    }

    public static void requestAllPermissions() {
        String[] permissions = getRequiredPermissions();

        List<String> unGrantPermissions = new ArrayList<String>();
        for (String item : permissions) {
            if (!isPermissionGranted(item)) {
                unGrantPermissions.add(item);
            }
        }

        // Nothing is requested when all are already granted, and then no result callback follows.
        if (!unGrantPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(AxmolEngine.getActivity(), unGrantPermissions.toArray(new String[0]), PERMISSION_HELPER);
        }
    }

    public static void requestPermission(String targetPermission) {
        if (isPermissionGranted(targetPermission)) {           //already granted
            // Answered immediately without a dialog, so native code gets the same callback either
            // way.
            nativeRequirePermissionResult(targetPermission, true);
        } else {                                               //request permission
            List<String> requestPermissions = new ArrayList<String>();
            requestPermissions.add(targetPermission);
            ActivityCompat.requestPermissions(AxmolEngine.getActivity(), requestPermissions.toArray(new String[0]), PERMISSION_HELPER);
        }
    }

    public static boolean shouldShowRequestPermission(String targetPermission) {
        // Wraps the platform rationale check, which is false before the first request and after
        // the user chose not to be asked again.
        return ActivityCompat.shouldShowRequestPermissionRationale(AxmolEngine.getActivity(), targetPermission);
    }

    public static void showPermissionSetting() {
        Activity activity = AxmolEngine.getActivity();
        try {
            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.setData(Uri.parse("package:" + activity.getPackageName()));
            // NEW_TASK is set, and NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen
            // out of the back stack and the recents list.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(localIntent);
        } catch (Exception e) {
            // A missing settings screen or any other failure is only logged.
            e.printStackTrace();
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results under any other request code are ignored here.
        switch (requestCode) {
            case PERMISSION_HELPER:
                // One callback is sent per permission, in order. Empty arrays, which the platform
                // delivers for an interrupted request, produce no callback at all.
                if (permissions.length == grantResults.length) {
                    for (int i = 0; i < permissions.length; i++) {
                        String per = permissions[i];
                        int result = grantResults[i];
                        nativeRequirePermissionResult(per, result == PackageManager.PERMISSION_GRANTED);
                    }
                } else {
                    // Mismatched arrays are reported as one failure with an empty permission name.
                    nativeRequirePermissionResult("", false);
                }
                break;
        }
    }

    private static native void nativeRequirePermissionResult(String targetPermission, boolean granted);
}
