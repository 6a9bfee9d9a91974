/*
 * Keeps views created for native code in one shared FrameLayout and hands out integer tags to
 * refer to them later. addView returns a tag at once but attaches the view later on the UI thread;
 * removeView and setVisible also run there and look views up by that tag. init must have supplied
 * the layout before the first posted add runs.
 */
package klib;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.axmol.lib.AxmolEngine;

public class UIView {
    /**
     * Next tag to hand out; it starts at 1, so 0 is never a valid tag.
     */
    private static int m_iViewTag = 1;
    private static FrameLayout m_Layout = null;
    private static SparseArray<View> m_Views = new SparseArray<View>();

    static FrameLayout getLayout() {
        return m_Layout;
    }

    public static int addView(final View view, final ViewGroup.LayoutParams params) {
        final int viewTag = m_iViewTag;
        // Calls made from the same thread run their posted work in call order, so a removeView
        // issued after addView finds the view.
        AxmolEngine.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (params == null)
                    getLayout().addView(view);
                else
                    getLayout().addView(view, params);

                getViews().put(viewTag, view);
            }
        });

        // Returns the value already captured in viewTag, then advances the counter.
        return m_iViewTag++;
    }

    static SparseArray getViews() {
        return m_Views;
    }

    public static void init(FrameLayout layout) {
        m_Layout = layout;
    }

    public static void removeView(final int viewTag) {
        AxmolEngine.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unknown or already removed tags are ignored.
                View view = (View) getViews().get(viewTag);
                if (view != null) {
                    getViews().remove(viewTag);
                    getLayout().removeView(view);
                }
            }
        });
    }

    public static void setVisible(final int viewTag, final boolean bVisible) {
        AxmolEngine.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = (View) getViews().get(viewTag);
                // GONE also frees the view's layout space, unlike INVISIBLE.
                if (view != null)
                    view.setVisibility(bVisible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
