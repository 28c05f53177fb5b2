/*
 * Carries whether the device is connected and renders it as a JSON object with one boolean key.
 */
package com.dorbefen.locationmanager.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's network connection came or went.
 */
public class ConnectivityChangeEvent {

    private final boolean connected;

    public ConnectivityChangeEvent(boolean connected) {
        this.connected = connected;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("connected", connected);
    }
}
