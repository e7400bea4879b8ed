// Working replacement for the Places SDK's current-place response: nearby places, likeliest first.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.Collections;
import java.util.List;

public class FindCurrentPlaceResponse {

    private final List<PlaceLikelihood> placeLikelihoods;

    FindCurrentPlaceResponse(List<PlaceLikelihood> placeLikelihoods) {
        this.placeLikelihoods = Collections.unmodifiableList(placeLikelihoods);
    }

    public List<PlaceLikelihood> getPlaceLikelihoods() {
        return placeLikelihoods;
    }
}
