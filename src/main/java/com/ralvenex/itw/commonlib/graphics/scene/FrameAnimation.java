/*
 * Holds the frames an AnimationPlayer steps through, each a bitmap with its display time in
 * milliseconds.
 */
package com.ralvenex.itw.commonlib.graphics.scene;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of frames, each shown for its duration.
 */
public class FrameAnimation
{
    final List<Frame> frames;

    public FrameAnimation(List<Frame> frames)
    {
        // The list is copied, so later changes to the caller's list do not change the animation.
        this.frames = new ArrayList<>(frames);
    }

    public static class Frame
    {
        final Bitmap bitmap;
        final int durationMs;

        public Frame(Bitmap bitmap, int durationMs)
        {
            this.bitmap = bitmap;
            this.durationMs = durationMs;
        }
    }
}
