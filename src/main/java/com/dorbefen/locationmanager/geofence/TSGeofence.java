/*
 * Holds one circular geofence and turns it into a Play services Geofence. Instances come only from
 * Builder, whose build rejects a missing identifier, coordinates or radius. Its boxed fields are
 * what make those checks possible, since null means never set while 0 is a valid value. The notify
 * flags become a transition bitmask, and the nested Exception hides java.lang.Exception inside
 * this class, so build throws TSGeofence.Exception.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONObject;

/** A circular geofence as the library stores it. */
public class TSGeofence {
    /** Thrown by Builder.build when a required field is missing. */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Unboxing latitude, longitude and radius cannot meet null here, because build checks all
     * three before it calls this constructor.
     */
    private TSGeofence(Builder b) {
        identifier = b.identifier;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        notifyOnEntry = b.notifyOnEntry;
        notifyOnExit = b.notifyOnExit;
        notifyOnDwell = b.notifyOnDwell;
        loiteringDelay = b.loiteringDelay;
        extras = b.extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    /** The Play services geofence to register. */
    public Geofence toGeofence() {
        // Example: with the defaults, entry and exit on and dwell off, transitions is ENTER |
        // EXIT; with all three off it is 0.
        int transitions = (notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                | (notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                | (notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so that build can tell an unset coordinate (null) from a real 0.0.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        /**
         * Defaults: notify on entry and exit, no dwell, no loitering delay, empty extras.
         */
        private boolean notifyOnEntry = true;
        private boolean notifyOnExit = true;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(boolean notify) { this.notifyOnDwell = notify; return this; }
        public Builder setLoiteringDelay(int delay) { this.loiteringDelay = delay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        public TSGeofence build() throws Exception {
            // The identifier is checked first, so the later messages can name it; e.g. a geofence
            // home without a radius fails with "geofence home: radius is missing".
            if (identifier == null) {
                throw new Exception("geofence identifier is missing");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("geofence " + identifier + ": latitude and longitude are required");
            }
            if (radius == null) {
                throw new Exception("geofence " + identifier + ": radius is missing");
            }
            return new TSGeofence(this);
        }
    }
}
