/*
 * Gathers the shared text paints and a few constant configuration strings, each behind a small
 * class with a build method. The paint styles differ only in size, colour and boldness.
 */
package com.ralvenex.itw.commonlib.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Builders of the shared text styles, and of configuration values that the build keeps here.
 */
public class AppTextStyles {
    /**
     * Every paint is anti-aliased and keeps the default typeface unless bold is set.
     */
    private static Paint style(float size, int color, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setColor(color);
        if (bold) {
            p.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return p;
    }

    /**
     * Each build call makes a new Paint, so a caller can change the one it gets without affecting
     * other callers.
     */
    public static class SmallTextStyle {
        public Paint build() {
            return style(20, Color.WHITE, false);
        }
    }

    public static class LargeTextStyle {
        public Paint build() {
            return style(36, Color.WHITE, false);
        }
    }

    public static class DefaultTextStyle {
        public Paint build() {
            return style(26, Color.WHITE, false);
        }
    }

    public static class BoldTextStyle {
        public Paint build() {
            return style(26, Color.WHITE, true);
        }
    }

    public static class TitleTextStyle {
        public Paint build() {
            // The title style is the only yellow one and the largest, at 40 px.
            return style(40, Color.YELLOW, true);
        }
    }

    public static class HintTextStyle {
        public Paint build() {
            return style(22, Color.LTGRAY, false);
        }
    }

    public static class NoteTextStyle {
        public Paint build() {
            return style(18, Color.LTGRAY, false);
        }
    }

    /**
     * These builders return fixed strings, and a new call gives the same value each time.
     */
    public static class PrefsNameBuilder {
        public String build() {
            return "FanTan";
        }
    }

    public static class TapjoyKeyBuilder {
        public String build() {
            return "";
        }
    }

    public static class EditionBuilder {
        public String build() {
            return "";
        }
    }

    public static class StoreNameBuilder {
        public String build() {
            return "";
        }
    }

    public static class MarketNameBuilder {
        public String build() {
            return "";
        }
    }
}
