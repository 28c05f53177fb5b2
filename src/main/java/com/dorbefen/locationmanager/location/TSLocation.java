/*
 * Wraps an Android Location with the activity transition and provider it was taken under, a fresh
 * UUID, and the odometer read from TSConfig at construction. It turns these into the JSON that
 * SQLiteLocationDAO stores and sync sends.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix with the activity and provider it was taken under, as the library records it.
 */
public class TSLocation {

    /**
     * Each instance gets a new random id, so two TSLocation built from the same Location get
     * different ids.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final ActivityTransitionEvent activity;
    private final String provider;
    private final float odometer;

    public TSLocation(Context context, Location location, ActivityTransitionEvent activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        // A snapshot of the saved odometer; later changes to the setting do not show in this
        // location.
        this.odometer = TSConfig.getInstance(context).getOdometer();
    }

    public TSLocation(Context context, Location location, ActivityTransitionEvent activity) {
        this(context, location, activity, location.getProvider());
    }

    public String getUUID() {
        return uuid;
    }

    public Location getLocation() {
        return location;
    }

    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            // Location.getTime is in milliseconds since the epoch.
            json.put("timestamp", location.getTime());
            json.put("odometer", odometer);
            json.put("provider", provider);
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()));
            if (activity != null) {
                json.put("activity", new JSONObject().put("type", activity.getActivityType()));
            }
        } catch (JSONException e) {
            // JSONObject.put rejects NaN or infinite numbers, and the keys put before the failure
            // are kept; a NaN latitude, for example, leaves uuid, timestamp, odometer and provider
            // but no coords or activity.
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }

    @Override
    public String toString() {
        return getJson().toString();
    }
}
