/*
 * Holds the two icons, the title and the id of one menu entry; MenuPopup reads them when it builds
 * a cell and hands this same object back to its listener on a tap.
 */
package com.ralvenex.itw.itwfantanhd;

import android.graphics.Bitmap;

/**
 * One entry of a MenuPopup: icon, pressed icon, title and id.
 */
public class MenuItem
{
    /**
     * Both icons stay null until set; MenuPopup wraps the pressed one and the normal one in
     * separate BitmapDrawables.
     */
    private Bitmap icon = null;
    private Bitmap pressedIcon = null;
    private String title = "";
    private int id = 0;

    public void setIcon(Bitmap icon)
    {
        this.icon = icon;
    }

    public Bitmap getIcon()
    {
        return icon;
    }

    public void setPressedIcon(Bitmap pressedIcon)
    {
        this.pressedIcon = pressedIcon;
    }

    public Bitmap getPressedIcon()
    {
        return pressedIcon;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
