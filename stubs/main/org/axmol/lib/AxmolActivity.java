// Stand-in for the Axmol engine's activity (org.axmol.lib.AxmolActivity): no GL surface and no
// native renderer. It gives the engine its activity and a ResizeLayout as content, reports the
// layout's size as the surface resolution, and hands activity results to the registered listeners.
package org.axmol.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

public class AxmolActivity extends Activity {
    private ResizeLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new ResizeLayout(this);
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
        AxmolEngine.init(this, mFrameLayout);
    }

    public void getSurfaceViewResolution(int[] resolution) {
        int width = mFrameLayout.getWidth();
        int height = mFrameLayout.getHeight();
        if (width == 0 || height == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
        }
        resolution[0] = width;
        resolution[1] = height;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AxmolEngine.dispatchActivityResult(requestCode, resultCode, data);
    }
}
