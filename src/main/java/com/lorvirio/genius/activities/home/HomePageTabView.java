/*
 * Home screen with a tabbed pager of alarm lists and a side drawer menu. Touching the screen or
 * resuming the screen stops any notification ringtone that is playing. Launch extras can select
 * the second tab or show a one-time message about the first smart alarm. A rate prompt appears on
 * launch counts that are multiples of seven until the app is marked as rated. Drawer items open
 * alarm creation, sharing, an email chooser, or the store listing, and each of them except share
 * logs an analytics event when clicked.
 */
package com.lorvirio.genius.activities.home;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.lorvirio.genius.MainActivity;
import com.lorvirio.genius.R;
import com.lorvirio.genius.activities.creation.CreateSmartAlarmActivity;
import com.lorvirio.genius.activities.creation.CreateStandardAlarmActivity;
import com.lorvirio.genius.dao.SharedPreferencesDao;
import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.RingtoneService;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

public class HomePageTabView extends AppCompatActivity {
    /**
     * Boolean intent extra; when true, onCreate opens the second tab.
     */
    public static final String CLASSIC_ALARM_EXTRA = "CLASSIC_ALARM_TAB_SELECTED";
    /**
     * Boolean intent extra; when true, and the tab extra is absent, onCreate shows the smart alarm
     * message.
     */
    public static final String SHOW_SMART_ALARM_DIALOG = "SHOW_SMART_ALARM_DIALOG";
    private static final String TAG = "HomePageTabView";
    private FirebaseAnalytics mFirebaseAnalytics;
    private ImageButton menuButton;
    private DrawerLayout drawerLayout;
    private RelativeLayout createSmartAlarmButton;
    private RelativeLayout createClassicAlarmButton;
    private RelativeLayout shareButton;
    private RelativeLayout contactUsButton;
    private RelativeLayout rateButton;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        try {
            RingtoneService.stopNotificationRingtone();
        } catch (Exception e) {
            Log.e(TAG, "Unable to stop ringtone. " + e.getMessage());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            RingtoneService.stopNotificationRingtone();
        } catch (Exception e) {
            Log.e(TAG, "Unable to stop ringtone. " + e.getMessage());
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page_tab_view);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        createSmartAlarmButton = findViewById(R.id.create_smart_alarm);
        createClassicAlarmButton = findViewById(R.id.create_classic_alarm);
        menuButton = findViewById(R.id.menu_button);
        shareButton = findViewById(R.id.share_list_item);
        contactUsButton = findViewById(R.id.contact_us_list_item);
        rateButton = findViewById(R.id.rate_list_item);
        ViewPager viewPager = findViewById(R.id.view_pager);
        // The adapter supplies the tab pages, and setupWithViewPager creates one tab per page and
        // keeps tab and page selection in step.
        PagerAdapterFragment pagerAdapter = new PagerAdapterFragment(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        boolean showDialog = getIntent().getBooleanExtra(SHOW_SMART_ALARM_DIALOG, false);
        // The tab extra is checked first, so when both extras are true the second tab is selected
        // and the smart alarm message is not shown.
        if (getIntent().getBooleanExtra(CLASSIC_ALARM_EXTRA, false)) {
            tabLayout.getTabAt(1).select();
        } else if (showDialog) {
            showSmartAlarmsDialog();
        }

        int appOpenCount = SharedPreferencesDao.getTotalAppOpenedCount(this);
        Log.d(TAG, "AppOpenedCount: " + appOpenCount);
        // The prompt appears on counts 7, 14, 21 and so on. A count of 0 is excluded because 0 % 7
        // is also 0, and the prompt stops once the app is marked as rated.
        if (appOpenCount != 0 && appOpenCount % 7 == 0 && !SharedPreferencesDao.isAppRated(this)) {
            // not rated yet, prompt them every 7 launches
            showRateUsDialog();
        }
        setListeners();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity before MainActivity is started below.
        super.onBackPressed();
        // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and finishes
        // everything above it.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Sets the close extra to true for MainActivity to read when it is brought to the front.
        intent.putExtra(MainActivity.CLOSE_ACTIVITY_EXTRA, true);
        startActivity(intent);
    }

    public void showSmartAlarmsDialog() {
        AlertDialog.Builder builder;
        // The dialog cannot be dismissed by tapping outside it, and its single button only closes
        // it.
        builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage("Congratulations! You have created your first smart alarm. You can click on the map view to start" +
                " navigation. If the traffic conditions change, we will silently update your alarm time!")
                .setCancelable(false)
                .setPositiveButton("That's awesome!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showRateUsDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setMessage("We hope you are enjoying using Alarm Genius, would you mind taking a moment to rate it?" +
                "\nThanks for your support!")
                .setCancelable(false)
                .setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The app is marked as rated before the store opens, so the prompt will
                        // not return even if the user leaves the store without rating.
                        SharedPreferencesDao.markAppRated(getApplicationContext());
                        startRateIntent();
                    }
                })
                .setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                    // Declining only closes the dialog, so the prompt returns at the next multiple
                    // of seven.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each setter returns early with a log entry when its view is missing from the layout, so one
     * missing item does not stop the others from being wired.
     */
    private void setListeners() {
        setOnCreateSmartAlarmListener();
        setOnCreateClassicAlarmListener();
        setMenuClickListener();
        setOnShareListener();
        setContactUsListener();
        setRateListener();
    }

    private void setMenuClickListener() {
        if (menuButton == null) {
            Log.e(TAG, "No menu button");
            return;
        }

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button toggles the drawer from the start edge, and an event is logged
                // only when the drawer opens.
                if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.openDrawer(Gravity.START);
                    if (mFirebaseAnalytics != null) {
                        mFirebaseAnalytics.logEvent("menu_opened", GlobalData.getBundle());
                    }
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });
    }

    private void setOnCreateSmartAlarmListener() {
        if (createSmartAlarmButton == null) {
            Log.e(TAG, "No create smart alarm button!");
            return;
        }

        createSmartAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent("create_smart_alarm_menu_clicked", GlobalData.getBundle());
                }
                Intent intent = new Intent(getApplicationContext(), CreateSmartAlarmActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setOnCreateClassicAlarmListener() {
        if (createClassicAlarmButton == null) {
            Log.e(TAG, "No create classic alarm button!");
            return;
        }

        createClassicAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent("create_classic_menu_clicked", GlobalData.getBundle());
                }
                Intent intent = new Intent(getApplicationContext(), CreateStandardAlarmActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setOnShareListener() {
        if (shareButton == null) {
            Log.e(TAG, "No share button!");
            return;
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShareIntent();
            }
        });
    }

    private void startShareIntent() {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("share_menu_clicked", GlobalData.getBundle());
        }
        // A plain-text send intent; the system lets the user choose which app shares the link.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out this cool alarm app: https://play.google.com/store/apps/details?id=com.lorvirio.genius");
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    private void setContactUsListener() {
        if (contactUsButton == null) {
            Log.e(TAG, "No contact us button!");
            return;
        }

        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent("contact_us_menu_clicked", GlobalData.getBundle());
                }
                // A mailto intent with a preset address and subject is wrapped in a chooser, so
                // the user picks the mail app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "contact@mailbox.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Alarm genius feedback");
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
    }

    private void setRateListener() {
        if (rateButton == null) {
            Log.e(TAG, "No rate button");
            return;
        }

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRateIntent();
            }
        });
    }

    private void startRateIntent() {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("rate_us_menu_clicked", GlobalData.getBundle());
        }
        // The market scheme targets an installed store app directly.
        Uri uri = Uri.parse("market://details?id=com.lorvirio.genius");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store as a separate document task that is kept out of history, so
        // returning from it comes back here.
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.lorvirio.genius")));
        }
    }
}
