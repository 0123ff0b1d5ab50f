/*
 * Keeps the whole library configuration as one JSONObject that is read from SharedPreferences
 * once, when the instance is built, and written back in full on every change. Typed getters read
 * single keys with fixed defaults, so a missing or mistyped key yields the default instead of an
 * error. All reads and writes lock the instance, which is replaced only when a different
 * application context is passed in. Plugin choices per event and the persistMode check live in the
 * same object.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration: one JSONObject kept in SharedPreferences, one instance per app.
 */
public class TSConfig {
    private static final String PREFERENCES = "TSLocationManager";
    private static final String KEY = "config";
    private static final String PLUGINS = "plugins";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * The in-memory config, the only copy any getter reads; SharedPreferences is never read again
     * after the constructor runs.
     */
    private final JSONObject json;

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // A missing entry parses as {} and a corrupt one falls back to an empty object, so
            // every getter then returns its default.
            stored = new JSONObject(preferences.getString(KEY, "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        json = stored;
    }

    /** Merges the given keys into the config and saves it. */
    public synchronized void updateWithJSONObject(JSONObject update) {
        // Each key goes through put separately, so each one rewrites the stored JSON; if one value
        // is rejected, the keys merged before it stay saved.
        Iterator<String> keys = update.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, update.opt(key));
        }
    }

    private synchronized void put(String key, Object value) {
        try {
            // JSONObject rejects values such as non-finite numbers; that surfaces as
            // IllegalArgumentException and nothing is saved for that key.
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // apply writes the full serialised config asynchronously; the in-memory object is already
        // updated, so the next getter sees the change at once.
        preferences.edit().putString(KEY, json.toString()).apply();
    }

    /**
     * Each getter falls back to its default when the key is absent or holds an incompatible type.
     */
    public synchronized boolean getEnabled() { return json.optBoolean("enabled", false); }
    public synchronized int getTrackingMode() { return json.optInt("trackingMode", 1); }
    public synchronized boolean getIsMoving() { return json.optBoolean("isMoving", false); }
    public synchronized float getOdometer() { return (float) json.optDouble("odometer", 0); }
    public synchronized boolean getPersist() { return json.optBoolean("persist", true); }
    public synchronized int getMaxDaysToPersist() { return json.optInt("maxDaysToPersist", 1); }
    public synchronized int getMaxRecordsToPersist() { return json.optInt("maxRecordsToPersist", -1); }
    public synchronized boolean getAutoSync() { return json.optBoolean("autoSync", true); }
    public synchronized String getUrl() { return json.optString("url", ""); }
    public synchronized boolean getDebug() { return json.optBoolean("debug", false); }

    /**
     * A missing or non-object params value gives a fresh empty object, so callers such as sync can
     * iterate the keys without a null check.
     */
    public synchronized JSONObject getParams() {
        JSONObject params = json.optJSONObject("params");
        return (params != null) ? params : new JSONObject();
    }

    public void setTrackingMode(int trackingMode) { put("trackingMode", trackingMode); }
    public void setEnabled(boolean enabled) { put("enabled", enabled); }
    public void setIsMoving(boolean isMoving) { put("isMoving", isMoving); }
    /**
     * The float is stored as a double and getOdometer narrows it back to a float.
     */
    public void setOdometer(float odometer) { put("odometer", (double) odometer); }

    /** Records which plugin handles the given event. */
    public synchronized void setPluginForEvent(int plugin, String event) {
        // Read, modify, then store the nested plugins object through put, so the whole config is
        // saved; calling it again for the same event replaces the earlier plugin.
        JSONObject plugins = json.optJSONObject(PLUGINS);
        if (plugins == null) {
            plugins = new JSONObject();
        }
        try {
            plugins.put(event, plugin);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        put(PLUGINS, plugins);
    }

    /** The plugin recorded for the event, 0 when none. */
    public synchronized int getPluginForEvent(String event) {
        JSONObject plugins = json.optJSONObject(PLUGINS);
        return (plugins != null) ? plugins.optInt(event, 0) : 0;
    }

    /** persistMode "all" (default), "none", "geofence" or "location", against whether the location belongs to a geofence event. */
    public synchronized boolean shouldPersist(TSLocation location) {
        boolean isGeofence = location.getGeofence() != null;
        // Example: with persistMode geofence, a location that GeofenceEvent has tagged returns
        // true and a plain one returns false. Any unrecognised mode falls through to true, like
        // all.
        switch (json.optString("persistMode", "all")) {
            case "none":
                return false;
            case "geofence":
                return isGeofence;
            case "location":
                return !isGeofence;
            default:
                return true;
        }
    }
}
