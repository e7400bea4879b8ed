package com.lorvirio.genius.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place of a smart alarm. Stored as JSON by Gson and sent to the backend, so it holds plain
 * fields only.
 */
public class Location {

    private String placeId;
    private String locationName;
    private double latitude;
    private double longitude;

    public Location(String placeId, String locationName, double latitude, double longitude) {
        this.placeId = placeId;
        this.locationName = locationName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Location(String placeId, String locationName, LatLng latLng) {
        this(placeId, locationName, latLng.latitude, latLng.longitude);
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getLocationName() {
        return locationName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
