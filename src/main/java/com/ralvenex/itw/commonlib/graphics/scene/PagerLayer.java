/*
 * Lays pages side by side, with centres spacing*width design units apart, and shows the page at
 * the fractional position in the middle of its box. A drag moves position directly, while release,
 * cancel and the scroll calls start a snap that advance() eases towards an integer target, so
 * advance must run each frame before draw. A tap on the centred page, or selectCurrent, sends that
 * page's id through the Messenger and locks the pager until stop(). release() ends drawing, input
 * and scrolling for good.
 */
package com.ralvenex.itw.commonlib.graphics.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A row of pages in its own design box, swiped sideways, with index dots. The owning scene drives
 * it from its draw, touch and release. A tap on the centred page selects it: the page id goes to
 * the messenger as arg1 of message `what`, and the pager takes no further choice until stop().
 */
public class PagerLayer
{
    /**
     * Design size of the box; draw scales it to the view, and touches are expected in these units.
     */
    private final int width, height;
    private final Messenger messenger;
    private final int what;
    private final ArrayList<Page> pages = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Bitmap indexNormal = null, indexCurrent = null;
    private final Rect indexRect = new Rect();
    private int indexY = 0;
    /**
     * Snap length in ms; advance divides by at least 1, so 0 snaps on the next step.
     */
    private int scrollDuration = 300;
    /**
     * Distance between page centres as a fraction of width; 1.0 puts neighbours one full box
     * apart.
     */
    private float spacing = 1.0f;

    /** The centred page, fractional while the row moves. */
    private float position = 0;
    private float snapFrom = 0;
    private int snapTarget = 0;
    /**
     * -1 when no snap is running; otherwise advance moves position from snapFrom to snapTarget.
     */
    private long snapStart = -1;
    /**
     * tracking starts on ACTION_DOWN; moved becomes true once the finger has gone more than 16
     * units sideways, and after that UP snaps instead of tapping.
     */
    private boolean tracking = false, moved = false;
    private int downX = 0;
    private float downPosition = 0;
    /**
     * locked is set by select and cleared by stop or by a failed send; released is never cleared.
     */
    private boolean locked = false;
    private boolean released = false;

    public PagerLayer(int width, int height, Messenger messenger, int what)
    {
        this.width = width;
        this.height = height;
        this.messenger = messenger;
        this.what = what;
    }

    /** Index dots of indexRect's size, centred in a row at indexY. */
    public void configure(Bitmap indexNormal, Bitmap indexCurrent, Rect indexRect, int gravity, int indexY)
    {
        this.indexNormal = indexNormal;
        this.indexCurrent = indexCurrent;
        // Each dot is drawn at this rect's width and height.
        this.indexRect.set(indexRect);
        this.indexY = indexY;
    }

    public void setScrollDuration(int ms)
    {
        scrollDuration = ms;
    }

    /** The distance between neighbouring page centres, as a fraction of the width. */
    public void setSpacing(float fractionOfWidth)
    {
        spacing = fractionOfWidth;
    }

    public void addPage(Page page)
    {
        pages.add(page);
    }

    public void clearItems()
    {
        pages.clear();
        // Resets to page 0 and stops any snap; locked is left as it is.
        position = 0;
        snapStart = -1;
    }

    public void stop()
    {
        // Unlocks after a selection so that touches and scroll calls work again.
        locked = false;
    }

    public void scrollLeft()
    {
        // Steps from the target of a running snap, so quick repeats each move one page; e.g. while
        // snapping from 2 to 3, scrollRight aims at 4.
        if (!locked && !released)
            snapTo(currentTarget() - 1);
    }

    public void scrollRight()
    {
        if (!locked && !released)
            snapTo(currentTarget() + 1);
    }

    public void selectCurrent()
    {
        // Selects the page nearest the current position, even while the row is moving.
        if (!locked && !released && !pages.isEmpty())
            select(Math.round(position));
    }

    public void advance()
    {
        if (released || snapStart < 0)
            return;
        // t runs from 0 to 1 over scrollDuration; the ease-out 1-(1-t)^2 covers 75% at t=0.5, e.g.
        // from 0 to 2 the position is 1.5 at half time.
        float t = (SystemClock.uptimeMillis() - snapStart) / (float) Math.max(1, scrollDuration);
        if (t >= 1)
        {
            // Landing exactly on the integer target and clearing snapStart ends the snap.
            position = snapTarget;
            snapStart = -1;
        }
        else
            position = snapFrom + (snapTarget - snapFrom) * (1 - (1 - t) * (1 - t));
    }

    public void draw(Canvas canvas, int viewWidth, int viewHeight)
    {
        if (released || pages.isEmpty())
            return;
        int save = canvas.save();
        // Maps the design box onto the view, so pages, dots and indexY are all in design units.
        canvas.scale(viewWidth / (float) width, viewHeight / (float) height);
        for (int i = 0; i < pages.size(); i++)
        {
            Page page = pages.get(i);
            float cx = centreOf(i);
            int w = page.getContentWidth();
            // Pages whose horizontal extent misses the box are skipped; each page is centred
            // vertically.
            if (cx + w / 2.0f >= 0 && cx - w / 2.0f <= width)
                page.draw(canvas, cx, height / 2.0f, paint);
        }
        if (indexNormal != null && indexCurrent != null)
        {
            int n = pages.size();
            // Dots are half a dot width apart; e.g. 5 dots 20 wide in a box 1280 wide span
            // 5*20+4*10=140, so left=(1280-140)/2=570.
            int dw = indexRect.width(), dh = indexRect.height(), gap = dw / 2;
            int left = (width - (n * dw + (n - 1) * gap)) / 2;
            // The dot nearest the fractional position is highlighted, so it switches halfway
            // through a swipe.
            int current = Math.round(position);
            Rect dst = new Rect();
            for (int i = 0; i < n; i++)
            {
                dst.set(left + i * (dw + gap), indexY, left + i * (dw + gap) + dw, indexY + dh);
                canvas.drawBitmap(i == current ? indexCurrent : indexNormal, null, dst, paint);
            }
        }
        canvas.restoreToCount(save);
    }

    /** Scene coordinates and MotionEvent actions: a drag scrolls, release snaps, a tap selects. */
    public void handleTouch(int x, int y, int action)
    {
        if (released || locked || pages.isEmpty())
            return;
        // Masking removes the pointer-index bits; secondary-pointer actions match no case and are
        // ignored.
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                moved = false;
                downX = x;
                downPosition = position;
                // A touch halts any snap, so the drag goes on from where the row stands.
                snapStart = -1;
                break;

            case MotionEvent.ACTION_MOVE:
                // The 16-unit slop keeps small jitter from counting as a drag; once passed, the
                // gesture stays a drag until UP.
                if (tracking && (moved || Math.abs(x - downX) > 16))
                {
                    moved = true;
                    // Dragging spacing*width units moves one page; e.g. 320 units left with width
                    // 1280 and spacing 0.5 adds 0.5. clamp stops at the first and last page.
                    position = clamp(downPosition - (x - downX) / (spacing * width));
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!tracking)
                    break;
                tracking = false;
                if (moved)
                {
                    snapTo(Math.round(position));
                    break;
                }
                // The tap is tested against each page's own size around its centre; the first hit
                // decides.
                for (int i = 0; i < pages.size(); i++)
                {
                    Page page = pages.get(i);
                    float cx = centreOf(i);
                    if (Math.abs(x - cx) <= page.getContentWidth() / 2.0f
                            && Math.abs(y - height / 2.0f) <= page.getContentHeight() / 2.0f)
                    {
                        // Tapping the centred page selects it; tapping a neighbour only scrolls it
                        // to the centre.
                        if (i == Math.round(position))
                            select(i);
                        else
                            snapTo(i);
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                // A cancelled gesture settles on the nearest page and never selects.
                snapTo(Math.round(position));
                break;
        }
    }

    /** Drops the pages and bitmaps; afterwards nothing is drawn or handled. */
    public void release()
    {
        // Nothing resets this, so touch, scrolling, selection, advance and drawing stay off
        // afterwards.
        released = true;
        pages.clear();
        indexNormal = null;
        indexCurrent = null;
    }

    private float centreOf(int index)
    {
        // The offset from the box centre is (index - position) * spacing * width; e.g. width 1280,
        // spacing 0.5, position 1: page 2 is centred at 640+640=1280.
        return width / 2.0f + (index - position) * spacing * width;
    }

    private int currentTarget()
    {
        return snapStart >= 0 ? snapTarget : Math.round(position);
    }

    private float clamp(float p)
    {
        // With no pages the upper bound is -1, and the result is 0.
        return Math.max(0, Math.min(pages.size() - 1, p));
    }

    private void snapTo(int index)
    {
        snapFrom = position;
        // Clamped first, so scrolling past either end snaps to the end page.
        snapTarget = (int) clamp(index);
        snapStart = SystemClock.uptimeMillis();
    }

    private void select(int index)
    {
        // Locked even with no messenger, so further choices wait for stop().
        locked = true;
        if (messenger == null)
            return;
        try
        {
            // The page id goes in arg1, and arg2 is 0.
            messenger.send(Message.obtain(null, what, pages.get(index).getId(), 0));
        }
        catch (RemoteException e)
        {
            // A failed send unlocks, so a choice can be made again.
            locked = false;
        }
    }

    /**
     * One page: an image drawn at its rect's size, or the container's node tree, centred.
     */
    public static class Page
    {
        /**
         * Drawn after the image, translated to the page's top-left corner.
         */
        protected ItemLayer container = null;
        private int id = 0;
        private Bitmap image = null;
        private final Rect imageRect = new Rect();

        public void setId(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        public void setImage(Bitmap image, Rect rect)
        {
            this.image = image;
            imageRect.set(rect);
        }

        public int getContentWidth()
        {
            // The image rect's size takes precedence over the container's; with neither, the page
            // has zero size.
            return image != null ? imageRect.width() : container != null ? container.getWidth() : 0;
        }

        public int getContentHeight()
        {
            return image != null ? imageRect.height() : container != null ? container.getHeight() : 0;
        }

        void draw(Canvas canvas, float cx, float cy, Paint paint)
        {
            // Top-left corner that centres the content on (cx, cy).
            float left = cx - getContentWidth() / 2.0f, top = cy - getContentHeight() / 2.0f;
            if (image != null && !image.isRecycled())
                canvas.drawBitmap(image, null, new RectF(left, top, left + getContentWidth(), top + getContentHeight()), paint);
            if (container != null)
            {
                int save = canvas.save();
                canvas.translate(left, top);
                container.draw(canvas);
                canvas.restoreToCount(save);
            }
        }
    }
}
