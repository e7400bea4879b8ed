/*
 * Runs the number-copying puzzle: the package-level ViewHolder shows five random numbers and
 * finishes this activity once all five are typed into the matching boxes. onCreate reads whether
 * the puzzle may be cancelled and then either loads a banner ad or logs that the puzzle is
 * ringing.
 */
package com.lorvirio.genius.activities.puzzles;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lorvirio.genius.Constants;
import com.lorvirio.genius.R;
import com.lorvirio.genius.data.GlobalData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class StringMatchActivity extends Activity
{
    private static final String TAG = "StringMatchActivity";
    private ViewHolder viewHolder;
    private boolean cancellable = false;
    private FirebaseAnalytics firebaseAnalytics;
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_string_match);
        Log.d(TAG, "Starting string match activity");

        cancellable = getIntent().getBooleanExtra(Constants.PUZZLE_CANCELLABLE_INTENT_EXTRA, false);
        // Resolves to the package-level ViewHolder with five labels and edit boxes, not the tile
        // holder nested inside SortNumbersActivity.
        viewHolder = new ViewHolder(this, getApplicationContext(), findViewById(R.id.string_match_view));
        viewHolder.randomize();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Find and fill google ads
        if (cancellable) {
            firebaseAnalytics.logEvent("show_ad_string_match", GlobalData.getBundle());

            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("puzzle_string_match_ringing", GlobalData.getBundle());
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back works only for a cancellable puzzle; otherwise a solved puzzle is the only path by
        // which the activity finishes itself.
        if (cancellable) {
            super.onBackPressed();
        }
    }

}
