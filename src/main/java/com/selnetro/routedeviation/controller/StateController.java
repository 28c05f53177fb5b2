/*
 * Saves and restores a State in the private SharedPreferences file route_deviation_conf,
 * flattening the point list into indexed lat and lng keys plus a size key. get rebuilds a State
 * with defaults for missing keys, and delete clears the file.
 */
package com.selnetro.routedeviation.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnetro.routedeviation.model.State;

import java.util.ArrayList;

public class StateController {

    public static final String PREFS_NAME = "route_deviation_conf";
    Context context;

    public StateController(Context _context) {

        this.context = _context;
    }

    public void store(State state) {

        SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("url", state.getUrl());

        editor.putInt("tryDelay", state.getTryDelay());

        editor.putString("deviceUUID", state.getDeviceUUID());

        // Doubles are saved as floats, so the tolerance and coordinates come back with float
        // precision only.
        editor.putFloat("deviationTolerance", state.getDeviationTolerance().floatValue());

        editor.putInt("userId", state.getUserId());

        editor.putInt("progressiveSendDelay", state.getProgressiveSendDelay());

        editor.putInt("maxBatchSize", state.getMaxBatchSize());

        // For example two points write latLngList_lat0, latLngList_lng0, latLngList_lat1 and
        // latLngList_lng1; keys from an earlier, longer list stay but are never read because get
        // stops at latLngList_size.
        for (int i = 0; i < state.getLatLngList().size(); i++) {
            editor.putFloat("latLngList_lat" + i, state.getLatLngList().get(i)[0].floatValue());
            editor.putFloat("latLngList_lng" + i, state.getLatLngList().get(i)[1].floatValue());
        }

        editor.putInt("latLngList_size", state.getLatLngList().size());

        // commit writes synchronously, so a following get sees the new values.
        editor.commit();
    }

    public State get() {

        State state = new State();

        SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, 0);

        state.setUrl(settings.getString("url", ""));

        // Default delays are milliseconds: 60000 is one minute between failed retries, and 20000
        // is 20 seconds between batches.
        state.setTryDelay(settings.getInt("tryDelay", 60000));

        // A missing deviceUUID keeps whatever a new State holds.
        state.setDeviceUUID(settings.getString("deviceUUID", state.getDeviceUUID()));

        state.setDeviationTolerance((double) settings.getFloat("deviationTolerance", 100.0f));

        state.setUserId(settings.getInt("userId", -1));

        state.setProgressiveSendDelay(settings.getInt("progressiveSendDelay", 20000));

        state.setMaxBatchSize(settings.getInt("maxBatchSize", 10));

        ArrayList<Double[]> locations = new ArrayList<Double[]>();
        for (int i = 0; i < settings.getInt("latLngList_size", 0); i++) {
            Double[] location;
            location = new Double[]{(double) settings.getFloat("latLngList_lat" + i, 0), (double) settings.getFloat("latLngList_lng" + i, 0)};
            locations.add(location);
        }

        state.setLatLngList(locations);

        return state;
    }

    public void delete() {
        SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, 0);
        settings.edit().clear().commit();

    }
}
