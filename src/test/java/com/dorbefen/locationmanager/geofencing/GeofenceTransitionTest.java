/*
 * Robolectric tests for the path from a delivered ENTER transition to the bus, the store, the
 * server and the wake lock. setUp points the config at a local BackendServer and adds one
 * geofence, home. deliverEnter hands a transition built by GeofenceDelivery to the registered
 * PendingIntent and idles the main looper so the receiver runs. Subscribers collect posted objects
 * into one shared list in arrival order, and the wake-lock checks read the most recent lock
 * Robolectric created.
 */
package com.dorbefen.locationmanager.geofencing;

import static com.dorbefen.locationmanager.adapter.CommandQueueTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import playservices.GeofenceDelivery;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by both subscriber classes. Each test gets a fresh test instance, so the list starts
     * empty.
     */
    private final List<Object> received = new ArrayList<>();
    private BackendServer server;

    /**
     * An inner class rather than a static one, so its methods can add to received.
     */
    public class Subscriber {
        @Subscribe public void onLocation(TSLocation location) { received.add(location); }
        @Subscribe public void onGeofence(GeofenceEvent event) { received.add(event); }
    }

    public class PersistSubscriber {
        @Subscribe public void onPersist(PersistEvent event) { received.add(event); }
    }

    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.url("/locations")));
        BackgroundGeolocation.getInstance(context).addGeofence(
                new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5).setLongitude(-73.6).setRadius(200f).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends an ENTER transition for the identifier to the registered PendingIntent, as Play services does. */
    private void deliverEnter(String identifier) throws Exception {
        Location location = new Location("fused");
        // About 11 m north and 8 m west of home's centre, roughly 14 m away, which is well inside
        // its 200 m radius.
        location.setLatitude(45.5001);
        location.setLongitude(-73.6001);
        GeofenceDelivery.deliver(context, BackgroundGeolocation.getInstance(context).getGeofencePendingIntent(),
                Geofence.GEOFENCE_TRANSITION_ENTER, location, identifier);
        // idle runs only work that is due now. Tests that need delayed work to run use idleFor
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<LocationModel> stored() {
        return LocationStore.getInstance(context).all();
    }

    private static boolean wakeLockHeld() {
        // Only the latest wake lock is checked, so this reflects the most recently started task.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        return wakeLock != null && wakeLock.isHeld();
    }

    @Test
    public void enterIsPostedStoredAndSynced() throws Exception {
        EventBus.getDefault().register(new Subscriber());
        deliverEnter("home");
        // The TSLocation is expected to arrive before the GeofenceEvent.
        assertTrue(received.get(0) instanceof TSLocation);
        GeofenceEvent event = (GeofenceEvent) received.get(1);
        assertEquals("home", event.getGeofence().getIdentifier());
        assertEquals("ENTER", event.getAction());
        // The lock is still held right after delivery, because the task stays open until the sync
        // finishes.
        assertTrue(wakeLockHeld());

        await(() -> !server.bodies().isEmpty());
        JSONObject synced = new JSONObject(server.bodies().get(0)).getJSONArray("location").getJSONObject(0);
        // The synced body holds a location array, and its first element carries the geofence
        // identifier and action.
        assertEquals("home", synced.getJSONObject("geofence").getString("identifier"));
        assertEquals("ENTER", synced.getJSONObject("geofence").getString("action"));
        await(() -> !wakeLockHeld());
        // After a successful sync, no location remains stored.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void withoutAutoSyncTheLocationStaysAndTheTaskStillStops() throws Exception {
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
        deliverEnter("home");
        assertTrue(wakeLockHeld());
        // One second of simulated time is enough for the task to stop when no sync happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(wakeLockHeld());
        assertEquals(1, stored().size());
        assertEquals("home", stored().get(0).getJson().getJSONObject("geofence").getString("identifier"));
        // With autoSync off, nothing is posted and the row stays.
        assertTrue(server.bodies().isEmpty());
    }

    @Test
    public void unknownGeofenceStoresNothingAndTheTaskStillStops() throws Exception {
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
        // elsewhere was never added, so no location is stored, yet a task is still started and
        // later stopped.
        deliverEnter("elsewhere");
        assertTrue(stored().isEmpty());
        assertTrue(wakeLockHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(wakeLockHeld());
    }

    @Test
    public void persistSubscriberGetsNothingWhileThePluginCheckRefuses() throws Exception {
        PersistSubscriber subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // Expects no PersistEvent and an empty store after one second of simulated time, with
            // the lock released.
            deliverEnter("home");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(received.isEmpty());
            assertTrue(stored().isEmpty());
            assertFalse(wakeLockHeld());
        } finally {
            // Unregistered in finally because the default EventBus is process-wide and would
            // otherwise keep this subscriber.
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
