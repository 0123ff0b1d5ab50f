/*
 * Robolectric tests for the adapter layer: a batch enqueued on CommandRunner, storing and
 * registering geofences, TrackingService start with a simulated fix, config persistence across
 * instances, and uploading and deleting the log through a local BackendServer. The await helper
 * polls a condition while advancing the main looper, so both main-thread work and results from
 * pool threads get to arrive. Result turns a TSCallback into a string future for assertions, and
 * logging checks read Robolectric's ShadowLog under TSLog's tag.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.CommandRunner;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows ten seconds of wall-clock time. Each round advances the looper by 50 ms of
        // simulated time and sleeps 10 ms so that pool threads can make progress.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static class Result implements TSCallback {
        final CompletableFuture<String> outcome = new CompletableFuture<>();
        @Override public void onSuccess() { outcome.complete("ok"); }
        /**
         * Failures get a prefix, so one assertEquals against "ok" tells success from failure,
         * while a test can still match the error with startsWith.
         */
        @Override public void onFailure(String error) { outcome.complete("failed: " + error); }
        String get() throws Exception {
            await(outcome::isDone);
            return outcome.get();
        }
    }

    /** What the commands log: their runs (info) and failures (error). */
    private List<String> tslogMessages() {
        // Keeps only the INFO and ERROR entries, which come from Log.i and Log.e in TSLog. Warn
        // and debug lines are left out so they cannot shift the expected order.
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().filter(l -> l.type == Log.INFO || l.type == Log.ERROR)
                .map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void enqueuedBatchRunsInOrderPastAnUnknownCommand() throws Exception {
        String stop = Application.ibGnl("");
        // Tracking is enabled first, so the final assertion shows that running the batch turned it
        // off.
        TSConfig.getInstance(context).setEnabled(true);
        CommandRunner.enqueue(context, new JSONArray(Arrays.asList(
                new JSONArray().put(stop), new JSONArray().put("nope"), new JSONArray().put(stop))));
        // Four entries are expected in order. The third is the ERROR line that TSLog.error builds
        // for "nope", and the fourth shows that the command after the unknown one still ran.
        List<String> expected = Arrays.asList("null", "nopenull", TSLog.error("nope"), "null");
        await(() -> tslogMessages().size() >= 4);
        // Only the first four entries are compared, so later lines from other work do not fail the
        // test.
        assertEquals(expected, tslogMessages().subList(0, 4));
        assertFalse(TSConfig.getInstance(context).getEnabled());
    }

    @Test
    public void geofencesAreStoredAndRemoved() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        Result added = new Result();
        // home sets dwell, a 30000 ms loitering delay and extras, while work sets only the
        // required fields.
        bgGeo.addGeofences(Arrays.asList(
                new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5).setLongitude(-73.6).setRadius(200f)
                        .setNotifyOnDwell(true).setLoiteringDelay(30000).setExtras(new JSONObject().put("floor", 2)).build(),
                new TSGeofence.Builder().setIdentifier("work").setLatitude(45.4).setLongitude(-73.5).setRadius(150f).build()),
                added);
        assertEquals("ok", added.get());
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSGeofence home = dao.find("home");
        assertEquals(45.5, home.getLatitude(), 0);
        assertEquals(-73.6, home.getLongitude(), 0);
        assertEquals(200f, home.getRadius(), 0);
        // Entry notification is expected to be on for home even though only dwell was set.
        assertTrue(home.getNotifyOnEntry() && home.getNotifyOnDwell());
        assertEquals(30000, home.getLoiteringDelay());
        assertEquals(2, home.getExtras().getInt("floor"));
        // An identifier that was never added gives null rather than throwing.
        assertNull(dao.find("elsewhere"));

        Result removed = new Result();
        // An empty list removes every stored geofence, as the final check shows.
        bgGeo.removeGeofences(Collections.emptyList(), removed);
        assertEquals("ok", removed.get());
        assertTrue(dao.all().isEmpty());
    }

    @Test
    public void geofenceRegistrationWhileTrackingReportsPlayServicesOutcome() throws Exception {
        // With tracking enabled, addGeofences also registers the geofences with Play services and
        // reports the result of that registration.
        TSConfig.getInstance(context).setEnabled(true);
        Result added = new Result();
        BackgroundGeolocation.getInstance(context).addGeofences(Collections.singletonList(
                new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5).setLongitude(-73.6).setRadius(200f).build()), added);
        // Play services is absent here: its Task fails, and that failure is what the caller hears.
        assertTrue(added.get().startsWith("failed: "));
        // The geofence stays stored even though registration failed.
        assertNotNull(GeofenceDAO.getInstance(context).find("home"));
    }

    @Test
    public void geofenceBuilderRequiresIdentifierAndRadius() {
        // build must throw without an identifier, and also without a radius when latitude and
        // longitude are set.
        assertThrows(TSGeofence.Exception.class,
                () -> new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100f).build());
        assertThrows(TSGeofence.Exception.class,
                () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(2).build());
    }

    @Test
    public void trackingServiceStartEnablesTrackingAndReportsTheCurrentLocation() throws Exception {
        CompletableFuture<TSLocation> received = new CompletableFuture<>();
        // start runs before any fix exists. The callback completes only after the shadow
        // LocationManager delivers the simulated fix.
        TrackingService.start(context, new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) { received.complete(location); }
            @Override public void onError(Integer errorCode) { received.completeExceptionally(new AssertionError(errorCode)); }
        });
        assertTrue(TSConfig.getInstance(context).getEnabled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        // Time 0 checks the UTC formatting in toJson, where the epoch has to come out with a Z and
        // no offset.
        fix.setTime(0);
        // simulateLocation answers the pending getCurrentLocation request. The provider assertion
        // then checks that start passed its chosen provider into the TSLocation.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        await(received::isDone);
        JSONObject json = received.get().toJson();
        assertEquals(45.5, json.getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals("1970-01-01T00:00:00.000Z", json.getString("timestamp"));
        assertEquals(LocationManager.GPS_PROVIDER, json.getString("provider"));
    }

    @Test
    public void configUpdatesAreThereForANewInstance() throws Exception {
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", "http://localhost/x").put("autoSync", false));
        // A new TSConfig is used instead of getInstance, so the values must have been persisted
        // and not just held in the shared instance. persist is never set here and is expected to
        // stay true.
        TSConfig fresh = new TSConfig(context);
        assertEquals("http://localhost/x", fresh.getUrl());
        assertFalse(fresh.getAutoSync());
        assertTrue(fresh.getPersist());
    }

    @Test
    public void uploadLogPostsTheRowsAndDestroyLogEmptiesThem() throws Exception {
        BackendServer server = new BackendServer();
        try {
            // Getting the helper first is expected to open the database and hand it to TSLog, so
            // the two messages below are stored as rows.
            DatabaseHelper.getInstance(context);
            TSLog.logger.info("first row");
            TSLog.logger.warn("second row");
            Result uploaded = new Result();
            // The query is expected to return both rows, with the body listing INFO before WARN in
            // the order they were written.
            TSLog.uploadLog(context, server.url("/log"), SQLQuery.create(), uploaded);
            assertEquals("ok", uploaded.get());
            String body = server.bodies().get(0);
            assertTrue(body, body.indexOf("INFO first row") < body.indexOf("WARN second row"));

            Result destroyed = new Result();
            // Deletes through BackgroundGeolocation, and the count afterwards must be 0.
            BackgroundGeolocation.getInstance(context).destroyLog(destroyed);
            assertEquals("ok", destroyed.get());
            try (Cursor rows = SQLQuery.create().run(DatabaseHelper.getInstance(context).getWritableDatabase())) {
                assertEquals(0, rows.getCount());
            }
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
