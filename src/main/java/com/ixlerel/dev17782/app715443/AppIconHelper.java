/*
 * Answers icon questions from the toolbar theme and the package manifest: which icon colour scheme
 * contrasts with the toolbar background, which icon a screen's manifest entry gives, that icon's
 * resource name, and which screen label goes with an icon. Each lookup falls back to a neutral
 * value (light scheme, 0, "", the app label) instead of throwing.
 */
package com.ixlerel.dev17782.app715443;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.graphics.ColorUtils;

/**
 * The app's icons and their colours.
 */
public final class AppIconHelper {

    /** Dark icons, for a light toolbar. */
    public static final int COLOR_SCHEME_LIGHT = 0;
    /** Light icons, for a dark toolbar. */
    public static final int COLOR_SCHEME_DARK = 1;

    /**
     * Only static helpers; no instances.
     */
    private AppIconHelper() {
    }

    /** The icon colour scheme that suits the toolbar theme's background; light without a toolbar theme. */
    public static int getColorScheme(Context context) {
        int toolbarTheme = ThemeUtils.resolveThemeAttr(context, R.attr.toolbar_theme);
        if (toolbarTheme == 0) {
            return COLOR_SCHEME_LIGHT;
        }
        int background = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(context, toolbarTheme));
        // A dark background (luminance under 0.5) gets light icons. Pure black has luminance 0 and
        // gives COLOR_SCHEME_DARK; pure white has 1.0 and gives COLOR_SCHEME_LIGHT.
        return ColorUtils.calculateLuminance(background) < 0.5 ? COLOR_SCHEME_DARK : COLOR_SCHEME_LIGHT;
    }

    /** The icon the manifest gives the screen of that class; 0 when it has none of its own. */
    public static int getIconRes(Context context, String className) {
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0)
                    .getIconResource();
        } catch (PackageManager.NameNotFoundException e) {
            // A class name with no manifest entry in this package ends here with 0.
            return 0;
        }
    }

    /** The resource name of an icon ("ic_podcast"); "" for none. */
    public static String getIconName(Context context, int iconRes) {
        try {
            // Ids of 0 or below skip the lookup; an id no resource has throws NotFoundException
            // and also gives "".
            return iconRes > 0 ? context.getResources().getResourceEntryName(iconRes) : "";
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /** The name of the screen shown with that icon, or the app's name when no screen has it. */
    public static String getLabel(Context context, int iconRes) {
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo[] activities = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // The loop condition also guards against a non-positive id and a missing activity
            // list; the first activity in manifest order with that icon wins.
            for (int i = 0; iconRes > 0 && activities != null && i < activities.length; i++) {
                if (activities[i].getIconResource() == iconRes) {
                    return activities[i].loadLabel(pm).toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // only this app's own package is asked for
        }
        // Reached when the id is not positive, no activity matches, or the package lookup fails.
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
