package com.selvanor.freepopularringtones.androidringtonesapk.appleapple;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the theme, as ints: the toolbar style's colour and the control colours that go
 * with it.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource the theme attribute points at (for R.attr.toolbar_theme a style), or 0
     *         when the theme sets none
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the background colour the style gives, or 0 (transparent) when it gives none
     */
    public static int getThemeColor(Context context, int style) {
        TypedArray attrs = context.obtainStyledAttributes(style, new int[] {android.R.attr.background});
        try {
            return attrs.getColor(0, 0);
        } finally {
            attrs.recycle();
        }
    }

    /**
     * @return white on a dark colour, black on a light one
     */
    public static int getForegroundColor(int color) {
        return (Color.luminance(color) < 0.5f) ? Color.WHITE : Color.BLACK;
    }

    /**
     * @return the colour halfway between the given one and the active colour
     */
    public static int getInactiveColor(int color, int active) {
        return Color.rgb((Color.red(color) + Color.red(active)) / 2,
                (Color.green(color) + Color.green(active)) / 2,
                (Color.blue(color) + Color.blue(active)) / 2);
    }

    /**
     * @return the colour the theme attribute gives
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
