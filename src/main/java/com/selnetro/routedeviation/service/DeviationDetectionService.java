/*
 * Runs as a foreground service fed by GPS fixes. onStartCommand builds a State from the intent or
 * restores the stored one, creates the EventSendController from it and registers for location
 * updates. Each onLocationChanged then turns a fix into an Event, which isDeviated marks before it
 * goes to sendData. These methods share the state and controllers, so onStartCommand must run
 * before any fix arrives. LocalBinder hands this instance to a bound client, which can call
 * removeAllStates, and onDestroy drops the location registration.
 */
package com.selnetro.routedeviation.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selnetro.routedeviation.controller.EventSendController;
import com.selnetro.routedeviation.controller.StateController;
import com.selnetro.routedeviation.model.Event;
import com.selnetro.routedeviation.model.State;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Foreground service that watches the device's location and sends an event for each fix, marked
 * deviated when the fix is farther than the tolerance from every route point.
 */
public class DeviationDetectionService extends Service implements LocationListener {

    private static final String CHANNEL_ID = "route_deviation";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The same binder is returned for every bind, and its getService gives the caller this very
     * instance to call directly.
     */
    private final IBinder binder = new LocalBinder();
    private StateController stateController;
    private EventSendController eventSendController;
    private State state;

    public class LocalBinder extends Binder {
        public DeviationDetectionService getService() {
            return DeviationDetectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Without an intent the system restarted the service, which then resumes from the stored state.
     */
    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes first, so the service is in the foreground before anything else in this call can
        // fail.
        startForeground(NOTIFICATION_ID, buildNotification());

        // Both branches go through this controller: one stores the intent's state, the other reads
        // the last stored one.
        stateController = new StateController(this);
        if (intent != null) {
            state = new State();
            // The extra is cast unchecked to a list of [lat, lng] pairs, which the annotation
            // above silences.
            state.setLatLngList((ArrayList<Double[]>) intent.getSerializableExtra("locations"));
            state.setUrl(intent.getStringExtra("url"));
            state.setTryDelay(intent.getIntExtra("tryDelay", 60000));
            state.setDeviationTolerance(intent.getDoubleExtra("deviationTolerance", 100.0));
            state.setDeviceUUID(intent.getStringExtra("deviceUUID"));
            state.setUserId(intent.getIntExtra("userId", -1));
            state.setProgressiveSendDelay(intent.getIntExtra("progressiveSendDelay", 20000));
            state.setMaxBatchSize(intent.getIntExtra("maxBatchSize", 10));
            // Stored at once, so a later restart with a null intent resumes with these same
            // values.
            stateController.store(state);
        } else {
            state = stateController.get();
        }
        // Rebuilt on each start with the current state, replacing the field's earlier controller.
        eventSendController = new EventSendController(this, state);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Clearing any earlier registration first means a repeated start leaves one request. A
        // minimum time and distance of 0 deliver every GPS fix.
        locationManager.removeUpdates(this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // method with a null intent, which the else branch handles.
        return START_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // Channels exist from API 26 on, and there a notification must name one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Route deviation", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Route deviation")
                .setContentText("Watching the route")
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        Event event = new Event();
        event.setDeviated(isDeviated(location));
        event.setLat(location.getLatitude());
        event.setLng(location.getLongitude());
        event.setTimestamp(String.valueOf(location.getTime()));
        // Each fix gets its own random id.
        event.setLocationUUID(UUID.randomUUID().toString());
        event.setDeviceUUID(state.getDeviceUUID());
        event.setUserId(state.getUserId());

        Log.i("[@@@]", "Location " + event.getLat() + ", " + event.getLng() + " deviated: " + event.getDeviated());
        eventSendController.sendData(event);
    }

    /**
     * Returns false at the first route point within the tolerance and returns true only after
     * checking every point. With tolerance 50, a fix 0.0001° of latitude (about 11 m) away is on
     * the route and one 0.01° (about 1.1 km) away is deviated. distanceBetween writes into element
     * 0, so one array serves all points.
     */
    private boolean isDeviated(Location location) {
        float[] distance = new float[1];
        for (Double[] point : state.getLatLngList()) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), point[0], point[1], distance);
            if (distance[0] <= state.getDeviationTolerance()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Forgets the stored state and the pending retries, before the service is stopped.
     */
    public void removeAllStates() {
        // The stored state is deleted before the scheduled retries are cancelled, so a later
        // restart without an intent finds nothing to resume.
        stateController.delete();
        eventSendController.abortSchedule();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
