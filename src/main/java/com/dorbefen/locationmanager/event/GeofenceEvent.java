/*
 * Bundles a Play Services geofencing event with the matching stored geofence and the location that
 * triggered it; getTransition reads the transition type from the Play Services event on each call.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

/**
 * A transition of a monitored geofence, with the location that triggered it.
 */
public class GeofenceEvent {

    private final GeofencingEvent geofencingEvent;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent geofencingEvent, TSGeofence geofence, TSLocation location) {
        this.geofencingEvent = geofencingEvent;
        this.geofence = geofence;
        this.location = location;
    }

    public int getTransition() {
        // Returns the Play Services transition constant, such as enter or exit.
        return geofencingEvent.getGeofenceTransition();
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }
}
