/*
 * Derives a station id from the manifest. getStationId prefers the current activity's own label
 * resource and falls back to the application's; getStationName turns that id back into text. An id
 * of -1 means neither has a label resource, and getStationName then uses the app's loaded label.
 */
package com.ixlerel.dev17782.app715443;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The station a radio screen plays, named by the screen's label in the manifest (the app's
 * label when the screen has none). Its id is the string resource of that name.
 */
public final class StationInfo {

    private StationInfo() {
    }

    public static int getStationId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        if (context instanceof Activity) {
            try {
                ActivityInfo info = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0);
                // 0 means the activity sets no label of its own, so the application's label
                // resource is kept.
                if (info.labelRes != 0) {
                    labelRes = info.labelRes;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // 0 means there is no label resource, so it is mapped to -1. getStationName treats every
        // id of 0 or less the same way.
        return labelRes != 0 ? labelRes : -1;
    }

    public static String getStationName(Context context, int stationId) {
        if (stationId > 0) {
            return context.getString(stationId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
