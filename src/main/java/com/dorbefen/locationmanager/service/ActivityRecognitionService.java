/*
 * Started by Play services through the PendingIntent that TrackingService registers. Each start
 * stores the most probable activity of the result in a volatile static, which TrackingService
 * reads when it builds a TSLocation. The service then stops itself for that start id.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/** Receives Play services' activity recognition results and keeps the most probable activity. */
public class ActivityRecognitionService extends Service {
    private static volatile DetectedActivity mostProbableActivity;

    /** The most probable activity of the latest result, or an UNKNOWN one before any result. */
    public static DetectedActivity getMostProbableActivity() {
        DetectedActivity activity = mostProbableActivity;
        // Never returns null. Before any result arrives, it returns UNKNOWN with confidence 0, as
        // a new object each time.
        return (activity != null) ? activity : new DetectedActivity(DetectedActivity.UNKNOWN, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            mostProbableActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        }
        stopSelf(startId);
        // Not sticky: a killed service is not restarted, because each result arrives with its own
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
