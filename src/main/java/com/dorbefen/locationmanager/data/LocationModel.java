package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A stored location: its row id and the JSON it was stored as.
 */
public class LocationModel {

    public final int id;
    public final JSONObject json;

    public LocationModel(int id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
