/*
 * Sends events to the configured URL as a JSON array over HTTP POST, and buffers any that fail in
 * a local SQLite table for later retries. sendData posts one event; on failure it stores the event
 * and schedules a retry after tryDelay. A retry reads the oldest stored rows, up to maxBatchSize,
 * and posts them as one batch. On success it deletes them and schedules another round after
 * progressiveSendDelay while rows remain; on failure it schedules one after tryDelay. Callbacks
 * run on OkHttp and Timer threads, so database access goes through synchronized methods, and at
 * most one retry is pending at a time.
 */
package com.selnetro.routedeviation.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selnetro.routedeviation.model.Event;
import com.selnetro.routedeviation.model.State;
import com.selnetro.routedeviation.util.EventSendDBHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSendController {

    private OkHttpClient client = new OkHttpClient();

    private static final String TABLE_NAME = "failed_event_post";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String[] columns = {"id", "deviated", "lat", "lng", "timestamp", "locationUUID", "deviceUUID", "userId"};
    /**
     * Static, so every controller instance schedules its retries on the same Timer thread.
     */
    private static Timer timer = new Timer();
    /**
     * True while a retry task is pending; scheduleTry checks it to keep a single task queued.
     */
    boolean isScheduled = false;
    State state;
    private static TimerTask timerTask;
    private EventSendDBHelper dbHelper;

    public EventSendController(Context context, State _state) {

        LOG.i("[@@@]", "EventSendController criado!");

        this.state = _state;

        dbHelper = new EventSendDBHelper(context, TABLE_NAME, null, 1);

        // Rows left from earlier runs are sent as soon as the controller is created, before any
        // new event arrives.
        ArrayList<Event> savedElements = getFirstStoredElements(_state.getMaxBatchSize());
        if (savedElements != null && savedElements.size() > 0) {
            retrySend(savedElements);
        }

    }

    public void sendData(final Event event) {

        ArrayList<Event> events = new ArrayList<Event>();
        events.add(event);

        post(events, new NetworkCallback() {

            @Override
            public void onSuccess(JSONObject result) {
                LOG.i("[@@@]", "Sucesso ao enviar!");
            }

            @Override
            public void onFailure(String message) {

                LOG.i("[@@@]", "Falha ao enviar!");

                // Only the failed event is stored; the retry then sends it together with any other
                // stored rows.
                addEvent(event);
                scheduleTry(state.getTryDelay());
            }

        });
    }

    private void post(ArrayList<Event> events, final NetworkCallback networkCallback) {

        // If building the JSON fails, the empty string stays and an empty body is posted.
        String jsonSend = "";

        try {
            jsonSend = toJSONArray(events).toString();
            System.out.println(jsonSend);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        Request request = new Request.Builder()
                .url(this.state.getUrl())
                .post(RequestBody.create(JSON, jsonSend))
                .build();

        // enqueue runs the call on an OkHttp worker thread, so both callbacks below, and whatever
        // they trigger, run off the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                networkCallback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    if (response.isSuccessful()) {

                        ResponseBody body = response.body();
                        // MediaType equality compares the full type string, so the response must
                        // declare the same type and charset as the request to count as JSON.
                        if (body.contentType().equals(JSON)) {

                            JSONObject jsonObject = new JSONObject(body.string());

                            // A missing success or message key throws JSONException, which the
                            // catch below turns into onFailure.
                            if (jsonObject.getBoolean("success")) {
                                networkCallback.onSuccess(jsonObject);
                            } else {
                                networkCallback.onFailure(jsonObject.getString("message"));
                            }
                        } else {
                            networkCallback.onFailure("Isn't a valid JSON");
                        }
                    } else {

                        networkCallback.onFailure("Response unsuccessful");
                    }

                } catch (Exception e) {

                    networkCallback.onFailure(e.getMessage());
                } finally {
                    // Closing in finally releases the connection whether the body was read or an
                    // exception was raised.
                    response.close();
                }

            }
        });
    }

    /**
     * Delay is in milliseconds. A call made while a task is pending is ignored, even with a
     * different delay, so the retry already scheduled wins.
     */
    public synchronized void scheduleTry(int delay) {

        // create new schedule if not exist another yet
        if (!isScheduled) {

            timerTask = new TimerTask() {
                @Override
                public void run() {

                    Log.i("[@@@]", "Agendamento disparado!");

                    timerTask.cancel();

                    // Cleared before retrySend so that its callbacks can schedule the next round.
                    isScheduled = false;

                    ArrayList<Event> events = getFirstStoredElements(state.getMaxBatchSize());

                    retrySend(events);
                }
            };

            timer.schedule(timerTask, delay);

            isScheduled = true;
        }
    }

    /**
     * Example with maxBatchSize 10 and 25 stored rows: the 10 lowest ids are posted and deleted,
     * and 15 remain, so a retry follows after progressiveSendDelay. Then 10 more go, then the last
     * 5, and with none left no retry is scheduled.
     */
    void retrySend(final ArrayList<Event> events) {

        post(events, new NetworkCallback() {

            @Override
            public void onSuccess(JSONObject result) {

                Log.i("[@@@]", "Post realizado com sucesso");

                // Removed events succefully saved
                for (int index = 0; index < events.size(); index++) {
                    removeItem(events.get(index).getId());
                }

                if (getStoredCount() > 0) {
                    scheduleTry(state.getProgressiveSendDelay());
                }

            }

            @Override
            public void onFailure(String message) {

                scheduleTry(state.getTryDelay());
            }

        });

    }

    public void abortSchedule() {

        if (isScheduled) {
            timerTask.cancel();
            // purge drops cancelled tasks from the Timer's queue.
            timer.purge();
            isScheduled = false;
        }
    }

    public synchronized void addEvent(Event event) {

        // Columns 1 to 7 are filled and the id column is left out of the insert; deviated is
        // stored as 1 or 0 and read back with != 0.
        ContentValues values = new ContentValues();

        values.put(columns[1], event.getDeviated() ? 1 : 0);
        values.put(columns[2], event.getLat());
        values.put(columns[3], event.getLng());
        values.put(columns[4], event.getTimestamp());
        values.put(columns[5], event.getLocationUUID());
        values.put(columns[6], event.getDeviceUUID());
        values.put(columns[7], event.getUserId());

        Log.i("[@@@]", "Event stored in DB, is deviated value: " + values.get("deviated"));

        dbHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        dbHelper.close();

        LOG.i("[@@@]", "Evento gravado!, " + "deviatied: " + event.getDeviated() + ", id: " + event.getId() + ", locationUUID: " + event.getLocationUUID());
    }

    private synchronized ArrayList<Event> getFirstStoredElements(int limit) {

        ArrayList<Event> events = new ArrayList<Event>();
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Rows are ordered by id ascending and at most limit are read, so the lowest ids are
            // sent first.
            Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, columns[0], String.valueOf(limit));

            // Cursor indexes match the order of the columns array, with 0 being id.
            if (c.moveToFirst()) {
                do {
                    Event event = new Event();

                    event.setId(c.getInt(0));
                    event.setDeviated(c.getInt(1) != 0);
                    event.setLat(c.getDouble(2));
                    event.setLng(c.getDouble(3));
                    event.setTimestamp(c.getString(4));
                    event.setLocationUUID(c.getString(5));
                    event.setDeviceUUID(c.getString(6));
                    event.setUserId(c.getInt(7));

                    Log.i("[@@@]", "Getting event list from DB: " + ", " + "deviatied: " + event.getDeviated() + ", id: " + event.getId() + ", locationUUID: " + event.getLocationUUID());

                    // Adiciona à lista
                    events.add(event);
                } while (c.moveToNext());
            }
            c.close();

        } catch (Exception e) {
            System.out.println("[@@@]" + e.getMessage());
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }

        Log.i("[@@@]", "Elementos obtidos em background");

        return events;
    }

    private synchronized void removeItem(int id) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int resultRemove = db.delete(TABLE_NAME, columns[0] + " = ?", new String[]{String.valueOf(id)});

        String infoItensRemoved = "Elemento removido!, " + "id: " + id + ", codigo banco: " + resultRemove + ", qtd de itens: " + getStoredCount();

        Log.i("[@@@]", infoItensRemoved);
    }

    /**
     * Counts all rows by loading every column; removeItem calls this while already holding the
     * same monitor, which Java's reentrant locks allow.
     */
    private synchronized int getStoredCount() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private JSONArray toJSONArray(ArrayList<Event> events) throws JSONException {

        JSONArray jsonArr = new JSONArray();

        for (int index = 0; index < events.size(); index++) {

            jsonArr.put(events.get(index).toJSONObject());
        }

        return jsonArr;
    }

}
