/*
 * Entry activity that sorts out start-up and then hands over to the home page. onCreate runs once
 * per instance. With the close extra set it only finishes. Otherwise it starts the periodic
 * scheduler, counts the app open and passes the intent on for voice alarm creation. onResume runs
 * on every return and re-initializes messaging, global data, device info and ringtone loading. The
 * first time it either opens the home page, when location is granted, or asks for location
 * permission, whose result handler opens the home page. isHomePageLaunched is the state those two
 * paths share.
 */
package com.lorvirio.genius;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvirio.genius.activities.home.HomePageTabView;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AssistantAlarmManager;
import com.lorvirio.genius.manager.AsyncRingtonesLoader;
import com.lorvirio.genius.manager.DeviceManager;
import com.lorvirio.genius.manager.FcmManager;
import com.lorvirio.genius.manager.PeriodicAlarmSchedulerInitializer;
import com.lorvirio.genius.manager.PlacesApiProvider;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class MainActivity extends AppCompatActivity {

    public static final String CLOSE_ACTIVITY_EXTRA = "com.lorvirio.genius.close_activity";
    private static final int REQUEST_LOCATION_PERMISSION_CODE = 200;
    private static final String TAG = "MainActivity";
    /**
     * The fields asked for in each current-place lookup; only these are filled on the Place stored
     * in GlobalData.
     */
    private static List<Place.Field> CURRENT_PLACE_FIELDS = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);
    FirebaseAnalytics mFirebaseAnalytics;

    private String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    /**
     * Set once this activity has opened the home page, so a later return to it, such as after the
     * permission dialog, neither opens the home page again nor asks for location again.
     */
    private boolean isHomePageLaunched;

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A caller can start this activity with the close extra just to finish it. None of the
        // initialization in the else branch runs then.
        if (getIntent().getBooleanExtra(CLOSE_ACTIVITY_EXTRA, false)) {
            finish();
        } else {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            PeriodicAlarmSchedulerInitializer.initialize();
            // This counts activity creations, not resumes, so returning from the permission dialog
            // does not add to the count.
            incrementAndLogAppOpened();
            AssistantAlarmManager.createVoiceAlarm(this, getIntent());
        }

        // This sits outside the if/else, so ads initialize even on the close path.
        MobileAds.initialize(this, ADMOB_APP_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to this activity, so everything below repeats each time,
        // except opening the home page or asking for location once it has opened.
        // getIntent() still returns the starting intent unless setIntent is called.
        setContentView(R.layout.activity_main);

        FcmManager.initialize(this);

        GlobalData.initialize(this);

        DeviceManager.initialize(this);

        // A failure thrown here is logged and reported, and start-up continues without stopping
        // the home page launch below.
        try {
            new AsyncRingtonesLoader().execute(this);
        } catch (Exception e) {
            Log.e(TAG, "Exception in loading ringtones");
            mFirebaseAnalytics.logEvent("exception_in_loading_ringtones", GlobalData.getBundle());
        }

        if (isHomePageLaunched) {
            return;
        }
        // Both fine and coarse location must be granted. If only coarse is held, the request path
        // runs again.
        if (isLocationPermissionGranted()) {
            Log.d(TAG, "Location permission is granted, checking for location now");
            // The place lookup is asynchronous, so the home page opens at once and GlobalData may
            // get its place later.
            findCurrentPlace(this);
            launchHomePage();
        } else {
            Log.d(TAG, "Location permission is not granted, will request for location now");
            requestLocationPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // An empty grantResults, as when the dialog is dismissed, counts as rejected. Only the
        // first entry, fine location, is checked.
        if (requestCode == REQUEST_LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    mFirebaseAnalytics.logEvent("location_permission_granted", GlobalData.getBundle());
                } catch (Exception e) {
                    Log.i(TAG, "Failed to log firebase event for location permission granted");
                }
                findCurrentPlace(this);
            } else {
                try {
                    mFirebaseAnalytics.logEvent("location_permission_rejected", GlobalData.getBundle());
                } catch (Exception e) {
                    Log.i(TAG, "Failed to log firebase event for location permission rejected");
                }
            }
        }
        // This runs whatever the request code or result, so the home page opens even after a
        // denial. It also sets isHomePageLaunched, so a later onResume does not ask again.
        launchHomePage();
    }

    private void incrementAndLogAppOpened() {
        // The stored count is incremented before the analytics try, so a failed log does not undo
        // the increment.
        int count = SharedPreferencesDao.incrementAppOpenedCount(this);
        if (mFirebaseAnalytics != null) {
            try {
                Bundle data = GlobalData.getBundle();
                data.putInt("app_open_count", count);
                mFirebaseAnalytics.logEvent("AppOpened", data);
            } catch (Exception e) {
                Log.i(TAG, "Failed to log firebase event for app open");
            }
        }
    }

    private void launchHomePage() {

        // Classic creation is chosen when the caller set the classic extra or when the intent
        // carries the system ACTION_SET_ALARM action. For example, a "set an alarm" request from
        // another app opens the home page in classic mode.
        boolean isClassicAlarmCreation =
                getIntent().getBooleanExtra(HomePageTabView.CLASSIC_ALARM_EXTRA, false)
                        || (getIntent() != null
                        && getIntent().getAction() != null
                        && AlarmClock.ACTION_SET_ALARM.equals(getIntent().getAction()));
        Intent intent = new Intent(this, HomePageTabView.class);
        // CLEAR_TOP reuses a home page already in the task and finishes the activities above it,
        // instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(HomePageTabView.CLASSIC_ALARM_EXTRA, isClassicAlarmCreation);
        startActivity(intent);
        isHomePageLaunched = true;
    }

    private boolean isLocationPermissionGranted() {
        if (ContextCompat.checkSelfPermission(this,
                ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void requestLocationPermission() {
        Log.d(TAG, "Requesting location permission");
        // Both permissions are requested together under code 200. The answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION_PERMISSION_CODE);
    }

    /**
     * Static, so it holds no reference to the activity beyond the context it is passed. Without
     * fine location it returns quietly and leaves GlobalData's place unchanged.
     */
    private static void findCurrentPlace(Context context) {

        // Use fields to define the data types to return.
        // Use the builder to create a FindCurrentPlaceRequest.

        if (ContextCompat.checkSelfPermission(context,
                ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }

        PlacesClient placesClient = PlacesApiProvider.getPlacesClient(context);
        FindCurrentPlaceRequest currentPlaceRequest =
                FindCurrentPlaceRequest.builder(CURRENT_PLACE_FIELDS).build();

        Task<FindCurrentPlaceResponse> currentPlaceTask =
                placesClient.findCurrentPlace(currentPlaceRequest);

        // Only success is handled. A failed lookup leaves the stored place as it was.
        currentPlaceTask.addOnSuccessListener(new OnSuccessListener<FindCurrentPlaceResponse>() {

            @Override
            public void onSuccess(FindCurrentPlaceResponse response) {

                // An empty result keeps any earlier place. Otherwise the first likelihood entry's
                // place is stored.
                if (response.getPlaceLikelihoods().isEmpty()) {
                    return;
                }

                GlobalData.setPlace(response.getPlaceLikelihoods().get(0).getPlace());
            }
        });
    }

}
