// Part of the working replacement for the Places SDK: one entry of the place list that ships in
// stubs/resources/places.json (read with Gson).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class PlaceRecord {

    private static final String RESOURCE = "/places.json";

    private static final Set<Place.Type> REGION_TYPES = EnumSet.of(
            Place.Type.COUNTRY, Place.Type.POSTAL_CODE,
            Place.Type.ADMINISTRATIVE_AREA_LEVEL_1, Place.Type.ADMINISTRATIVE_AREA_LEVEL_2,
            Place.Type.ADMINISTRATIVE_AREA_LEVEL_3, Place.Type.ADMINISTRATIVE_AREA_LEVEL_4,
            Place.Type.ADMINISTRATIVE_AREA_LEVEL_5);

    String id;
    String name;
    String address;
    double lat;
    double lng;
    List<String> types;

    static List<PlaceRecord> loadAll() {
        InputStream in = PlaceRecord.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException(RESOURCE + " is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new ArrayList<>(Arrays.asList(new Gson().fromJson(reader, PlaceRecord[].class)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
    }

    LatLng latLng() {
        return new LatLng(lat, lng);
    }

    List<Place.Type> placeTypes() {
        List<Place.Type> result = new ArrayList<>();
        if (types != null) {
            for (String type : types) {
                result.add(Place.Type.valueOf(type));
            }
        }
        return result;
    }

    boolean isRegion() {
        for (Place.Type type : placeTypes()) {
            if (REGION_TYPES.contains(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a word of the name or the address starts with the query, ignoring case.
     */
    boolean matches(String query) {
        return hasWordStartingWith(name, query) || hasWordStartingWith(address, query);
    }

    private static boolean hasWordStartingWith(String text, String query) {
        if (text == null) {
            return false;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        int at = lowerText.indexOf(lowerQuery);
        while (at >= 0) {
            if (at == 0 || !Character.isLetterOrDigit(lowerText.charAt(at - 1))) {
                return true;
            }
            at = lowerText.indexOf(lowerQuery, at + 1);
        }
        return false;
    }

    /**
     * The place with only the asked-for fields set; the others are null.
     */
    Place toPlace(List<Place.Field> fields) {
        return new Place(
                fields.contains(Place.Field.ID) ? id : null,
                fields.contains(Place.Field.NAME) ? name : null,
                fields.contains(Place.Field.ADDRESS) ? address : null,
                fields.contains(Place.Field.LAT_LNG) ? latLng() : null);
    }

    /**
     * The name is the primary text; the full text is the address, led by the name unless the
     * address already holds it.
     */
    AutocompletePrediction toPrediction() {
        String fullText = address.contains(name) ? address : name + ", " + address;
        return new AutocompletePrediction(id, name, fullText, placeTypes());
    }
}
