/*
 * Opens the home tab view from any activity, carrying the classic-alarm and smart-alarm-dialog
 * flags as extras. CLEAR_TOP brings back an existing home instance and finishes the screens above
 * it. The two-argument form passes false for the dialog.
 */
package com.lorvirio.genius.activities.common;

import android.app.Activity;
import android.content.Intent;

import com.lorvirio.genius.activities.home.HomePageTabView;

public class ActivityUtils {

    public static void navigateToHome(Activity activity,
                                      boolean classicAlarmIntentExtra,
                                      boolean showSmartAlarmDialog) {
        // The intent is built on the application context, so only the activity passed in is used
        // to start it.
        Intent intent =
                new Intent(activity.getApplicationContext(), HomePageTabView.class);
        intent.putExtra(HomePageTabView.CLASSIC_ALARM_EXTRA, classicAlarmIntentExtra);
        intent.putExtra(HomePageTabView.SHOW_SMART_ALARM_DIALOG, showSmartAlarmDialog);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void navigateToHome(Activity activity, boolean classicAlarmIntentExtra) {
        navigateToHome(activity, classicAlarmIntentExtra, false);
    }
}
