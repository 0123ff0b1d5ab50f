/*
 * Processes one geofence transition reported by the Google Play services location API. The
 * constructor does all the work. It logs the transition and plays a debug sound, adds odometer,
 * battery and motion data to the triggering location, and posts that location on the default
 * EventBus. For each triggering geofence found in the geofence store, it builds a GeofenceEvent,
 * persists the event's location through a PersistEvent subscriber or the SQLite location store,
 * and posts the event. Each path ends by scheduling, directly or from the sync callback, a delayed
 * stop of the background task identified by taskId.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginChecker;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceEventHandler {
    public static String TAG = Application.decodeString("");

    /**
     * Identifies the background task that stays open while this event is handled; scheduleStopTask
     * passes it to BackgroundTaskManager to end that task.
     */
    private final int taskId;
    private final Context context;

    /**
     * Handling runs entirely inside the constructor, so creating the object is the only call
     * needed and there is nothing left to invoke afterwards.
     */
    public GeofenceEventHandler (Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId  = taskId;
        this.context = context;

        handleGeofenceEvent(geofencingEvent);
    }

    /**
     * Posts the stop onto the main looper after delay milliseconds (1000 at every call site), so
     * the caller's thread returns at once. Each persistLocation call schedules its own stop, so
     * several triggering geofences post several stops for the same taskId.
     */
    private void scheduleStopTask(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run () {
                TSLog.logger.debug(TAG + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        };
        handler.postDelayed(runnable, delay);
    }

    /**
     * Writes into the location's existing extras, or into a new Bundle when it has none, then sets
     * that bundle back on the location so later getExtras calls see the added keys.
     */
    private void annotateLocation(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decodeString(""), Application.decodeString(""));
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // Registering a null receiver only returns the last sticky battery broadcast and registers
        // nothing. It is null when no such broadcast exists, and then no battery keys are added.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        if (batteryIntent != null) {
            // Level is divided by scale, for example 45 / 100 gives 0.45. If both extras are
            // missing, -1 / -1 gives 1.0.
            float batteryLevel = (float)batteryIntent.getIntExtra(Application.decodeString(""), -1) / (float)batteryIntent.getIntExtra(Application.decodeString(""), -1);
            extras.putFloat(Application.decodeString(""), batteryLevel);

            int batteryStatus = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            // A full battery counts as charging, as well as an actively charging one.
            boolean isCharging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.decodeString(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        String eventName = Application.decodeString("");
        String sound = "";
        // A transition other than enter, exit or dwell keeps the default event name and the empty
        // sound.
        int transitionType = event.getGeofenceTransition();
        switch(transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                eventName = Application.decodeString("");
                sound = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                eventName = Application.decodeString("");
                sound = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                eventName = Application.decodeString("");
                sound = Application.decodeString("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, sound);

        StringBuilder msg = new StringBuilder();
        msg.append(TSLog.header(Application.decodeString("") + eventName));
        for (Geofence gf : event.getTriggeringGeofences()) {
            msg.append(TSLog.boxRow(gf.getRequestId()));
        }
        msg.append(Application.decodeString(""));
        TSLog.logger.info(msg.toString());

        Location location = event.getTriggeringLocation();
        annotateLocation(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // This cannot be null because annotateLocation always sets a bundle on the location first.
        Bundle extras = location.getExtras();
        extras.putBoolean(Application.decodeString(""), config.getIsMoving());
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // One location event is posted for the transition as a whole, before any per-geofence work
        // and whether or not anything gets persisted.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), locationManager.getCurrentLocationProvider()));
        boolean persisting = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // With a record limit of zero, every geofence is skipped, persisting stays false, and
            // only the fallback stop below runs.
            if (config.getMaxRecordsToPersist() == 0) {
                continue;
            }
            TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
            // An id that is not in the local geofence store is logged and skipped without posting
            // a GeofenceEvent.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decodeString("") + geofence.getRequestId());
                continue;
            }
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, tsLocation);
            persistLocation(geofenceEvent.getLocation());
            persisting = true;
            EventBus.getDefault().post(geofenceEvent);
        }
        // persistLocation schedules the stop; without it, schedule it here.
        if (!persisting) {
            scheduleStopTask(1000);
        }
    }

    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        // When the config rejects this location, nothing is stored and only the stop is scheduled.
        if (!config.shouldPersist(location)) {
            scheduleStopTask(1000);
            return;
        }
        // Won't persist via sqlite if we have a persist subscriber
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // If the plugin check fails, only a warning is logged and the location is not written
            // to SQLite either. Control still reaches the final stop.
            if (PluginChecker.getInstance().checkEnabled(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
            // A failed write only logs an error. Without autoSync, a successful write falls
            // through to the final stop.
            if (LocationStore.getInstance(context).persist(location)) {
                if (config.getAutoSync()) {
                    // Success and failure both stop the task, so a failed sync still ends the
                    // background task.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locationList) {
                            scheduleStopTask(1000);
                        }
                        @Override
                        public void onFailure(String error) {
                            scheduleStopTask(1000);
                        }
                    });
                    // With autoSync, the sync callback schedules the stop.
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + location));
            }
        } else {
            scheduleStopTask(1000);
            return;
        }
        scheduleStopTask(1000); // If we get here for any reason, schedule the stop.
    }
}
