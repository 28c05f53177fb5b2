/*
 * Handles one geofencing event completely, as soon as the object is constructed. It plays a debug
 * tone and logs a box listing the triggering geofences. It then adds odometer, battery and motion
 * values to the triggering location's extras and posts that location on the default EventBus. For
 * each triggering geofence found in the geofence store, it builds a GeofenceEvent, persists its
 * location and posts the event. Each branch then schedules a stop of the background task whose id
 * was passed in, one second later or, after an auto-sync, from the sync callbacks.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginManager;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceTransitionHandler {
    public static String LOG_TAG = Application.wxhuHyGAjh("");

    /**
     * Used to reach the config, DAO and manager singletons, to read the battery broadcast and to
     * stop the background task.
     */
    private Context context;

    // Id of the background task to stop once handling is done.
    private int taskId;

    /**
     * All handling runs synchronously inside the constructor on the caller's thread, and the class
     * exposes no other public methods.
     */
    public GeofenceTransitionHandler(Context ctx, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        context = ctx;
        handleGeofenceEvent(geofencingEvent);
    }

    /**
     * Stops the background task after the given delay.
     */
    private void scheduleTaskStop(long delay) {
        // Posting through a main-looper Handler runs the stop on the main thread after the delay,
        // whatever thread calls this method, including sync callbacks.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(LOG_TAG  + Application.wxhuHyGAjh(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    private void enrichLocationExtras(Location location) {
        Bundle extras = location.getExtras();

        TSConfig tsconfig = TSConfig.getInstance(context);

        // A location without extras returns null here. A fresh Bundle is used instead and set back
        // on the location at the end, and the caller relies on that when it reads the extras
        // without a null check.
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString(Application.wxhuHyGAjh(""), Application.wxhuHyGAjh(""));
        extras.putFloat(Application.wxhuHyGAjh(""), tsconfig.getOdometer());

        // A null receiver only reads the current sticky broadcast.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.wxhuHyGAjh("")));
        if (batteryIntent != null) {
            // Both integers are cast to float before dividing, so the result keeps its fraction.
            // Integer division would give 0 for any value below the divisor.
            float level = (float) batteryIntent.getIntExtra(Application.wxhuHyGAjh(""), -1) / (float) batteryIntent.getIntExtra(Application.wxhuHyGAjh(""), -1);
            extras.putFloat(Application.wxhuHyGAjh(""), level);

            int status = batteryIntent.getIntExtra(Application.wxhuHyGAjh(""), -1);
            // A full battery is reported the same as a charging one.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.wxhuHyGAjh(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent geofencingEvent) {
        String action = Application.wxhuHyGAjh("");
        String toneName = "";

        // There is no default case, so any other transition code keeps the initial action string
        // and the empty tone name.
        switch(geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = Application.wxhuHyGAjh("");
                toneName = Application.wxhuHyGAjh("");
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = Application.wxhuHyGAjh("");
                toneName = Application.wxhuHyGAjh("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = Application.wxhuHyGAjh("");
                toneName = Application.wxhuHyGAjh("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, toneName);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.wxhuHyGAjh("") + action));
        List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();

        for (Geofence fence : geofences) {
            // Only request ids are logged here; each fence is looked up again by id when
            // persisting.
            sb.append(TSLog.boxRow(fence.getRequestId()));
        }

        sb.append(Application.wxhuHyGAjh(""));
        TSLog.logger.info(sb.toString());

        Location location = geofencingEvent.getTriggeringLocation();
        enrichLocationExtras(location);

        TSConfig tsconfig = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        Bundle extras = location.getExtras();
        // These values are read from the config at handling time and written on top of the
        // enriched extras.
        extras.putBoolean(Application.wxhuHyGAjh(""), tsconfig.getIsMoving());
        extras.putFloat(Application.wxhuHyGAjh(""), tsconfig.getOdometer());

        // This plain location post happens once per event, before and regardless of whether any
        // geofence is found or persisted.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        // Without a location to persist, nothing else stops the background task.
        boolean persisted = false;
        for (Geofence fence : geofencingEvent.getTriggeringGeofences()) {
            // With a limit of zero, no fence is processed, persisted stays false, and the stop
            // below is the only one scheduled.
            if (tsconfig.getMaxRecordsToPersist() != 0) {
                TSGeofence geofence = geofenceDAO.find(fence.getRequestId());
                // A request id unknown to the store is logged and skipped. If every id is unknown,
                // the stop below still runs.
                if (geofence == null) {
                    TSLog.logger.error(Application.wxhuHyGAjh("") + fence.getRequestId());
                    continue;
                }
                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
                GeofenceEvent event = new GeofenceEvent(geofencingEvent, geofence, tsLocation);
                // Persistence starts before subscribers receive the GeofenceEvent. Each processed
                // fence calls persistLocation, which schedules its own stop, so an event with two
                // found fences schedules two stops of the same task.
                persistLocation(event.getLocation());
                persisted = true;

                EventBus.getDefault().post(event);
            }
        }
        if (!persisted) {
            // The delay is in milliseconds, one second here as in every other stop.
            scheduleTaskStop(1000l);
        }
    }

    /**
     * Persists the location, or hands it to a PersistEvent subscriber.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // The config decides per location; a rejected one is not stored and only the stop is
        // scheduled.
        if (!config.shouldPersist(tsLocation)) {
            scheduleTaskStop(1000l);
            return;
        }

        // A PersistEvent subscriber replaces the built-in store. It is posted only when
        // checkPlugin passes; otherwise just a warning is logged. Both outcomes fall through to
        // the stop at the end.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PluginManager.getInstance().checkPlugin(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.wxhuHyGAjh("")));
            }
        } else {
            // Zero days or disabled persistence means nothing is stored.
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                scheduleTaskStop(1000l);
                return;
            }

            // On a successful store with auto-sync, the stop waits until sync reports success or
            // failure, so the task covers the upload. The return skips the final stop.
            if (BackgroundGeolocation.getLocationDAO(context).persist(tsLocation)) {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            scheduleTaskStop(1000l);
                        }
                        @Override
                        public void onFailure(String error) {
                            scheduleTaskStop(1000l);
                        }
                    });
                } else {
                    scheduleTaskStop(1000l);
                }
                return;
            }
            // A failed store is logged with the location and falls through to the final stop.
            TSLog.logger.error(TSLog.error(Application.wxhuHyGAjh("") + tsLocation));
        }

        scheduleTaskStop(1000l);
    }
}
