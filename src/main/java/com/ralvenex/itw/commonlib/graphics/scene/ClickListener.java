/*
 * Receives the TouchEvent that ItemLayer.click builds for the clicked node.
 */
package com.ralvenex.itw.commonlib.graphics.scene;

public interface ClickListener
{
    void onClick(TouchEvent event);
}
