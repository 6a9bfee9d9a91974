package com.ralvenex.itw.commonlib.graphics.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

/**
 * A node that draws a bitmap stretched to its size (the bitmap's own size unless set), or the
 * current frame of its animation player. With no bitmap it is a plain container.
 */
public class ImageLayer extends ItemLayer
{
    protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    private Bitmap bitmap = null;
    private AnimationPlayer player = null;

    public ImageLayer()
    {
    }

    public ImageLayer(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public void setAnimation(AnimationPlayer player)
    {
        this.player = player;
    }

    /** The bitmap to draw now. */
    protected Bitmap getBitmap()
    {
        return player != null ? player.currentFrame(SystemClock.uptimeMillis()) : bitmap;
    }

    @Override
    protected void drawContent(Canvas canvas)
    {
        Bitmap b = getBitmap();
        if (b != null && !b.isRecycled())
        {
            dst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(b, null, dst, paint);
        }
    }

    @Override
    protected int getContentWidth()
    {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    @Override
    protected int getContentHeight()
    {
        return bitmap != null ? bitmap.getHeight() : 0;
    }
}
