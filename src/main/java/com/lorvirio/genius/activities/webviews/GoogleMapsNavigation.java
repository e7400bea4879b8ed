/*
 * Shows a web page passed in the launching intent inside a WebView, under a banner ad, and logs
 * analytics events about how the screen was reached. onCreate reads the "url" and "title" extras,
 * logs an event named after the title, inflates the layout, requests an ad, configures the WebView
 * and loads the URL only when it is http or https. Pressing back finishes this screen and brings
 * MainActivity to the front.
 */
package com.lorvirio.genius.activities.webviews;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvirio.genius.MainActivity;
import com.lorvirio.genius.R;
import com.lorvirio.genius.data.GlobalData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleMapsNavigation extends AppCompatActivity {

    private WebView webView;
    private AdView adView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        String notificationURL = getIntent().getStringExtra("url");
        String notificationTitle = getIntent().getStringExtra("title");


        if (notificationTitle != null) {
            // The event name is built from the title, so a title of "traffic" logs
            // "notification_source_traffic"; a missing title logs one fixed event instead.
            mFirebaseAnalytics.logEvent("notification_source_" + notificationTitle, GlobalData.getBundle());
        } else {
            mFirebaseAnalytics.logEvent("notification_title_null", GlobalData.getBundle());
        }

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_google_maps_navigation);

        mFirebaseAnalytics.logEvent("show_ad_maps_navigation", GlobalData.getBundle());

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        webView = findViewById(R.id.maps_navigation);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);

        // A null URL or one with another scheme is not loaded, leaving the WebView blank.
        if (isWebUrl(notificationURL)) {
            webView.loadUrl(notificationURL);
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // CLEAR_TOP closes any activities above an existing MainActivity in the task instead of
        // stacking a second copy.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
