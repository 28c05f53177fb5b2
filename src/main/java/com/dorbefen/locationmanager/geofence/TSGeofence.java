package com.dorbefen.locationmanager.geofence;

/**
 * A monitored geofence: a circle of radius metres around its centre.
 */
public class TSGeofence {

    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;

    public TSGeofence(String identifier, double latitude, double longitude, float radius) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
