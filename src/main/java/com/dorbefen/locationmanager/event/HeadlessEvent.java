/*
 * Carries a library event, its name and a context to the headless task over EventBus; each typed
 * getter only casts the stored object.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * An event of the library handed to the app's headless task: its name (one of
 * BackgroundGeolocation's EVENT_ names) and the event object, read through the getter of its kind.
 */
public class HeadlessEvent {

    /**
     * For events fired by BackgroundGeolocation, this is the application context.
     */
    private final Context context;
    private final String name;
    private final Object event;

    public HeadlessEvent(Context context, String name, Object event) {
        this.context = context;
        this.name = name;
        this.event = event;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public Object getEvent() {
        return event;
    }

    /**
     * Each getter is a plain cast. Calling one that does not match the event's kind throws
     * ClassCastException, and a null event returns null from any of them. For example, a location
     * event answers getLocationEvent, while getHttpEvent on it throws.
     */
    public TSLocation getLocationEvent() {
        return (TSLocation) event;
    }

    public JSONObject getTerminateEvent() {
        return (JSONObject) event;
    }

    public JSONObject getBootEvent() {
        return (JSONObject) event;
    }

    public MotionChangeEvent getMotionChangeEvent() {
        return (MotionChangeEvent) event;
    }

    public HttpEvent getHttpEvent() {
        return (HttpEvent) event;
    }

    public ProviderChangeEvent getProviderChangeEvent() {
        return (ProviderChangeEvent) event;
    }

    public ActivityChangeEvent getActivityChangeEvent() {
        return (ActivityChangeEvent) event;
    }

    public Boolean getEnabledChangeEvent() {
        return (Boolean) event;
    }

    public ConnectivityChangeEvent getConnectivityChangeEvent() {
        return (ConnectivityChangeEvent) event;
    }

    public PowerSaveChangeEvent getPowerSaveChangeEvent() {
        return (PowerSaveChangeEvent) event;
    }
}
