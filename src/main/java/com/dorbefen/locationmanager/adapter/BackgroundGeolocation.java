/*
 * Turns app calls into work on shared state: the persisted TSConfig, the geofence and location
 * tables, and Play services' GeofencingClient. Geofence changes always reach the database first,
 * and Play services only while the config's enabled flag is true; otherwise the callback succeeds
 * at once. sync reads the location rows on a shared pool thread, POSTs them with the config's
 * params and deletes them only after a 2xx status. Registration, removal and stop all use one
 * PendingIntent to GeofenceBroadcastReceiver, which is what lets removal by intent match earlier
 * registrations.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The library's API: one instance per app. */
public class BackgroundGeolocation {
    /**
     * Static, so it is shared by every instance; a cached pool creates threads on demand and
     * reuses idle ones.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    /**
     * Passing a different application context replaces the instance, so the context field always
     * matches the application of the latest caller.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /** Stops tracking and unregisters the geofences from Play services. */
    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        TSConfig.getInstance(context).setEnabled(false);
        // Removal runs asynchronously and its failure is only logged; the callback below succeeds
        // without waiting for it, and the stored geofence rows are kept.
        geofencingClient().removeGeofences(getGeofencePendingIntent())
                .addOnFailureListener(e -> TSLog.logger.warn(TSLog.warn("geofences not unregistered: " + e)));
        callback.onSuccess();
    }

    /** Saves isMoving; a running TrackingService applies it. */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        config.setIsMoving(isMoving);
        // The service is started only while tracking is enabled; otherwise the saved flag just
        // waits in the config.
        if (config.getEnabled()) {
            context.startService(new Intent(context, TrackingService.class));
        }
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        addGeofences(Collections.singletonList(geofence), new TSCallback() {
            @Override
            public void onSuccess() {
                TSLog.logger.info("geofence added: " + geofence.getIdentifier());
            }
            @Override
            public void onFailure(String error) {
                TSLog.logger.error(TSLog.error("geofence " + geofence.getIdentifier() + " not registered: " + error));
            }
        });
    }

    /** Stores the geofences and, while tracking is enabled, registers them with Play services. */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        for (TSGeofence geofence : geofences) {
            // Every geofence is stored before registration is attempted, so a failed registration
            // still leaves the rows in place; a row with an existing identifier is replaced.
            dao.store(geofence);
        }
        if (TSConfig.getInstance(context).getEnabled()) {
            report(registerGeofences(geofences), callback);
        } else {
            callback.onSuccess();
        }
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /** Deletes the geofences (an empty list: all) and, while tracking is enabled, unregisters them. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO.getInstance(context).delete(identifiers);
        if (TSConfig.getInstance(context).getEnabled()) {
            GeofencingClient client = geofencingClient();
            // An empty list removes all of them, by PendingIntent, which matches the empty-list
            // case of GeofenceDAO.delete that clears the whole table.
            report(identifiers.isEmpty() ? client.removeGeofences(getGeofencePendingIntent()) : client.removeGeofences(identifiers), callback);
        } else {
            callback.onSuccess();
        }
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog(context);
        callback.onSuccess();
    }

    /** POSTs the stored locations to the url setting; on 2xx they are deleted. */
    public void sync(TSSyncCallback callback) {
        // Everything below, callbacks included, runs on a pool thread rather than the caller's.
        threadPool.execute(() -> {
            TSConfig config = TSConfig.getInstance(context);
            LocationStore store = LocationStore.getInstance(context);
            // Snapshot of the rows at this moment; only these are sent and later deleted, so
            // locations stored during the POST wait for the next sync. An empty store still POSTs
            // an empty location array.
            List<LocationModel> locations = store.all();
            try {
                JSONArray list = new JSONArray();
                for (LocationModel location : locations) {
                    list.put(location.getJson());
                }
                // The body has the form {"location": [json, ...], device: ...}: the params keys
                // are copied to the top level next to the list.
                JSONObject body = new JSONObject().put("location", list);
                JSONObject params = config.getParams();
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    body.put(key, params.get(key));
                }
                // An empty url makes new URL throw MalformedURLException, an IOException, which
                // ends in onFailure with its text.
                int status = httpPost(config.getUrl(), "application/json", body.toString());
                // Any non-2xx status, for example 500, is reported as the bare number text "500"
                // and every row stays stored.
                if (status >= 200 && status < 300) {
                    // Rows are deleted by their ids before onSuccess, so the list handed to the
                    // callback is already gone from the store.
                    store.delete(locations);
                    callback.onSuccess(locations);
                } else {
                    callback.onFailure(String.valueOf(status));
                }
            } catch (IOException | JSONException e) {
                callback.onFailure(e.toString());
            }
        });
    }

    /** POSTs the body and returns the HTTP status. */
    public static int httpPost(String url, String contentType, String body) throws IOException {
        // Only the status code is read, not the response body; the body is sent as UTF-8 and the
        // connection is disconnected on every path through finally.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** Registers the geofences with Play services, delivering transitions to the geofence receiver. */
    public Task<Void> registerGeofences(List<TSGeofence> geofences) {
        // All geofences go into one request, so Play services accepts or rejects them as one task
        // reported once.
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        for (TSGeofence geofence : geofences) {
            request.addGeofence(geofence.toGeofence());
        }
        return geofencingClient().addGeofences(request.build(), getGeofencePendingIntent());
    }

    public PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // A fixed request code and an identical intent make every call resolve to the same
        // PendingIntent, which removeGeofences by intent relies on. FLAG_MUTABLE lets Play
        // services add the transition data to the intent when it fires.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private GeofencingClient geofencingClient() {
        return LocationServices.getGeofencingClient(context);
    }

    private static void report(Task<Void> task, TSCallback callback) {
        // Task listeners added without an executor run on the main thread, so callbacks passed
        // through here arrive there.
        task.addOnSuccessListener(result -> callback.onSuccess())
                .addOnFailureListener(e -> callback.onFailure(e.toString()));
    }
}
