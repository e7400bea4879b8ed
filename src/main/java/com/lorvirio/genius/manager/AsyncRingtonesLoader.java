/*
 * Loads local ringtones off the main thread. execute must be given a Context as its first
 * argument; otherwise the task logs an error and does nothing.
 */
package com.lorvirio.genius.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class AsyncRingtonesLoader extends AsyncTask<Object, Void, Void> {

    private static final String TAG = "AsyncRingtonesLoader";

    @Override
    protected Void doInBackground(Object... objects) {

        if(objects.length<1){
            Log.e(TAG, "No param passed");
            return null;
        }
        if(!(objects[0] instanceof Context)){
            Log.e(TAG, "Param not instance of context");
            return null;
        }
        Context context = (Context) objects[0];


        RingtoneService.loadLocalRingtones(context);

        return null;
    }
}
