/*
 * Runs while tracking is enabled. The static start method sets the enabled flag, starts the
 * service and separately asks the platform for one current fix, which it reports to the callback
 * as a TSLocation. onCreate registers the stored geofences and activity updates, onStartCommand
 * re-applies location updates from the saved mode and moving state, and onDestroy removes both.
 * Each received location adds to the odometer, is posted on the EventBus and may be persisted.
 */
package com.dorbefen.locationmanager.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks while enabled: registers the stored geofences and activity updates with Play services and, in
 * tracking mode 1 while moving, receives location updates.
 */
public class TrackingService extends Service implements LocationListener {
    public static final int LOCATION_ERROR_UNAVAILABLE = 1;
    /**
     * Asks for an update every second with a minimum distance of 0, so no distance filter applies.
     */
    private static final long LOCATION_INTERVAL_MS = 1000;
    private static final long ACTIVITY_INTERVAL_MS = 10_000;

    private LocationManager locationManager;
    /**
     * The previous fix, used for the odometer. It is null until the first update after the service
     * is created, so the first fix adds no distance.
     */
    private Location lastLocation;

    /** Enables tracking, starts the service and calls back with one current location. */
    public static void start(Context context, TSLocationCallback callback) {
        TSConfig.getInstance(context).setEnabled(true);
        // The service is started before the provider is checked. Tracking is therefore enabled and
        // the service running even when the callback receives LOCATION_ERROR_UNAVAILABLE.
        context.startService(new Intent(context, TrackingService.class));
        String provider = TSLocationManager.getInstance(context).getCurrentLocationProvider();
        if (provider == null) {
            callback.onError(LOCATION_ERROR_UNAVAILABLE);
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A one-shot request, separate from the service's own updates. Its result arrives on the
        // main thread, and a null location is reported as the same error as having no provider.
        lm.getCurrentLocation(provider, null, context.getMainExecutor(), location -> {
            if (location == null) {
                callback.onError(LOCATION_ERROR_UNAVAILABLE);
            } else {
                callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), provider));
            }
        });
    }

    /** Restarts the service in the tracking mode that the caller has saved. */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // Stopping before starting makes the service run onCreate and onStartCommand again.
        // Geofences, activity updates and location updates are then registered anew from the saved
        // config, and the callback receives a fresh current location.
        stop(context);
        start(context, callback);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<TSGeofence> geofences = GeofenceDAO.getInstance(this).all();
        // Nothing is registered for an empty list. Registration failures are only logged, and the
        // service keeps running.
        if (!geofences.isEmpty()) {
            BackgroundGeolocation.getInstance(this).registerGeofences(geofences)
                    .addOnFailureListener(e -> TSLog.logger.error(TSLog.error("geofences not registered: " + e)));
        }
        // Results go to ActivityRecognitionService every 10 s. onDestroy removes them by building
        // an equal PendingIntent.
        ActivityRecognition.getClient(this).requestActivityUpdates(ACTIVITY_INTERVAL_MS, activityPendingIntent())
                .addOnFailureListener(e -> TSLog.logger.error(TSLog.error("activity updates not requested: " + e)));
    }

    /** Applies the saved tracking mode and pace: location updates in mode 1 while moving, else none. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Existing updates are dropped first on every start command. Repeated starts never stack
        // registrations, and a mode that no longer tracks ends them.
        locationManager.removeUpdates(this);
        TSConfig config = TSConfig.getInstance(this);
        String provider = TSLocationManager.getInstance(this).getCurrentLocationProvider();
        if (config.getTrackingMode() == 1 && config.getIsMoving() && provider != null) {
            locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0, this, Looper.getMainLooper());
        }
        // Sticky: if the process is killed, the platform restarts the service, which then reads
        // the saved config again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        ActivityRecognition.getClient(this).removeActivityUpdates(activityPendingIntent());
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        TSConfig config = TSConfig.getInstance(this);
        if (lastLocation != null) {
            // distanceTo returns metres, so the odometer adds up metres between consecutive fixes.
            config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
        }
        lastLocation = location;
        TSLocation tsLocation = new TSLocation(this, location, ActivityRecognitionService.getMostProbableActivity(), location.getProvider());
        // The location is posted before any persistence check, so subscribers see every fix,
        // including ones that are not stored.
        EventBus.getDefault().post(tsLocation);
        if (config.getPersist() && config.shouldPersist(tsLocation)) {
            LocationStore.getInstance(this).persist(tsLocation);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PendingIntent activityPendingIntent() {
        return PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
