/*
 * Hands out increasing task ids, each tied to a partial wake lock held in a map until
 * stopBackgroundTask releases it or its timeout runs out.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Keeps the device awake while a piece of background work runs: each task holds a wake lock
 * until it is stopped.
 */
public class BackgroundTaskManager {

    private static final long MAX_TASK_TIME = 60000L;

    private static BackgroundTaskManager instance;

    private final SparseArray<PowerManager.WakeLock> tasks = new SparseArray<>();
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task");
        // Because the lock has a timeout, the system releases it after 60 s even if the task is
        // never stopped.
        wakeLock.acquire(MAX_TASK_TIME);
        // Ids start at 1 and grow by one per task.
        tasks.put(++lastTaskId, wakeLock);
        return lastTaskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.get(taskId);
        if (wakeLock == null) {
            // An unknown id, or one already stopped, does nothing.
            return;
        }
        tasks.remove(taskId);
        // The timeout may already have released the lock, and releasing a lock no longer held
        // throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
