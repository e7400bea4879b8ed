package com.lorvirio.genius.services;

import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

/**
 * A started, unbound service. The start intent must carry a "ringtone-uri" extra holding a URI
 * string.
 */
public class RingtonePlayingService extends Service {

    /**
     * Holds the ringtone from the most recent start, and onDestroy stops only this one.
     */
    private Ringtone ringtone;

    //Beginning of onStartCommand method
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Fetch ringtone's URI from intent
        String ringtoneUri = intent.getExtras().getString("ringtone-uri");

        //Parse ringtone's URI as a URI object
        Uri ringtoneUriObj = Uri.parse(ringtoneUri);

        //Stop the ringtone of an earlier start, which onDestroy could no longer reach
        if (ringtone != null) {
            ringtone.stop();
        }

        //Set ringtone variable to specific ringtone file represented by the URI
        ringtone = RingtoneManager.getRingtone(this, ringtoneUriObj);

        //Play ringtone
        ringtone.play();

        /*
        Tell the system not to recreate the service after onStartCommand() unless
        there's a pending intent
        */
        return START_NOT_STICKY;

    }
    //End of onStartCommand method

    //Beginning of onDestroy method
    @Override
    public void onDestroy() {

        //Stop ringtone from playing once this Service is destroyed
        ringtone.stop();

    }
    //End of onDestroy method

    //Beginning of onBind method
    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported, and returning null rejects bind requests.
        return null;


    }
    // End of onBind method

}
