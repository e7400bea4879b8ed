// Working replacement for the Places SDK's session token: a random id that groups requests.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public class AutocompleteSessionToken {

    private final String id;

    private AutocompleteSessionToken(String id) {
        this.id = id;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }
}
