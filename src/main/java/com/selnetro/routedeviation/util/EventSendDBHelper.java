package com.selnetro.routedeviation.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of events that failed to send. The database and its one table share the
 * name given, with the columns EventSendController reads.
 */
public class EventSendDBHelper extends SQLiteOpenHelper {

    private final String tableName;

    public EventSendDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.tableName = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + " (id INTEGER PRIMARY KEY AUTOINCREMENT, deviated INTEGER, "
                + "lat REAL, lng REAL, timestamp TEXT, locationUUID TEXT, deviceUUID TEXT, userId INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }
}
