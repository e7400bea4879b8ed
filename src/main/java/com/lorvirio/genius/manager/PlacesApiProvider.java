/*
 * Lazily creates one Places client. The first call initializes the Places SDK with API_KEY and the
 * given context, and later calls return the same client.
 */
package com.lorvirio.genius.manager;

import android.content.Context;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;

public class PlacesApiProvider {

    private static final String API_KEY = "YOUR_PLACES_API_KEY";

    private static PlacesClient instance;


    public static PlacesClient getPlacesClient(Context context){
        if(instance==null){
            Places.initialize(context, API_KEY);
            instance = Places.createClient(context);
        }
        return instance;
    }
}
