package com.ralvenex.itw.commonlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Reads the images of one asset pack: the pack is a folder under assets/ named like the pack
 * file ("scene.pkg"), and each entry is an image file in it.
 */
public class ResourcePack {
    private String packName = null;
    private int defaultImage = 0;

    public void open(String pkgFileName) {
        packName = pkgFileName;
    }

    public void setDefaultImage(int drawableResId) {
        defaultImage = drawableResId;
    }

    /**
     * Decodes a new bitmap through opts, so opts.outWidth/outHeight describe it afterwards.
     * A missing entry gives null; a pack never opened gives the default image.
     */
    public Bitmap loadBitmap(String name, BitmapFactory.Options opts) {
        if (packName == null) {
            return defaultImage == 0 ? null : DebugLog.loadBitmap(defaultImage, opts);
        }
        try {
            InputStream in = DebugLog.context.getAssets().open(packName + "/" + name);
            try {
                return BitmapFactory.decodeStream(in, null, opts);
            }
            finally {
                in.close();
            }
        }
        catch (Exception e) {
            return null;
        }
    }
}
