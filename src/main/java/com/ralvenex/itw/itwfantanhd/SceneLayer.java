/*
 * Displays an ImageLayer scene graph that a subclass builds into rootLayer, scaled from design
 * units to the view's size. onSizeChanged records the pixel size that renderFrame uses for scaling
 * and that toScenePoint uses to map touches back. While setRunning(true) is in effect and
 * release() has not been called, each frame posts the next one. Touches are tested only against
 * the nodes passed to registerButton, and a click fires on ACTION_UP over the node where the touch
 * began.
 */
package com.ralvenex.itw.itwfantanhd;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.View;

import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.ItemLayer;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.util.ArrayList;

/**
 * A View that shows a sceneWidth x sceneHeight design-space scene stretched to its own size. The
 * root is drawn from dispatchDraw, so a subclass's draw(Canvas) runs after it, in view pixels.
 * Registered buttons show their pressed state while touched and report clicks; the scene object
 * is the lock for drawing, touch and changes to the graph.
 */
public class SceneLayer extends View
{
    protected final Xa activity;
    protected final Messenger messenger;
    protected final int sceneWidth, sceneHeight;
    /**
     * These stay 0 until the first layout, and toScenePoint checks for that.
     */
    protected int viewWidth = 0, viewHeight = 0;
    /**
     * Null until a subclass sets it, and null again after release(); drawing and touch handling
     * check for null.
     */
    protected ImageLayer rootLayer = null;

    private final ArrayList<ItemLayer> buttons = new ArrayList<>();
    /**
     * The button hit on ACTION_DOWN; only this node can show as pressed or be clicked for the rest
     * of that gesture.
     */
    private ItemLayer touchTarget = null;
    private boolean running = false;
    private boolean released = false;

    public SceneLayer(Xa activity, int sceneWidth, int sceneHeight, Messenger messenger)
    {
        super(activity);
        // The subclass constructors lock on the activity's field before their caller assigns it.
        activity.sceneView = this;
        this.activity = activity;
        this.sceneWidth = sceneWidth;
        this.sceneHeight = sceneHeight;
        this.messenger = messenger;
        // With this flag the framework may skip draw(Canvas) and call dispatchDraw directly;
        // rendering happens there, because the draw override does nothing and never calls super.
        setWillNotDraw(true);
        setFocusable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setDefaultFocusHighlightEnabled(false);
    }

    protected void buildScene()
    {
        postInvalidate();
    }

    public void registerButton(ItemLayer node)
    {
        synchronized (this)
        {
            // A node registered twice is kept only once.
            if (!buttons.contains(node))
                buttons.add(node);
        }
    }

    public void sendMessage(long what)
    {
        // Without a messenger the message is dropped.
        if (messenger != null)
            DebugLog.sendMessage(messenger, (int) what, 0, 0);
    }

    public Point toScenePoint(float x, float y)
    {
        if (viewWidth == 0 || viewHeight == 0)
            return new Point(0, 0);
        // Worked example: with an 800x480 scene in a 1600x960 view, a touch at (400, 300) maps to
        // (200, 150); fractions are truncated.
        return new Point((int) (x * sceneWidth / viewWidth), (int) (y * sceneHeight / viewHeight));
    }

    /** The per-frame hook, after the root, in view pixels. */
    @Override
    public void draw(Canvas canvas)
    {
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        renderFrame(canvas);
    }

    protected final void renderFrame(Canvas canvas)
    {
        synchronized (this)
        {
            canvas.drawColor(Color.BLACK);
            if (rootLayer != null)
            {
                int save = canvas.save();
                // Each axis is scaled separately, so the scene stretches to the view and its
                // aspect ratio is not kept.
                canvas.scale(viewWidth / (float) sceneWidth, viewHeight / (float) sceneHeight);
                rootLayer.draw(canvas);
                // The scale is undone before the hook, so a subclass's draw(Canvas) works in view
                // pixels.
                canvas.restoreToCount(save);
            }
            draw(canvas);
        }
        // The next frame is posted after the lock is released; the chain of frames stops once the
        // view is paused, released or detached.
        if (running && !released && isAttachedToWindow())
            postInvalidateOnAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        ItemLayer clicked = null;
        synchronized (this)
        {
            Point p = toScenePoint(event.getX(), event.getY());
            ItemLayer hit = rootLayer != null ? rootLayer.pick(buttons, p.x, p.y) : null;
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    touchTarget = hit;
                    if (hit != null)
                        hit.setPressed(true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchTarget != null)
                        touchTarget.setPressed(hit == touchTarget);
                    break;

                case MotionEvent.ACTION_UP:
                    if (touchTarget != null)
                    {
                        touchTarget.setPressed(false);
                        // A click needs the finger to lift over the same button it went down on.
                        if (hit == touchTarget)
                            clicked = hit;
                    }
                    touchTarget = null;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    if (touchTarget != null)
                        touchTarget.setPressed(false);
                    touchTarget = null;
                    break;
            }
            if (clicked != null)
                clicked.click();
        }
        // This redraws the pressed state even when continuous frames are paused.
        invalidate();
        return true;
    }

    public void release()
    {
        synchronized (this)
        {
            // After this, setRunning(true) still draws one frame, but renderFrame never posts
            // another, and with no root that frame is only black.
            released = true;
            buttons.clear();
            touchTarget = null;
            if (rootLayer != null)
            {
                rootLayer.release();
                rootLayer = null;
            }
        }
    }

    /** Starts or pauses the continuous frames (the activity's start, pause and resume). */
    void setRunning(boolean running)
    {
        this.running = running;
        // Restarts the chain of frames; pausing just lets the chain stop at the next frame.
        if (running)
            postInvalidateOnAnimation();
    }
}
