package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/**
 * Receives Play Services' geofence transitions and hands each to a GeofenceTransitionHandler,
 * within a background task that the handler stops.
 */
public class GeofencingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The library's events, such as the posted location, reach the headless task through it.
        BackgroundGeolocation.getInstance(context);
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceTransitionHandler(context, GeofencingEvent.fromIntent(intent), taskId);
    }
}
