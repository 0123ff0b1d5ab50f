/*
 * Builds a query returning every log row ordered by id ascending, which under AUTOINCREMENT is
 * insertion order; the caller owns the returned Cursor and must close it.
 */
package com.dorbefen.locationmanager.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

/**
 * A query over the log rows: all of them, oldest first.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }

    public Cursor run(SQLiteDatabase db) {
        return db.query(DatabaseHelper.TABLE_LOG, null, null, null, null, null, "id ASC");
    }
}
