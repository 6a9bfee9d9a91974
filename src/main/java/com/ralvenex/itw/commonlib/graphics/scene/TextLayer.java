/*
 * Draws one string, or wrapped lines, centred horizontally and vertically in the node, with one
 * anti-aliased paint. A boxed layer takes its content size from the rectangle it was built with;
 * an unboxed one takes it from the measured text and the font's line height. The drawn text size
 * is always textSize times fontScale. In multi-line mode the text is re-wrapped to the node's
 * current width on every draw.
 */
package com.ralvenex.itw.commonlib.graphics.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * A text node. Boxed text is centred in its box (wrapped at the box width in multi-line mode);
 * free text takes the size of the measured single line.
 */
public class TextLayer extends ItemLayer
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private final boolean boxed;
    private final int boxWidth, boxHeight;
    /**
     * The paint's size is the product of this and fontScale, and both setters reapply it, so they
     * can be called in either order: 30 with a scale of 1.5 draws at 45 px.
     */
    private float textSize = 30.0f;
    private float fontScale = 1.0f;
    private boolean multiLine = false;
    private float lineSpacing = 0;

    public TextLayer(String text)
    {
        this(text, null);
    }

    public TextLayer(String text, Rect bounds)
    {
        this.text = text != null ? text : "";
        boxed = bounds != null;
        boxWidth = boxed ? bounds.width() : 0;
        boxHeight = boxed ? bounds.height() : 0;
        paint.setColor(0xFFFFFFFF);
        // With centre alignment, the x passed to drawText is the middle of the line, which is why
        // drawContent passes half the width.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
    }

    public void setText(String text)
    {
        this.text = text != null ? text : "";
    }

    public void setColor(int argb)
    {
        paint.setColor(argb);
    }

    public void setTextSize(float px)
    {
        textSize = px;
        paint.setTextSize(textSize * fontScale);
    }

    public void setFontScale(float scale)
    {
        fontScale = scale;
        paint.setTextSize(textSize * fontScale);
    }

    public void setShadow(float radius, float dx, float dy, int color)
    {
        paint.setShadowLayer(radius, dx, dy, color);
    }

    public void setMultiLine(boolean on, float lineSpacing)
    {
        multiLine = on;
        this.lineSpacing = lineSpacing;
    }

    @Override
    protected int getContentWidth()
    {
        // Unboxed width is the whole text measured as one line and rounded up, so a fractional
        // 120.3 px becomes 121.
        return boxed ? boxWidth : (int) Math.ceil(paint.measureText(text));
    }

    @Override
    protected int getContentHeight()
    {
        return boxed ? boxHeight : (int) Math.ceil(lineHeight());
    }

    @Override
    protected void drawContent(Canvas canvas)
    {
        // Wrapping uses the laid-out width, not boxWidth, so an unboxed layer wraps at whatever
        // width its text measured.
        ArrayList<String> lines = multiLine ? wrap(getWidth()) : new ArrayList<String>();
        if (!multiLine)
            lines.add(text);
        float lh = lineHeight();
        float total = lines.size() * lh + (lines.size() - 1) * lineSpacing;
        // The ascent is negative, so subtracting it moves the first baseline down to where the
        // block's top should be. With 3 lines of height 40 and spacing 5, the block is 130 px, and
        // in a 200 px node its top sits 35 px down.
        float top = (getHeight() - total) / 2 - paint.ascent();
        for (int i = 0; i < lines.size(); i++)
            canvas.drawText(lines.get(i), getWidth() / 2.0f, top + i * (lh + lineSpacing), paint);
    }

    private float lineHeight()
    {
        return paint.descent() - paint.ascent();
    }

    /** Splits the text at newlines and wherever a line would pass the width. */
    private ArrayList<String> wrap(int width)
    {
        ArrayList<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "a\n" gives the line "a" followed by an
        // empty line.
        for (String para : text.split("\n", -1))
        {
            if (para.isEmpty())
                lines.add("");
            while (para.length() > 0)
            {
                // The count is forced to at least 1 so the loop still advances when even one
                // character is wider than the width.
                int n = Math.max(1, paint.breakText(para, true, width, null));
                if (n < para.length())
                {
                    // The search starts at n, so a space right at the break point counts. The
                    // space stays on this line and trim drops it; a space at index 0 is not used
                    // as a break point.
                    int space = para.lastIndexOf(' ', n);
                    if (space > 0)
                        n = space + 1;
                }
                lines.add(para.substring(0, n).trim());
                para = para.substring(n);
            }
        }
        return lines;
    }
}
