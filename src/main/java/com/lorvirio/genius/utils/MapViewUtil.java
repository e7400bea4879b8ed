package com.lorvirio.genius.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorvirio.genius.activities.webviews.GoogleMapsNavigation;
import com.lorvirio.genius.models.Alarm;
import com.lorvirio.genius.models.Location;

/**
 * The route map of a smart alarm: its static image and the navigation a tap on it starts.
 */
public class MapViewUtil {

    private static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap";
    private static final String DIRECTIONS_URL = "https://www.google.com/maps/dir/?api=1";

    /**
     * A width x height image with a green marker at the source, a red one at the destination and
     * the line between them. "%7C" is the encoded "|" that separates a marker's parts.
     */
    public static String buildMapViewUrl(int width, int height, Alarm alarm) {
        String source = toCoordinates(alarm.getSource());
        String destination = toCoordinates(alarm.getDestination());
        return STATIC_MAP_URL + "?size=" + width + "x" + height
                + "&markers=color:green%7C" + source
                + "&markers=color:red%7C" + destination
                + "&path=" + source + "%7C" + destination;
    }

    /**
     * A tap on the view opens the directions from source to destination, in the alarm's travel
     * mode, in the app's maps web view. The context may be the application's, hence NEW_TASK.
     */
    public static void startNavigationOnClick(final Context context, View view, final Alarm alarm) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GoogleMapsNavigation.class);
                intent.putExtra("url", buildDirectionsUrl(alarm));
                intent.putExtra("title", "map_view");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Modes are stored as DRIVE, TRANSIT, BICYCLING or WALKING; the directions page calls driving
     * "driving" and the others by their own lower-case names.
     */
    static String buildDirectionsUrl(Alarm alarm) {
        String mode = alarm.getMode() == null || alarm.getMode().equalsIgnoreCase("drive")
                ? "driving" : alarm.getMode().toLowerCase();
        return DIRECTIONS_URL
                + "&origin=" + toCoordinates(alarm.getSource())
                + "&destination=" + toCoordinates(alarm.getDestination())
                + "&travelmode=" + mode;
    }

    private static String toCoordinates(Location location) {
        return location.getLatitude() + "," + location.getLongitude();
    }
}
