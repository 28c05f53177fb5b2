/*
 * Holds the fields of one location fix through plain getters and setters, and toJSONObject turns
 * them into a JSON object. DeviationDetectionService fills one Event for each fix. The
 * route-deviation tests read keys such as deviated, deviceUUID and userId back from the posted
 * JSON arrays.
 */
package com.selnetro.routedeviation.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix as sent to the server. The id is the stored row's, set only when the event is
 * read back from the failed-event table.
 */
public class Event {

    /**
     * Not written by toJSONObject, so a row id never reaches the JSON. It stays 0 on events the
     * service builds from a fix.
     */
    private int id;
    private boolean deviated;
    private double lat;
    private double lng;
    /**
     * Kept as text: the service stores the fix's Location.getTime() value, in epoch milliseconds,
     * as a decimal string.
     */
    private String timestamp;
    private String locationUUID;
    private String deviceUUID;
    private int userId;

    /**
     * Each key repeats its field's name. With org.json, put throws JSONException for a NaN or
     * infinite lat or lng, and a null string value leaves its key out.
     */
    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject()
                .put("deviated", deviated)
                .put("lat", lat)
                .put("lng", lng)
                .put("timestamp", timestamp)
                .put("locationUUID", locationUUID)
                .put("deviceUUID", deviceUUID)
                .put("userId", userId);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getDeviated() {
        return deviated;
    }

    public void setDeviated(boolean deviated) {
        this.deviated = deviated;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLocationUUID() {
        return locationUUID;
    }

    public void setLocationUUID(String locationUUID) {
        this.locationUUID = locationUUID;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
