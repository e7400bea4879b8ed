// Working replacement for the Places SDK's autocomplete prediction: a matching entry of the place
// list, its name as primary text and its address as full text.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutocompletePrediction {

    private final String placeId;
    private final String primaryText;
    private final String fullText;
    private final List<Place.Type> placeTypes;

    public AutocompletePrediction(String placeId, String primaryText, String fullText,
                                  List<Place.Type> placeTypes) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.fullText = fullText;
        this.placeTypes = Collections.unmodifiableList(new ArrayList<>(placeTypes));
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<Place.Type> getPlaceTypes() {
        return placeTypes;
    }

    /**
     * The app asks for plain text (a null style), which is all this gives.
     */
    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(fullText);
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return new SpannableString(primaryText);
    }
}
