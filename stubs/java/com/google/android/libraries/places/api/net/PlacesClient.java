// Working replacement for the Places SDK's client and its server: answers from the place list in
// stubs/resources/places.json and the device's last known location.
package com.google.android.libraries.places.api.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A concrete class that reads the bundled list, whereas the SDK's PlacesClient is an interface
 * whose answers come from Google's servers.
 */
public class PlacesClient {

    private static final String[] LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            "fused", LocationManager.PASSIVE_PROVIDER};

    private static final double EARTH_RADIUS_KM = 6371.0;

    private final Context context;
    private final List<PlaceRecord> places;

    public PlacesClient(Context context) {
        this.context = context;
        this.places = PlaceRecord.loadAll();
    }

    /**
     * Places with a word of the name or address starting with the query, those inside the bias
     * first, each group in list order. A blank query gives none.
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim();
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        if (!query.isEmpty()) {
            LocationBias bias = request.getLocationBias();
            for (PlaceRecord place : places) {
                if (!place.matches(query)) {
                    continue;
                }
                if (bias == null || bias.contains(place.latLng())) {
                    inside.add(place.toPrediction());
                } else {
                    outside.add(place.toPrediction());
                }
            }
        }
        inside.addAll(outside);
        // The task is already complete when returned, while the SDK's task completes only after a
        // network round trip.
        return Tasks.forResult(new FindAutocompletePredictionsResponse(inside));
    }

    /**
     * The place with the request's id, or a failed task when there is none.
     */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (PlaceRecord place : places) {
            if (place.id.equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(place.toPlace(request.getPlaceFields())));
            }
        }
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.ERROR, "No place with id " + request.getPlaceId())));
    }

    /**
     * Places other than countries, postal codes and administrative areas, ranked by distance from
     * the last known location; the likelihoods, 1 / (1 + km) normalised, add up to 1. Without the
     * fine-location permission the task fails; with no known location the list is empty.
     */
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        // Only fine location is checked, though the SDK's findCurrentPlace also requires
        // ACCESS_WIFI_STATE.
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(
                    new SecurityException("ACCESS_FINE_LOCATION permission is required"));
        }
        List<PlaceLikelihood> likelihoods = new ArrayList<>();
        // A stored last-known fix stands in for the fresh location and Wi-Fi scan the SDK uses.
        Location location = lastKnownLocation();
        if (location != null) {
            LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
            List<PlaceRecord> candidates = new ArrayList<>();
            List<Double> weights = new ArrayList<>();
            double total = 0;
            for (PlaceRecord place : places) {
                if (place.isRegion()) {
                    continue;
                }
                double weight = 1.0 / (1.0 + distanceKm(here, place.latLng()));
                candidates.add(place);
                weights.add(weight);
                total += weight;
            }
            for (int i = 0; i < candidates.size(); i++) {
                likelihoods.add(new PlaceLikelihood(
                        candidates.get(i).toPlace(request.getPlaceFields()), weights.get(i) / total));
            }
            Collections.sort(likelihoods, new Comparator<PlaceLikelihood>() {
                @Override
                public int compare(PlaceLikelihood a, PlaceLikelihood b) {
                    return Double.compare(b.getLikelihood(), a.getLikelihood());
                }
            });
        }
        return Tasks.forResult(new FindCurrentPlaceResponse(likelihoods));
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        for (String provider : LOCATION_PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (IllegalArgumentException | SecurityException e) {
                // A provider this device lacks or may not read is skipped.
            }
        }
        return null;
    }

    private static double distanceKm(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
