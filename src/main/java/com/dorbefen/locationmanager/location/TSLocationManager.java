package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import java.util.List;

/**
 * The library's view of the device's location providers.
 */
public class TSLocationManager {

    private static TSLocationManager instance;

    private final LocationManager locationManager;

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // The first enabled provider, or null when location is off.
    public String getCurrentLocationProvider() {
        List<String> providers = locationManager.getProviders(true);
        return providers.isEmpty() ? null : providers.get(0);
    }
}
