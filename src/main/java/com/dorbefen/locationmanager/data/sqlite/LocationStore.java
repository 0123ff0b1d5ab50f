/*
 * Holds locations waiting for sync as rows of an id, a uuid and the location's JSON text. Every
 * getInstance call makes a new store over the shared writable database. sync reads them with all
 * and, after a 2xx response, removes the same rows by id with delete.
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

/** The stored locations, waiting for sync. */
public class LocationStore {
    private final SQLiteDatabase db;

    public static LocationStore getInstance(Context context) {
        return new LocationStore(DatabaseHelper.getInstance(context).getWritableDatabase());
    }

    private LocationStore(SQLiteDatabase db) {
        this.db = db;
    }

    /** Stores the location; true when the row was written. */
    public boolean persist(TSLocation location) {
        ContentValues row = new ContentValues();
        row.put("uuid", location.getUUID());
        row.put("json", location.toJson().toString());
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, which is why the result
        // is compared with -1.
        return db.insert(DatabaseHelper.TABLE_LOCATIONS, null, row) != -1;
    }

    /** All stored locations, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        try (Cursor c = db.query(DatabaseHelper.TABLE_LOCATIONS, null, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                try {
                    // Rows whose JSON does not parse are logged and skipped, so they never reach
                    // sync and stay in the table.
                    result.add(new LocationModel(c.getLong(c.getColumnIndexOrThrow("id")),
                            new JSONObject(c.getString(c.getColumnIndexOrThrow("json")))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("stored location unreadable: " + e.getMessage()));
                }
            }
        }
        return result;
    }

    public void delete(List<LocationModel> locations) {
        for (LocationModel location : locations) {
            // One DELETE per id; an id whose row is already gone deletes nothing and raises no
            // error.
            db.delete(DatabaseHelper.TABLE_LOCATIONS, "id = ?", new String[]{String.valueOf(location.getId())});
        }
    }
}
