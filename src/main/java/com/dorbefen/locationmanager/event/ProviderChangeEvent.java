/*
 * Carries whether location is enabled and which of the GPS and network providers are on, and
 * renders the three flags as JSON.
 */
package com.dorbefen.locationmanager.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's location providers were switched on or off.
 */
public class ProviderChangeEvent {

    private final boolean enabled;
    private final boolean gps;
    private final boolean network;

    public ProviderChangeEvent(boolean enabled, boolean gps, boolean network) {
        this.enabled = enabled;
        this.gps = gps;
        this.network = network;
    }

    public JSONObject toJson() throws JSONException {
        // Keys enabled, gps and network, all booleans.
        return new JSONObject().put("enabled", enabled).put("gps", gps).put("network", network);
    }
}
