/*
 * Answers which platform location provider is enabled, preferring GPS over network. getInstance
 * builds a new wrapper around the application context on every call instead of caching one, so
 * each caller does its own LocationManager lookup.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

/** The library's view of the platform's location providers. */
public class TSLocationManager {
    private final LocationManager locationManager;

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context.getApplicationContext());
    }

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The enabled provider the library uses: GPS first, else network; null when neither is enabled. */
    public String getCurrentLocationProvider() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        // Null means both providers are off, and TrackingService.start reports that as
        // LOCATION_ERROR_UNAVAILABLE.
        return null;
    }
}
