/*
 * Helps the creation screens with ringtones: a null or empty ringtone list is taken as the sign
 * that storage permission is missing, and the read permission is then requested under code 300.
 */
package com.lorvirio.genius.activities.creation;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import com.lorvirio.genius.models.RingtoneModel;

import java.util.List;

public class CreationUtils {

    private static final int REQUEST_READ_PERMISSION_CODE = 300;

    /**
     * No ringtone could be read, which is what a missing storage permission looks like.
     */
    public static boolean isPermissionNeededToReadRingtones(List<RingtoneModel> ringtones) {
        return ringtones == null || ringtones.isEmpty();
    }

    public static void requestReadPermission(Activity activity) {
        // The activity's onRequestPermissionsResult receives 300 as its request code.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_READ_PERMISSION_CODE);
    }
}
