/*
 * Hands out increasing task ids, each tied to its own partial wake lock acquired with a 60-second
 * timeout, and releases that lock when the id is stopped. Both methods are synchronized on the
 * single instance, which guards the map and the counter.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** Keeps the device awake while a background task runs: a partial wake lock with a timeout per task. */
public class BackgroundTaskManager {
    private static final long TIMEOUT_MS = 60_000;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    private int lastId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /** Acquires a wake lock for a new task and returns the task's id. */
    public synchronized int startBackgroundTask(Context context) {
        int id = ++lastId;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task" + id);
        // The timeout releases the lock on its own after 60 s even if the task is never stopped.
        // The map entry still stays until stopBackgroundTask is called for the id.
        wakeLock.acquire(TIMEOUT_MS);
        wakeLocks.put(id, wakeLock);
        return id;
    }

    /** Releases the task's wake lock; an id already stopped is ignored. */
    public synchronized void stopBackgroundTask(Context context, int id) {
        PowerManager.WakeLock wakeLock = wakeLocks.remove(id);
        // isHeld covers the case where the timeout already released the lock, because releasing a
        // lock that is no longer held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
