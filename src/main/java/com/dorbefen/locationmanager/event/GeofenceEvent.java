/*
 * Wraps a Play services geofencing event with the matching stored TSGeofence and the location. The
 * constructor turns the transition code into an action name and, as a side effect, writes
 * identifier, action and extras into the given location. Because of that tag,
 * TSConfig.shouldPersist treats the location as a geofence location afterwards. A transition value
 * that is not exactly ENTER, EXIT or DWELL becomes UNKNOWN.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/** A geofence transition: the geofence, its action and the location, which now carries the geofence. */
public class GeofenceEvent {
    private final TSGeofence geofence;
    private final TSLocation location;
    private final String action;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.location = location;
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = "DWELL";
                break;
            default:
                action = "UNKNOWN";
        }
        try {
            location.setGeofence(new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", action)
                    .put("extras", geofence.getExtras()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public TSGeofence getGeofence() { return geofence; }
    public TSLocation getLocation() { return location; }
    public String getAction() { return action; }
}
