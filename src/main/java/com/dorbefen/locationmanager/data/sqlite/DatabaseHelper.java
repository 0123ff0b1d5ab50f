/*
 * Opens and creates the library's SQLite file with three tables: locations with increasing ids,
 * geofences keyed by identifier, and timestamped log rows. Only one helper exists per application
 * context. Creating it also opens the writable database and hands it to TSLog, so log rows can be
 * written once any DAO or store has been obtained.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * The library's database: locations, geofences and log rows. One instance per app.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_LOCATIONS = "locations";
    public static final String TABLE_GEOFENCES = "geofences";
    public static final String TABLE_LOG = "log";

    private static final String NAME = "locationmanager.db";
    private static final int VERSION = 1;

    private static DatabaseHelper instance;

    private final Context context;

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new application context builds a new helper; getWritableDatabase opens the file here
        // and runs onCreate the first time it is used.
        if (instance == null || instance.context != app) {
            instance = new DatabaseHelper(app);
            TSLog.setDatabase(instance.getWritableDatabase());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids never decrease, which is why ordering by id gives the oldest rows
        // first in LocationStore.all and SQLQuery.
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, json TEXT)");
        // identifier is the primary key, which lets GeofenceDAO.store replace a geofence with the
        // same identifier instead of adding a second row.
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL,"
                + " radius REAL, notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER,"
                + " loiteringDelay INTEGER, extras TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
