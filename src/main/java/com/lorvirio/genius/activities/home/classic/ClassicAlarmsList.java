/*
 * Shows the classic alarms from GlobalData in a RecyclerView, or an empty-state layout when there
 * are none. It also offers a button for creating an alarm and loads a banner ad when the
 * preferences allow it. The latest fragment and its list views are kept in static fields, so the
 * adapter can call invalidate after a delete without holding a reference to the fragment.
 * invalidate depends on onCreateView having run, because the adapter and the views it uses are
 * assigned there.
 */
package com.lorvirio.genius.activities.home.classic;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirio.genius.R;
import com.lorvirio.genius.activities.creation.CreateStandardAlarmActivity;
import com.lorvirio.genius.activities.home.OverlayWithHoleImageView;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ClassicAlarmsList extends Fragment {

    /**
     * Every construction overwrites this field, so it always refers to the most recently created
     * fragment.
     */
    private static ClassicAlarmsList instance;
    private static OverlayWithHoleImageView overlayWithHoleImageView;
    private static RecyclerView recyclerView;
    private static FrameLayout noAlarmsLayout;

    private FloatingActionButton createButton;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter mAdapter;
    /**
     * This stays null if onCreate ran without an activity, which is why every use checks it first.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    private AdView mAdView;

    public ClassicAlarmsList() {
        // Required public no-argument constructor
        instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (instance == null) {
            instance = this;
        }

        if (getActivity() != null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_classic_alarms_list, container, false);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView = view.findViewById(R.id.classic_alarm_recycler_view);
        createButton = view.findViewById(R.id.classic_alarm_create);
        noAlarmsLayout = view.findViewById(R.id.no_alarm);
        // The overlay is found in the hosting activity, not in this fragment's layout, and may be
        // absent; the click handler checks for null before hiding it.
        overlayWithHoleImageView = getActivity().findViewById(R.id.overlay_view);

        recyclerView.setLayoutManager(layoutManager);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Chooses between the list and the empty-state layout at view creation. invalidate swaps
        // them later.
        if (GlobalData.getClassicAlarms().size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noAlarmsLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noAlarmsLayout.setVisibility(View.GONE);
        }

        // specify an adapter
        mAdapter = new ClassicAlarmRecyclerViewAdapter(getContext(), GlobalData.getClassicAlarms());
        recyclerView.setAdapter(mAdapter);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayWithHoleImageView != null) {
                    overlayWithHoleImageView.setVisibility(View.GONE);
                }

                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("start_create_standard_alarm", GlobalData.getBundle());
                }

                // No alarmId extra is passed here, unlike the adapter's edit path, so the creation
                // activity is opened for a new alarm.
                startActivity(new Intent(ClassicAlarmsList.this.getContext(), CreateStandardAlarmActivity.class));
            }
        });

        // The ad view is found and loaded only when shouldShowAds is true; otherwise no ad request
        // is made.
        if (SharedPreferencesDao.shouldShowAds(getContext())) {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent("show_ad_classic_alarms_list", GlobalData.getBundle());
            }

            mAdView = view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        return view;
    }

    /**
     * Returns null until a fragment has been constructed.
     */
    public static ClassicAlarmsList getInstance() {
        return instance;
    }

    /**
     * Does nothing without an instance. With no items left it switches to the empty layout.
     * Otherwise the rows are refreshed and the list shown in place of the empty layout.
     */
    public static void invalidate() {
        // mAdapter, recyclerView and noAlarmsLayout are assigned in onCreateView, so invalidate
        // expects that method to have run on the current instance.
        if (instance != null) {
            instance.mAdapter.notifyDataSetChanged();
        }

        if (instance != null) {
            // The count comes from the shared list that the adapter reads, so an empty list gives
            // 0 and selects the empty layout.
            if (instance.mAdapter.getItemCount() > 0) {
                instance.mAdapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                noAlarmsLayout.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                noAlarmsLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
