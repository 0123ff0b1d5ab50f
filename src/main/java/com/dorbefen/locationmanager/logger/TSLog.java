/*
 * Logs every message to logcat under one tag. Once a database has been handed over, it also
 * inserts a row with the timestamp, level name and message. The level check comes first, so a
 * message above the current level reaches neither logcat nor the database. The database reference
 * and the level are volatile statics shared by all threads. setMaxHistory trims rows, uploadLog
 * posts them from the library's thread pool, and destroyLog empties the table, while header,
 * boxRow, warn and error only format text for callers to pass to the logger.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

import java.io.IOException;

/**
 * The library's log: android.util.Log and, once the database is open, a row per message.
 * Levels: 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 all.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    private static final String LINE = "══════════════════════════════════════════════════";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static final Logger logger = new Logger();

    /**
     * Starts at 5, so everything is logged until setLogLevel lowers it. A level of 0 drops even
     * errors, because every Logger level is at least 1.
     */
    private static volatile int logLevel = 5;
    private static volatile SQLiteDatabase database;

    public static class Logger {
        public void error(String message) { log(1, "ERROR", message, null); }
        public void error(String message, Throwable error) { log(1, "ERROR", message, error); }
        public void warn(String message) { log(2, "WARN", message, null); }
        public void info(String message) { log(3, "INFO", message, null); }
        public void debug(String message) { log(4, "DEBUG", message, null); }
        public void debug(String message, Throwable error) { log(4, "DEBUG", message, error); }
    }

    private static void log(int level, String levelName, String message, Throwable error) {
        if (level > logLevel) {
            return;
        }
        // Level 4, and any other level that gets this far, goes to Log.d.
        switch (level) {
            case 1: Log.e(TAG, message, error); break;
            case 2: Log.w(TAG, message, error); break;
            case 3: Log.i(TAG, message, error); break;
            default: Log.d(TAG, message, error);
        }
        // Read once into a local so that a concurrent setDatabase cannot change it between the
        // null check and the insert. Before setDatabase is called, messages go to logcat only.
        SQLiteDatabase db = database;
        if (db == null) {
            return;
        }
        ContentValues row = new ContentValues();
        row.put("timestamp", System.currentTimeMillis());
        row.put("level", levelName);
        row.put("message", message);
        try {
            db.insert(DatabaseHelper.TABLE_LOG, null, row);
        } catch (RuntimeException e) {
            Log.w(TAG, "log row not written: " + e);
        }
    }

    /** Called by DatabaseHelper once the library's database is open. */
    public static void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Deletes the log rows older than the given number of days. */
    public static void setMaxHistory(int days) {
        SQLiteDatabase db = database;
        if (db != null) {
            // Multiplying by the long DAY_MS widens days to long, so large values do not overflow
            // int. For example, 7 days removes rows older than now minus 604,800,000 ms. Nothing
            // is deleted while no database is set.
            long oldest = System.currentTimeMillis() - days * DAY_MS;
            db.delete(DatabaseHelper.TABLE_LOG, "timestamp < ?", new String[]{String.valueOf(oldest)});
        }
    }

    public static String header(String title) {
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static String warn(String text) {
        return "⚠️  " + text;
    }

    public static String error(String text) {
        return "‼️  " + text;
    }

    /** POSTs the log rows that the query selects as text/plain to the url. */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        // The database is opened on the calling thread. The query, building the body and the POST
        // all run on the pool thread, and the callback is invoked from there as well.
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        BackgroundGeolocation.getThreadPool().execute(() -> {
            StringBuilder body = new StringBuilder();
            try (Cursor cursor = query.run(db)) {
                while (cursor.moveToNext()) {
                    // Writes one line per row, in cursor order: the timestamp in milliseconds, the
                    // level name and the message, separated by spaces.
                    body.append(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))).append(' ')
                            .append(cursor.getString(cursor.getColumnIndexOrThrow("level"))).append(' ')
                            .append(cursor.getString(cursor.getColumnIndexOrThrow("message"))).append('\n');
                }
            }
            try {
                int status = BackgroundGeolocation.httpPost(url, "text/plain; charset=utf-8", body.toString());
                // Only a 2xx status counts as success. Any other status reaches onFailure as its
                // number, and an IOException reaches it as its toString.
                if (status >= 200 && status < 300) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(String.valueOf(status));
                }
            } catch (IOException e) {
                callback.onFailure(e.toString());
            }
        });
    }

    /** Deletes every log row. */
    public static void destroyLog(Context context) {
        // This goes through DatabaseHelper directly, so unlike setMaxHistory it does not depend on
        // the database field having been set.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete(DatabaseHelper.TABLE_LOG, null, null);
    }
}
