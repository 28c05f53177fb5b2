/*
 * Runs each delivered intent on the IntentService worker thread, takes the activity transitions
 * out of it, and keeps the newest in a static field that getLastActivity returns.
 */
package com.dorbefen.locationmanager.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import java.util.List;

/**
 * Receives Play Services' activity transitions and keeps the last one.
 */
public class ActivityRecognitionService extends IntentService {

    private static ActivityTransitionEvent lastActivity;

    public ActivityRecognitionService() {
        super("ActivityRecognitionService");
    }

    // The last activity transition, or null before the first.
    public static ActivityTransitionEvent getLastActivity() {
        return lastActivity;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // null when the intent carries no transition result, which leaves the last activity as it
        // was.
        ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
        if (result != null) {
            List<ActivityTransitionEvent> events = result.getTransitionEvents();
            // Only the last event of the batch is kept.
            lastActivity = events.get(events.size() - 1);
        }
    }
}
