package com.ixlerel.dev17782.app715443;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;

/**
 * The app's icons and their colours.
 */
public final class AppIconHelper {

    /** Dark icons, for a light toolbar. */
    public static final int COLOR_SCHEME_LIGHT = 0;
    /** Light icons, for a dark toolbar. */
    public static final int COLOR_SCHEME_DARK = 1;

    private AppIconHelper() {
    }

    /** The icon colour scheme that suits the toolbar theme's background; light without a toolbar theme. */
    public static int getColorScheme(Context context) {
        int toolbarTheme = ThemeUtils.resolveThemeAttr(context, R.attr.toolbar_theme);
        if (toolbarTheme == 0) {
            return COLOR_SCHEME_LIGHT;
        }
        int background = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(context, toolbarTheme));
        return ColorUtils.calculateLuminance(background) < 0.5 ? COLOR_SCHEME_DARK : COLOR_SCHEME_LIGHT;
    }
}
