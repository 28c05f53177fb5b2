/*
 * Keeps one instance per process that listens on the default EventBus and forwards the library's
 * events, each wrapped in a HeadlessEvent, to the app's headless task. The task is loaded by
 * reflection and registered on the same bus the first time an event is fired. sync reads every
 * stored location, posts them together as one JSON array to the configured url, and reports the
 * server's answer as an http event. It deletes the sent rows only after a 2xx status. The instance
 * hears bus events only after getInstance has run, because the constructor does the registration.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.event.HttpEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

/**
 * The library's entry point: syncs the stored locations to the configured url, and hands its
 * events to the app's headless task, which it registers on EventBus the first time.
 */
public class BackgroundGeolocation {

    /**
     * These names travel in a HeadlessEvent so the headless task can pick the matching getter;
     * this class itself fires only location and http.
     */
    public static final String EVENT_LOCATION = "location";
    public static final String EVENT_TERMINATE = "terminate";
    public static final String EVENT_SECURITY_EXCEPTION = "securityexception";
    public static final String EVENT_PLAY_SERVICES_CONNECT_ERROR = "playservicesconnecterror";
    public static final String EVENT_BOOT = "boot";
    public static final String EVENT_MOTIONCHANGE = "motionchange";
    public static final String EVENT_HTTP = "http";
    public static final String EVENT_PROVIDERCHANGE = "providerchange";
    public static final String EVENT_ACTIVITYCHANGE = "activitychange";
    public static final String EVENT_HEARTBEAT = "heartbeat";
    public static final String EVENT_ENABLEDCHANGE = "enabledchange";
    public static final String EVENT_CONNECTIVITYCHANGE = "connectivitychange";
    public static final String EVENT_POWERSAVECHANGE = "powersavechange";

    // The app's headless task, which the Cordova plugin ships.
    private static final String HEADLESS_TASK_CLASS = "com.dorbefen.cordova.bggeo.BackgroundGeolocationHeadlessTask";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static BackgroundGeolocation instance;
    /**
     * Static, so one headless task serves every caller; it stays null while loading fails, so each
     * later fire tries again.
     */
    private static Object headlessTask;

    private final Context context;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Keeps the application context rather than the caller's, since the instance lives as long as
     * the process.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    public static SQLiteLocationDAO getLocationDAO(Context context) {
        return SQLiteLocationDAO.getInstance(context);
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        // This registration is what lets onLocation receive locations posted anywhere on the
        // default bus.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onLocation(TSLocation location) {
        fireHeadlessEvent(EVENT_LOCATION, location);
    }

    public void fireHeadlessEvent(String name, Object event) {
        // Locks on the class because headlessTask is static; this stops two threads from creating
        // and registering two tasks.
        synchronized (BackgroundGeolocation.class) {
            if (headlessTask == null) {
                try {
                    headlessTask = Class.forName(HEADLESS_TASK_CLASS).newInstance();
                } catch (ReflectiveOperationException e) {
                    TSLog.logger.warn(TSLog.warn("No headless task: " + e));
                    // With no task the event is dropped, not queued.
                    return;
                }
                EventBus.getDefault().register(headlessTask);
            }
        }
        // Posted outside the lock, so a slow subscriber does not hold up other callers.
        EventBus.getDefault().post(new HeadlessEvent(context, name, event));
    }

    /**
     * Posts the stored locations as a JSON array and deletes them once the server answers 2xx.
     */
    public void sync(final TSSyncCallback callback) {
        final SQLiteLocationDAO dao = getLocationDAO(context);
        // Rows come back in id order, so the array keeps the order in which they were stored.
        final List<LocationModel> records = dao.all();
        // With nothing stored, success is reported at once with the empty list and no request is
        // made.
        if (records.isEmpty()) {
            callback.onSuccess(records);
            return;
        }
        JSONArray body = new JSONArray();
        for (LocationModel record : records) {
            body.put(record.json);
        }
        Request request = new Request.Builder()
                .url(TSConfig.getInstance(context).getUrl())
                .post(RequestBody.create(JSON, body.toString()))
                .build();

        // The list sent is captured here, so only those ids are deleted later; a location stored
        // while the request is in flight stays for the next sync.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Status 0 marks that no answer came; the records stay stored and go out again on
                // the next sync.
                fireHeadlessEvent(EVENT_HTTP, new HttpEvent(0, e.getMessage()));
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                HttpEvent event = new HttpEvent(response.code(), response.body().string());
                fireHeadlessEvent(EVENT_HTTP, event);
                // For example, 201 deletes the sent rows, while 500 keeps them and reports "HTTP
                // 500".
                if (event.isSuccess()) {
                    dao.destroyAll(records);
                    callback.onSuccess(records);
                } else {
                    callback.onFailure("HTTP " + response.code());
                }
            }
        });
    }
}
