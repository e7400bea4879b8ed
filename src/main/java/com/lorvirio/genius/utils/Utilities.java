package com.lorvirio.genius.utils;

import android.app.Activity;

public class Utilities {

    /**
     * The status bar height in px from the system dimen, or 0 when that resource is not found.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
