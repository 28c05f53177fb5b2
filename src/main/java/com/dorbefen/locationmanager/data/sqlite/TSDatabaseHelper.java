/*
 * Opens the library's SQLite file through one process-wide helper built on the application
 * context, and creates both tables when the file is first made.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The location library's database: the monitored geofences and the locations awaiting sync.
 */
class TSDatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "tslocationmanager.db";
    static final String GEOFENCES = "geofences";
    static final String LOCATIONS = "locations";

    private static TSDatabaseHelper instance;

    static synchronized TSDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TSDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private TSDatabaseHelper(Context context) {
        // Schema version 1; onCreate runs only when the file does not exist yet.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // identifier is UNIQUE, so SQLite rejects a second geofence with the same identifier.
        db.execSQL("CREATE TABLE " + GEOFENCES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT UNIQUE, "
                + "latitude REAL, longitude REAL, radius REAL)");
        // AUTOINCREMENT ids are never reused, so the ids of deleted locations cannot come back,
        // and ordering by id follows insertion.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, "
                + "timestamp INTEGER, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
