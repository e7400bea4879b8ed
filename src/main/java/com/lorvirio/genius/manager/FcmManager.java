/*
 * Copies the messaging token saved by SmarmFirebaseMessagingService into GlobalData.
 */
package com.lorvirio.genius.manager;

import android.content.Context;

import com.lorvirio.genius.data.GlobalData;

public class FcmManager {

    public static void initialize(Context context){
        // Save to global
        GlobalData.setFcmToken(SmarmFirebaseMessagingService.getSavedToken(context));
    }

}
