/*
 * Maps a clock time to a frame of a FrameAnimation. The first call fixes the start time, the
 * elapsed time wraps over the sum of the frame durations, and the frame whose span contains it is
 * returned.
 */
package com.ralvenex.itw.commonlib.graphics.scene;

import android.graphics.Bitmap;

/**
 * Plays a FrameAnimation a number of times (-1: forever) from its first frame request, then holds
 * the last frame.
 */
public class AnimationPlayer
{
    private final FrameAnimation animation;
    private final int loops;
    private long start = -1;

    public AnimationPlayer(FrameAnimation animation, int loops)
    {
        this.animation = animation;
        this.loops = loops;
    }

    public Bitmap currentFrame(long nowMs)
    {
        int count = animation.frames.size();
        if (count == 0)
            return null;
        if (start < 0)
            start = nowMs;
        long total = 0;
        for (FrameAnimation.Frame f : animation.frames)
            total += f.durationMs;
        long t = nowMs - start;
        // Past loops full cycles, or when the durations sum to zero or less, the last frame is
        // held. E.g. frames of 100 and 200 ms with 2 loops: at 650 ms the last frame shows; at 350
        // ms t wraps to 50 and gives the first frame.
        if (total <= 0 || (loops >= 0 && t >= total * loops))
            return animation.frames.get(count - 1).bitmap;
        t %= total;
        for (FrameAnimation.Frame f : animation.frames)
        {
            if (t < f.durationMs)
                return f.bitmap;
            t -= f.durationMs;
        }
        return animation.frames.get(count - 1).bitmap;
    }
}
