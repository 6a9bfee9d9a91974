// Stand-in for the Axmol engine's Java half (org.axmol.lib.AxmolEngine): the engine itself is not
// rebuilt here. It keeps the running activity, its layout and the activity-result listeners that
// the glue registers, and nothing more.
package org.axmol.lib;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public final class AxmolEngine {
    private static Activity sActivity;
    private static ResizeLayout sLayout;
    private static final List<PreferenceManager.OnActivityResultListener> sListeners = new ArrayList<>();

    private AxmolEngine() {
    }

    static void init(Activity activity, ResizeLayout layout) {
        sActivity = activity;
        sLayout = layout;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static ResizeLayout getLayout() {
        return sLayout;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
    }

    static void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        List<PreferenceManager.OnActivityResultListener> copy;
        synchronized (sListeners) {
            copy = new ArrayList<>(sListeners);
        }
        for (PreferenceManager.OnActivityResultListener listener : copy) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
