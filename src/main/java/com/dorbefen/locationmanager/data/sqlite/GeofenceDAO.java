/*
 * Maps TSGeofence objects to rows of the geofences table and back. Each getInstance call makes a
 * new DAO over the shared writable database, so DAOs hold no state of their own. Booleans are
 * stored as integers and extras as JSON text, and reading rebuilds each geofence through
 * TSGeofence.Builder, skipping and logging rows that fail to parse or build.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The stored geofences. */
public class GeofenceDAO {
    private final SQLiteDatabase db;

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context).getWritableDatabase());
    }

    private GeofenceDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /** Stores the geofence, replacing one with the same identifier. */
    public void store(TSGeofence geofence) {
        ContentValues row = new ContentValues();
        row.put("identifier", geofence.getIdentifier());
        row.put("latitude", geofence.getLatitude());
        row.put("longitude", geofence.getLongitude());
        row.put("radius", geofence.getRadius());
        // ContentValues stores a Boolean as 1 or 0; query turns it back into a boolean by testing
        // != 0.
        row.put("notifyOnEntry", geofence.getNotifyOnEntry());
        row.put("notifyOnExit", geofence.getNotifyOnExit());
        row.put("notifyOnDwell", geofence.getNotifyOnDwell());
        row.put("loiteringDelay", geofence.getLoiteringDelay());
        row.put("extras", geofence.getExtras().toString());
        // CONFLICT_REPLACE with the identifier primary key replaces the whole row, so storing home
        // twice leaves a single row holding the later values.
        db.insertWithOnConflict(DatabaseHelper.TABLE_GEOFENCES, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The geofence with the identifier, or null. */
    public TSGeofence find(String identifier) {
        List<TSGeofence> found = query("identifier = ?", new String[]{identifier});
        // The identifier is the primary key, so at most one row can match.
        return found.isEmpty() ? null : found.get(0);
    }

    public List<TSGeofence> all() {
        return query(null, null);
    }

    /** Deletes the geofences with the identifiers; an empty list deletes all. */
    public void delete(List<String> identifiers) {
        // An empty list clears the table; the loop that follows then has nothing to do.
        // Identifiers with no row delete nothing.
        if (identifiers.isEmpty()) {
            db.delete(DatabaseHelper.TABLE_GEOFENCES, null, null);
        }
        for (String identifier : identifiers) {
            db.delete(DatabaseHelper.TABLE_GEOFENCES, "identifier = ?", new String[]{identifier});
        }
    }

    private List<TSGeofence> query(String selection, String[] args) {
        List<TSGeofence> result = new ArrayList<>();
        try (Cursor c = db.query(DatabaseHelper.TABLE_GEOFENCES, null, selection, args, null, null, null)) {
            while (c.moveToNext()) {
                try {
                    // Every column is read by name through getColumnIndexOrThrow, so a table
                    // missing a column throws instead of skipping the row.
                    result.add(new TSGeofence.Builder()
                            .setIdentifier(c.getString(c.getColumnIndexOrThrow("identifier")))
                            .setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")))
                            .setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")))
                            .setRadius(c.getFloat(c.getColumnIndexOrThrow("radius")))
                            .setNotifyOnEntry(c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                            .setNotifyOnExit(c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) != 0)
                            .setNotifyOnDwell(c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                            .setLoiteringDelay(c.getInt(c.getColumnIndexOrThrow("loiteringDelay")))
                            .setExtras(new JSONObject(c.getString(c.getColumnIndexOrThrow("extras"))))
                            .build());
                } catch (JSONException | TSGeofence.Exception e) {
                    // Unreadable rows are skipped, so the result can be shorter than the table;
                    // e.g. one row with broken extras among three gives a list of two.
                    TSLog.logger.error(TSLog.error("stored geofence unreadable: " + e.getMessage()));
                }
            }
        }
        return result;
    }
}
