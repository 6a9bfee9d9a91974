package com.ralvenex.itw.commonlib.graphics.scene;

import android.graphics.Bitmap;
import android.os.SystemClock;

/**
 * A button that blinks (normal and pressed image every 150 ms) from its click until stopBlink(),
 * and takes no further click meanwhile.
 */
public class BackButton extends SceneBase
{
    private long blinkStart = -1;

    public BackButton(Bitmap normal, Bitmap pressed)
    {
        super(normal, pressed);
    }

    public void stopBlink()
    {
        blinkStart = -1;
    }

    @Override
    public void click()
    {
        if (blinkStart >= 0)
            return;
        blinkStart = SystemClock.uptimeMillis();
        super.click();
    }

    @Override
    protected Bitmap getBitmap()
    {
        if (blinkStart >= 0 && isEnabled())
            return (SystemClock.uptimeMillis() - blinkStart) / 150 % 2 == 0 ? pressed : normal;
        return super.getBitmap();
    }
}
