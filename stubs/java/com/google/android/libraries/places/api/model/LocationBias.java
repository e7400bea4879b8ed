// Working replacement for the Places SDK's location bias: an area whose places come first.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public interface LocationBias {

    boolean contains(LatLng point);
}
