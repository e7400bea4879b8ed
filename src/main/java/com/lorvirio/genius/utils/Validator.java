package com.lorvirio.genius.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class Validator {

    /**
     * A deep link needs a scheme and a host, e.g. "https://maps.example/dir" or
     * "app://deeplink/googlemapsnavigation". Null, empty and unparseable strings are invalid.
     */
    public static boolean isValidDeeplinkUrl(String deeplink) {
        if (deeplink == null || deeplink.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(deeplink);
            return uri.getScheme() != null && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
