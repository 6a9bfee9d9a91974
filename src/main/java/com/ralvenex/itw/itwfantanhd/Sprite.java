package com.ralvenex.itw.itwfantanhd;

import android.graphics.Bitmap;

import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;

/**
 * The info panel of a scene, centred in the 1280x720 design space.
 */
public class Sprite extends ImageLayer
{
    public Sprite(Bitmap bitmap)
    {
        super(bitmap);
    }

    public void update()
    {
        setAnchor(0.5f, 0.5f);
        setPosition(640, 360);
    }
}
