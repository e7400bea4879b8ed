/*
 * Fragment that lists smart alarms from GlobalData, with an empty-state layout, a create button,
 * an optional first-use spotlight and an optional banner ad. Its views, adapter and latest
 * instance are kept in static fields so that other code, including the adapter's delete callback,
 * can call invalidate() or reach the host activity without holding a reference. invalidate() posts
 * to the UI thread and either notifies the adapter or switches to the empty-state layout. It does
 * nothing until onCreateView has assigned mAdapter.
 */
package com.lorvirio.genius.activities.home.smart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirio.genius.R;
import com.lorvirio.genius.activities.creation.CreateSmartAlarmActivity;
import com.lorvirio.genius.activities.home.OverlayWithHoleImageView;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A fragment representing a list of Items.
 */
public class SmartAlarmsList extends Fragment {

    private static final String TAG = "SmartAlarmsList";
    /**
     * These static view fields belong to the most recently created view; each onCreateView call
     * overwrites them.
     */
    private static RecyclerView recyclerView;
    private static RecyclerView.Adapter mAdapter;
    private static RecyclerView.LayoutManager layoutManager;
    private static OverlayWithHoleImageView overlayWithHoleImageView;
    private static FloatingActionButton createButton;
    private static FirebaseAnalytics firebaseAnalytics;
    private static TextView noAlarmsText;
    private static ImageView noAlarmsImage;
    private static FrameLayout noAlarmsLayout;
    /**
     * Assigned in the constructor, so the most recently constructed fragment is the one that
     * getInstance() returns.
     */
    private static SmartAlarmsList instance;
    private CardView educationCard;

    private AdView mAdView;

    public SmartAlarmsList() {
        instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (instance == null) {
            instance = this;
        }
        // Analytics is only set up when the fragment is attached; otherwise it stays null and the
        // create-button and ad logging skip it.
        if (getActivity() != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
        }
    }

    /**
     * Hides the spotlight overlay and the education card and shows the empty-state image and text
     * again, undoing what the spotlight changed in onCreateView.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (overlayWithHoleImageView != null) {
            overlayWithHoleImageView.setVisibility(View.GONE);
        }
        if (noAlarmsImage != null) {
            noAlarmsImage.setVisibility(View.VISIBLE);
        }
        if (noAlarmsText != null) {
            noAlarmsText.setVisibility(View.VISIBLE);
        }
        if (educationCard != null) {
            educationCard.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_smart_alarms_list, container, false);

        createButton = view.findViewById(R.id.smart_alarm_create);
        noAlarmsLayout = view.findViewById(R.id.no_alarm);

        // The overlay and the education card are looked up in the host activity's layout, not this
        // fragment's view, so getActivity() must be non-null here.
        overlayWithHoleImageView = getActivity().findViewById(R.id.overlay_view);
        noAlarmsImage = view.findViewById(R.id.no_alarms_image);
        noAlarmsText = view.findViewById(R.id.no_alarms_text);
        educationCard = getActivity().findViewById(R.id.education_card);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getContext());

        recyclerView = view.findViewById(R.id.smart_alarm_recycler_view);

        // The initial choice between the list and the empty state follows the same size rule that
        // invalidate() applies later.
        if (GlobalData.getSmartAlarms().size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noAlarmsLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noAlarmsLayout.setVisibility(View.GONE);
        }

        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter content changes do not change the RecyclerView's own
        // size.
        recyclerView.setHasFixedSize(true);


        // The adapter receives the same list object as GlobalData, so invalidate() only needs to
        // notify it.
        mAdapter = new SmartAlarmRecyclerViewAdapter(getContext(), GlobalData.getSmartAlarms());
        recyclerView.setAdapter(mAdapter);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("start_create_smart_alarm", GlobalData.getBundle());
                }

                startActivity(new Intent(getContext(), CreateSmartAlarmActivity.class));
            }
        });

        // When the spotlight is due, the overlay fades in from alpha 0 to 1 over 1500 ms, moving
        // down by its current height, with a hole around the create button. The education card
        // then replaces the empty-state image and text. All of this is skipped if the activity has
        // no overlay view.
        if (SharedPreferencesDao.shouldShowSpotlightOnCreate(getContext())) {

            if (overlayWithHoleImageView != null) {
                overlayWithHoleImageView.setVisibility(View.VISIBLE);
                overlayWithHoleImageView.setAlpha(0);
                overlayWithHoleImageView.animate().setDuration(1500)
                        .translationY(overlayWithHoleImageView.getHeight())
                        .alpha(1).setListener(null);
                overlayWithHoleImageView.setHole(createButton, "", 0);

                educationCard.setVisibility(View.VISIBLE);
                noAlarmsImage.setVisibility(View.GONE);
                noAlarmsText.setVisibility(View.GONE);
            }
        }

        // When ads are enabled, an analytics event is logged and a default AdRequest is loaded
        // into the banner.
        if (SharedPreferencesDao.shouldShowAds(getContext())) {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("show_ad_smart_alarms_list", GlobalData.getBundle());
            }
            mAdView = view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        return view;
    }

    public static SmartAlarmsList getInstance() {
        return instance;
    }

    /**
     * Returns silently when there is no instance, no attached activity or no adapter. An exception
     * while posting is only logged.
     */
    public static void invalidate() {
        if (instance == null || instance.getActivity() == null || mAdapter == null) {
            return;
        }
        try {
            getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The instance is checked again because the Runnable runs later on the UI
                    // thread.
                    if (instance != null) {
                        // An empty list swaps the recycler for the empty-state layout instead of
                        // notifying the adapter, and a list with items swaps them back.
                        if (mAdapter.getItemCount() > 0) {
                            mAdapter.notifyDataSetChanged();
                            recyclerView.setVisibility(View.VISIBLE);
                            noAlarmsLayout.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            noAlarmsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Unable to invalidate smart alarms list view. ");
        }
    }

}
