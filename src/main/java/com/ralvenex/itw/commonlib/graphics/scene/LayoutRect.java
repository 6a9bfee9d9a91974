/*
 * Stores an integer rectangle as origin and size, and converts it to an Android Rect whose right
 * and bottom edges are exclusive.
 */
package com.ralvenex.itw.commonlib.graphics.scene;

import android.graphics.Rect;

/**
 * A rectangle in design units: x, y, width, height.
 */
public class LayoutRect
{
    private int x, y, width, height;

    public LayoutRect()
    {
    }

    public LayoutRect(int x, int y, int width, int height)
    {
        setBounds(x, y, width, height);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect getBounds()
    {
        // Right and bottom are x+width and y+height; e.g. (10, 20, 30, 40) gives Rect(10, 20, 40,
        // 60).
        return new Rect(x, y, x + width, y + height);
    }

    public int getCenterX()
    {
        // Integer division truncates: width 5 at x 0 gives a centre of 2.
        return x + width / 2;
    }

    public int getCenterY()
    {
        return y + height / 2;
    }

    public int getY()
    {
        return y;
    }
}
