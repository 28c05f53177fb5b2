/*
 * Keeps locations in the locations table of the shared database until a sync removes them. persist
 * inserts one row per location, all reads every row back as a LocationModel in id order, and
 * destroyAll deletes by the ids those models carry. BackgroundGeolocation.sync calls all and then,
 * after a 2xx answer, passes the same list to destroyAll.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores locations until they are synced to the server.
 */
public class SQLiteLocationDAO {

    private static SQLiteLocationDAO instance;

    private final TSDatabaseHelper dbHelper;

    public static synchronized SQLiteLocationDAO getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteLocationDAO(context);
        }
        return instance;
    }

    private SQLiteLocationDAO(Context context) {
        dbHelper = TSDatabaseHelper.getInstance(context);
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("uuid", location.getUUID());
        values.put("timestamp", location.getLocation().getTime());
        values.put("json", location.getJson().toString());
        // SQLite's insert returns -1 on failure, which becomes false here.
        return dbHelper.getWritableDatabase().insert(TSDatabaseHelper.LOCATIONS, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> list = new ArrayList<>();
        Cursor c = dbHelper.getReadableDatabase().query(TSDatabaseHelper.LOCATIONS,
                new String[]{"id", "json"}, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                try {
                    // A row whose json text does not parse is logged and left out, so it stays in
                    // the table and is never sent or deleted through this list.
                    list.add(new LocationModel(c.getInt(0), new JSONObject(c.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Unreadable location " + c.getInt(0)));
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void destroyAll(List<LocationModel> list) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (LocationModel model : list) {
            // One delete per model id; an empty list deletes nothing.
            db.delete(TSDatabaseHelper.LOCATIONS, "id = ?", new String[]{String.valueOf(model.id)});
        }
    }
}
