// Working replacement for the Places SDK's autocomplete prediction: a matching entry of the place
// list, its name as primary text and its address as full text.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AutocompletePrediction {

    private final String placeId;
    private final String primaryText;
    private final String fullText;
    private final List<Place.Type> placeTypes;
    private final String query;

    /**
     * The query is kept so that a style given to the text getters marks where it matched.
     */
    public AutocompletePrediction(String placeId, String primaryText, String fullText,
                                  List<Place.Type> placeTypes, String query) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.fullText = fullText;
        this.placeTypes = Collections.unmodifiableList(new ArrayList<>(placeTypes));
        this.query = query;
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<Place.Type> getPlaceTypes() {
        return placeTypes;
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(fullText, matchStyle);
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, matchStyle);
    }

    /**
     * Applies the style to each word start that matches the query, or returns the plain text.
     */
    private SpannableString styled(String text, CharacterStyle style) {
        SpannableString result = new SpannableString(text);
        if (style == null || query == null || query.isEmpty()) {
            return result;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        int at = lowerText.indexOf(lowerQuery);
        while (at >= 0) {
            if (at == 0 || !Character.isLetterOrDigit(lowerText.charAt(at - 1))) {
                result.setSpan(CharacterStyle.wrap(style), at, at + lowerQuery.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            at = lowerText.indexOf(lowerQuery, at + 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return "AutocompletePrediction{" + placeId + ", " + fullText + ", " + placeTypes + "}";
    }
}
