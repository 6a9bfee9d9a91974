package klib.other;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.axmol.lib.AxmolEngine;

/**
 * Small app utilities: a cached check of whether the app is built debuggable, and reading an input
 * stream fully into a byte array.
 */
public class Tools {
    private static final int READBUFFER = 8196;
    /**
     * Cache: -1 means unknown, 0 debuggable, 1 release.
     */
    private static int m_iDebugRelease = -1;

    public static boolean isDebug() {
        if (m_iDebugRelease != -1) {
            return m_iDebugRelease == 0;
        }
        Context context = AxmolEngine.getActivity();
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            //FLAG_DEBUGGABLE set => 0 (Debug), else 1 (Release)
            m_iDebugRelease = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? 0 : 1;
        } catch (Exception e) {
            // On lookup failure the cache stays -1, so this call returns false and the next call
            // tries again.
            e.printStackTrace();
        }
        return m_iDebugRelease == 0;
    }

    public static byte[] readBufferStream(InputStream is) throws IOException {
        byte[] buffer = new byte[READBUFFER];
        ByteArrayOutputStream outstr = new ByteArrayOutputStream(READBUFFER);
        int leng;
        // Reads in chunks of up to READBUFFER bytes until end of stream. The input stream is left
        // open for the caller, and an IOException propagates, losing the data read so far.
        while ((leng = is.read(buffer, 0, READBUFFER)) != -1) {
            outstr.write(buffer, 0, leng);
        }
        byte[] result = outstr.toByteArray();
        outstr.close();
        return result;
    }
}
