package com.lorvirio.genius.models;

import android.net.Uri;

/**
 * A ringtone as the pickers show it: its title and the uri it plays from.
 */
public class RingtoneModel {

    private String name;
    private Uri uri;

    public RingtoneModel() {
    }

    public RingtoneModel(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
