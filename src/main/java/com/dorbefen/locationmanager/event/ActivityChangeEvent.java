/*
 * Wraps a Play Services activity transition and can render it as JSON for the headless task.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.ActivityTransitionEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's detected activity changed, as Play Services reported the transition.
 */
public class ActivityChangeEvent {

    private final ActivityTransitionEvent detectedActivity;

    public ActivityChangeEvent(ActivityTransitionEvent detectedActivity) {
        this.detectedActivity = detectedActivity;
    }

    public ActivityTransitionEvent getDetectedActivity() {
        return detectedActivity;
    }

    public JSONObject toJson() throws JSONException {
        // Both values are the integer constants Play Services uses for activity type and
        // transition type, not names.
        return new JSONObject()
                .put("activity", detectedActivity.getActivityType())
                .put("transition", detectedActivity.getTransitionType());
    }
}
