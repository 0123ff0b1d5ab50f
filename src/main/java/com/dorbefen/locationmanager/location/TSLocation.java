/*
 * Wraps a platform Location together with the detected activity and, optionally, a provider name
 * and a geofence, and turns them into the JSON object the library posts, stores and syncs. Each
 * instance gets a random UUID when it is built, so two wrappers of the same Location are separate
 * records. The geofence is the only mutable part. It appears in the output of any toJson call made
 * after setGeofence.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** A location as the library posts, stores and syncs it. */
public class TSLocation {
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // Neither constructor keeps the context.
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public String getUUID() { return uuid; }
    public Location getLocation() { return location; }

    /** The geofence {identifier, action, extras} this location belongs to, or null. */
    public JSONObject getGeofence() { return geofence; }
    public void setGeofence(JSONObject geofence) { this.geofence = geofence; }

    public JSONObject toJson() {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. It
        // uses UTC with a literal Z, so a time of 0 formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("timestamp", iso.format(new Date(location.getTime())));
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("heading", location.getBearing())
                    .put("altitude", location.getAltitude()));
            json.put("activity", new JSONObject()
                    .put("type", activity.getType())
                    .put("confidence", activity.getConfidence()));
            // Extras are copied to the top level after uuid, timestamp, coords and activity. An
            // extra with one of those names overwrites it, and provider and geofence, written
            // later, overwrite an extra with their name.
            Bundle extras = location.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    json.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
            if (provider != null) {
                json.put("provider", provider);
            }
            if (geofence != null) {
                json.put("geofence", geofence);
            }
        } catch (JSONException e) {
            // put throws JSONException for a NaN or infinite number, such as a NaN altitude, and
            // that exception is rethrown here unchecked.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
