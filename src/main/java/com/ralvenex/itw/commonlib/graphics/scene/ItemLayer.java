package com.ralvenex.itw.commonlib.graphics.scene;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A node of the 1280x720 design-space scene. Its position is in the parent's local space; the
 * anchor is the point of its own box that the position places, and scaling happens about it.
 * Children are drawn in ascending z (equal z in insertion order) and hit-tested the other way.
 */
public class ItemLayer
{
    private ItemLayer parent = null;
    private final ArrayList<ItemLayer> children = new ArrayList<>();
    private int z = 0;

    private float x = 0, y = 0;
    private float anchorX = 0, anchorY = 0;
    private float scaleX = 1, scaleY = 1;
    private float pivotX = 0, pivotY = 0;
    private int width = -1, height = -1;

    private long id = 0;
    private ClickListener listener = null;
    private boolean enabled = true;
    private boolean opaque = false;
    private boolean childrenTouchable = true;
    private boolean pressed = false;

    public void setPosition(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public void setAnchor(float ax, float ay)
    {
        anchorX = ax;
        anchorY = ay;
    }

    public void setScale(float sx, float sy, float px, float py)
    {
        scaleX = sx;
        scaleY = sy;
        pivotX = px;
        pivotY = py;
    }

    public void setScale(float sx, float sy)
    {
        setScale(sx, sy, 0, 0);
    }

    public void setScale(float s)
    {
        setScale(s, s, 0, 0);
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getId()
    {
        return id;
    }

    public void setClickListener(ClickListener l)
    {
        listener = l;
    }

    public void addChild(ItemLayer child)
    {
        addChild(child, 0);
    }

    public void addChild(ItemLayer child, int z)
    {
        child.parent = this;
        child.z = z;
        int i = children.size();
        while (i > 0 && children.get(i - 1).z > z)
            i--;
        children.add(i, child);
    }

    public ItemLayer findById(long id)
    {
        if (this.id == id)
            return this;
        for (ItemLayer child : children)
        {
            ItemLayer found = child.findById(id);
            if (found != null)
                return found;
        }
        return null;
    }

    public int getWidth()
    {
        return width >= 0 ? width : getContentWidth();
    }

    public int getHeight()
    {
        return height >= 0 ? height : getContentHeight();
    }

    public void setSize(int w, int h)
    {
        width = w;
        height = h;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * The background hint: true when the content fully covers its box. It never hides the node.
     */
    public void setOpaque(boolean opaque)
    {
        this.opaque = opaque;
    }

    public void setChildrenTouchable(boolean touchable)
    {
        childrenTouchable = touchable;
    }

    // ---- used by SceneLayer ----

    public void setPressed(boolean pressed)
    {
        this.pressed = pressed;
    }

    protected boolean isPressed()
    {
        return pressed;
    }

    /** Reports a click to the listener. */
    public void click()
    {
        if (listener != null)
            listener.onClick(new TouchEvent(this));
    }

    /** Draws this node and its children; the canvas is in the parent's space. */
    public void draw(Canvas canvas)
    {
        int save = canvas.save();
        canvas.translate(x + pivotX, y + pivotY);
        float s = getExtraScale();
        canvas.scale(scaleX * s, scaleY * s);
        canvas.translate(-pivotX - anchorX * getWidth(), -pivotY - anchorY * getHeight());
        drawContent(canvas);
        for (int i = 0; i < children.size(); i++)
            children.get(i).draw(canvas);
        canvas.restoreToCount(save);
    }

    /** True when the scene point lies in this node's box (or a child's, while children touch). */
    public boolean hitTest(float sx, float sy)
    {
        float[] pt = toLocal(sx, sy);
        return contains(pt[0], pt[1]);
    }

    /** The topmost enabled node of this subtree, out of the given ones, under the scene point. */
    public ItemLayer pick(Collection<ItemLayer> buttons, float sx, float sy)
    {
        for (int i = children.size() - 1; i >= 0; i--)
        {
            ItemLayer found = children.get(i).pick(buttons, sx, sy);
            if (found != null)
                return found;
        }
        return enabled && buttons.contains(this) && hitTest(sx, sy) ? this : null;
    }

    /** Drops the children and the listener; bitmaps belong to their owners. */
    public void release()
    {
        for (ItemLayer child : children)
            child.release();
        children.clear();
        listener = null;
    }

    protected void drawContent(Canvas canvas)
    {
    }

    protected int getContentWidth()
    {
        return 0;
    }

    protected int getContentHeight()
    {
        return 0;
    }

    /** An extra scale about the anchor, e.g. while a button is pressed. */
    protected float getExtraScale()
    {
        return 1;
    }

    private float[] toLocal(float px, float py)
    {
        float[] pt = parent != null ? parent.toLocal(px, py) : new float[] {px, py};
        return fromParent(pt);
    }

    private float[] fromParent(float[] pt)
    {
        float s = getExtraScale();
        pt[0] = (pt[0] - x - pivotX) / (scaleX * s) + pivotX + anchorX * getWidth();
        pt[1] = (pt[1] - y - pivotY) / (scaleY * s) + pivotY + anchorY * getHeight();
        return pt;
    }

    private boolean contains(float lx, float ly)
    {
        if (lx >= 0 && ly >= 0 && lx < getWidth() && ly < getHeight())
            return true;
        if (childrenTouchable)
        {
            for (ItemLayer child : children)
            {
                if (child.contains(child.fromParent(new float[] {lx, ly})))
                    return true;
            }
        }
        return false;
    }

    private boolean contains(float[] pt)
    {
        return contains(pt[0], pt[1]);
    }
}
