/*
 * Extends the engine's activity and adds the glue's view overlay to the engine layout. It also
 * forwards resume, pause and permission results to the ad and permission helpers.
 */
package org.axmol.cpp;

import android.os.Bundle;

import org.axmol.lib.AxmolActivity;
import org.axmol.lib.AxmolEngine;
import org.lanmetix.IronSourceHelper;

import klib.UIView;
import klib.other.PermissionHelper;

/**
 * The program's own start: the engine's activity, with the glue's view overlay on its layout.
 */
public class AppActivity extends AxmolActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, once the engine activity has been set up.
        UIView.init(AxmolEngine.getLayout());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each helper call follows the matching super call.
        IronSourceHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSourceHelper.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach both the engine base class and PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
