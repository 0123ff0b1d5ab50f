/*
 * Turns a geofence broadcast from Play services into work. A reported error code is only logged
 * and nothing else happens. Otherwise a GeofenceEventHandler is built from the event and a new
 * background-task id, so the device stays awake while the transition is handled.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/** Receives the geofence transitions that Play services sends to the PendingIntent the library registered. */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            TSLog.logger.error(TSLog.error("geofencing error: " + event.getErrorCode()));
            return;
        }
        // The wake lock behind this id stays held until stopBackgroundTask is called with the id
        // or its 60-second timeout passes.
        new GeofenceEventHandler(context, event, BackgroundTaskManager.getInstance().startBackgroundTask(context));
    }
}
