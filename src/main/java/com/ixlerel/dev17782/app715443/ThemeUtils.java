/*
 * Helpers over Android theme attributes. obtainTheme builds a copy of the context's theme with an
 * overlay applied on top, and the colour readers look up colorPrimary and textColorPrimary in the
 * theme they are given. adjustColor combines the two: it keeps a colour that stands out from the
 * bar background and otherwise falls back to the control colour.
 */
package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads the app theme's attributes and the colours of a theme overlay such as the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so value.resourceId is the final resource rather than
        // another attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style (a theme overlay) applied on top. */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first keeps every attribute the overlay does not set.
        // applyStyle with force set to true lets the overlay's values replace the copied ones.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's background colour for bars (colorPrimary). */
    public static int getPrimaryColor(Resources.Theme theme) {
        return readColor(theme, R.attr.colorPrimary);
    }

    /** The colour of text and controls drawn on that background (textColorPrimary). */
    public static int getControlColor(Resources.Theme theme) {
        return readColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour, or the theme's control colour when the colour cannot be told from the theme's bar background
     * (contrast below 3:1).
     */
    public static int adjustColor(Resources.Theme theme, int color) {
        // Alpha is forced to opaque on both colours, because calculateContrast rejects a
        // background that is not opaque. E.g. a translucent colour is compared as its solid
        // version.
        if (ColorUtils.calculateContrast(color | 0xFF000000, getPrimaryColor(theme) | 0xFF000000) < 3) {
            return getControlColor(theme);
        }
        return color;
    }

    private static int readColor(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        // An unset attribute yields -1, which as a colour is opaque white; the TypedArray is
        // recycled before the colour is returned.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
