/*
 * Builds the JSON handed to a persist subscriber from the location's toJson output plus a params
 * key holding the given params. A JSONException while adding it is rethrown as
 * IllegalStateException.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/** What a persist subscriber receives in place of the library's own storage: the location's JSON with the params. */
public class PersistEvent {
    private final JSONObject json;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        json = location.toJson();
        try {
            json.put("params", params);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getJson() { return json; }
}
