/*
 * Looks up a monitored geofence by identifier in the shared library database and builds a
 * TSGeofence from its row; this DAO and the database helper are both process-wide singletons.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * Reads the monitored geofences by identifier.
 */
public class GeofenceDAO {

    private static GeofenceDAO instance;

    private final TSDatabaseHelper dbHelper;

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context);
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        dbHelper = TSDatabaseHelper.getInstance(context);
    }

    // null when no geofence has the identifier.
    public TSGeofence find(String identifier) {
        // The identifier is bound as a parameter, and the column is UNIQUE, so at most one row
        // matches; the column order fixes the indexes read below.
        Cursor c = dbHelper.getReadableDatabase().query(TSDatabaseHelper.GEOFENCES,
                new String[]{"identifier", "latitude", "longitude", "radius"},
                "identifier = ?", new String[]{identifier}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new TSGeofence(c.getString(0), c.getDouble(1), c.getDouble(2), c.getFloat(3));
        } finally {
            c.close();
        }
    }
}
