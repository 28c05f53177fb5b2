/*
 * Reads the library's settings from one private preferences file, and each getter falls back to a
 * fixed default when its key is absent. It also records which event each plugin was registered
 * for, under a key made from a prefix and the plugin name.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location library's configuration, kept in SharedPreferences under the names its getters
 * read, each with its plain default.
 */
public class TSConfig {

    public static final String PREFS_NAME = "TSConfig";
    private static final String PLUGIN_PREFIX = "plugin:";

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Each instance reads the preferences as they are now.
    public static TSConfig getInstance(Context context) {
        return new TSConfig(context);
    }

    public JSONObject toJson() {
        // Copies every stored key, plugin registrations included, as a snapshot.
        return new JSONObject(prefs.getAll());
    }

    public String getUrl() {
        return prefs.getString("url", "");
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", 0);
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    // -1 keeps any number of records, 0 none.
    public int getMaxRecordsToPersist() {
        return prefs.getInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        return prefs.getInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", true);
    }

    public JSONObject getParams() {
        try {
            // An absent value parses as the empty object, and a stored string that is not valid
            // JSON also yields an empty object.
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setPluginForEvent(int event, String plugin) {
        // The plugin name is the key and the event is its value, so registering the same plugin
        // again replaces its earlier event; apply writes to disk later, but getPluginForEvent sees
        // the new value at once.
        prefs.edit().putInt(PLUGIN_PREFIX + plugin, event).apply();
    }

    // 0 when the plugin was never registered.
    public int getPluginForEvent(String plugin) {
        return prefs.getInt(PLUGIN_PREFIX + plugin, 0);
    }
}
