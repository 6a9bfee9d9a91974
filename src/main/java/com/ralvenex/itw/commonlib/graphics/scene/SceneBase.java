package com.ralvenex.itw.commonlib.graphics.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The plain scene button: the pressed image while pressed, the disabled image (or the normal one
 * at half alpha) while disabled. Clicks come through SceneLayer.registerButton.
 */
public class SceneBase extends ImageLayer
{
    protected final Bitmap normal;
    protected final Bitmap pressed;
    private final Bitmap disabled;
    private float pressScale = 1.0f;

    public SceneBase(Bitmap normal, Bitmap pressed)
    {
        this(normal, pressed, null);
    }

    public SceneBase(Bitmap normal, Bitmap pressed, Bitmap disabled)
    {
        super(normal);
        this.normal = normal;
        this.pressed = pressed;
        this.disabled = disabled;
    }

    public void setPressScale(float scale)
    {
        pressScale = scale;
    }

    @Override
    protected Bitmap getBitmap()
    {
        if (!isEnabled())
            return disabled != null ? disabled : normal;
        return isPressed() && pressed != null ? pressed : normal;
    }

    @Override
    protected void drawContent(Canvas canvas)
    {
        paint.setAlpha(!isEnabled() && disabled == null ? 128 : 255);
        super.drawContent(canvas);
    }

    @Override
    protected float getExtraScale()
    {
        return isPressed() ? pressScale : 1.0f;
    }
}
