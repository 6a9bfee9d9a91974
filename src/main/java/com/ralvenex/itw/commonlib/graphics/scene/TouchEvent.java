package com.ralvenex.itw.commonlib.graphics.scene;

/**
 * A click on a scene node.
 */
public class TouchEvent
{
    private final ItemLayer target;

    public TouchEvent(ItemLayer target)
    {
        this.target = target;
    }

    public long getId()
    {
        return target.getId();
    }
}
