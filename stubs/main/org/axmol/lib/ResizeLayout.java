// Stand-in for the Axmol engine's root layout (org.axmol.lib.ResizeLayout): a plain FrameLayout
// that the glue adds its banners and overlays to.
package org.axmol.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class ResizeLayout extends FrameLayout {
    public ResizeLayout(Context context) {
        super(context);
    }
}
