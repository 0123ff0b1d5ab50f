/*
 * Drives the library end to end inside one Robolectric test. It points the persisted config at a
 * local BackendServer, adds two geofences, enqueues three commands and prints the INFO and ERROR
 * lines they log. It then has an ENTER for home delivered while a Printer on the default EventBus
 * prints what is posted, lists the stored locations, syncs them and prints the counts and the
 * licence check. Each step reads the SharedPreferences and database state the earlier steps left,
 * so their order matters.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.command.CommandRunner;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.verify.LicenseVerifier;
import com.dorbefen.tslocationmanager.Application;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import backend.BackendServer;
import playservices.GeofenceDelivery;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library in an app, with Robolectric as the Android host: the app's calls, Play services' geofence
 * delivery (stubs/playservices) and the app's backend (stubs/backend). It prints what the library does.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerExample {
    /**
     * The Robolectric application; every library singleton keys its instance on this application
     * context, so all calls below reach the same config and database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Prints the TSLocation and GeofenceEvent objects posted to the default EventBus, but only
     * after an instance is registered further down.
     */
    public static class Printer {
        @Subscribe public void onLocation(TSLocation location) {
            System.out.println("EventBus: location " + location);
        }
        @Subscribe public void onGeofence(GeofenceEvent event) {
            System.out.println("EventBus: geofence " + event.getGeofence().getIdentifier() + " " + event.getAction());
        }
    }

    /**
     * Polls the condition up to 500 times. Each round advances the main looper by 20 ms of
     * simulated time and sleeps 10 ms of real time so pool threads can progress. It returns after
     * the last round even if the condition never held, after about 5 s of wall time.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Keeps only the INFO and ERROR lines logged under TSLog.TAG, trimmed and indented, so the
     * count that waitFor checks ignores every other level.
     */
    private static List<String> queueLog() {
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().filter(l -> l.type == Log.INFO || l.type == Log.ERROR)
                .map(l -> "  " + l.msg.trim()).collect(Collectors.toList());
    }

    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer();
        // Merges the url, autoSync false and params into the persisted config; sync later copies
        // each params key, here device, to the top level of the POST body.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                .put("url", server.url("/locations")).put("autoSync", false).put("params", new JSONObject().put("device", "example")));
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);

        // Unless the config has enabled set to true, addGeofences only stores both rows and calls
        // onSuccess before it returns, so added.get() does not wait on Play services.
        CompletableFuture<String> added = new CompletableFuture<>();
        bgGeo.addGeofences(Arrays.asList(
                new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5017).setLongitude(-73.5673).setRadius(200f).build(),
                new TSGeofence.Builder().setIdentifier("office").setLatitude(45.5088).setLongitude(-73.5540).setRadius(150f).build()),
                new TSCallback() {
                    @Override public void onSuccess() { added.complete("stored"); }
                    @Override public void onFailure(String error) { added.complete("failed: " + error); }
                });
        System.out.println("addGeofences(home, office): " + added.get());

        String stop = Application.ibGnl("");
        // Three single-element command arrays are queued in order: the value from
        // Application.ibGnl, the literal nope, and that value again.
        CommandRunner.enqueue(context, new JSONArray(Arrays.asList(
                new JSONArray().put(stop), new JSONArray().put("nope"), new JSONArray().put(stop))));
        // Waits for at least four INFO or ERROR lines, or for waitFor to give up, before it prints
        // them and the enabled flag.
        waitFor(() -> queueLog().size() >= 4);
        System.out.println("command queue [stop], [\"nope\"], [stop] logged:\n" + String.join("\n", queueLog()));
        System.out.println("tracking enabled after the queue: " + TSConfig.getInstance(context).getEnabled());

        // Registered before the delivery, so events posted while it runs are printed.
        EventBus.getDefault().register(new Printer());
        Location location = new Location("fused");
        location.setLatitude(45.5018);
        location.setLongitude(-73.5672);
        location.setTime(System.currentTimeMillis());
        System.out.println("Play services delivers ENTER home:");
        // The PendingIntent targets GeofenceBroadcastReceiver, the same one the library registers
        // its geofences with.
        GeofenceDelivery.deliver(context, bgGeo.getGeofencePendingIntent(), Geofence.GEOFENCE_TRANSITION_ENTER, location, "home");
        // Runs the tasks already queued on the main looper, so work posted during the delivery
        // finishes before the stored locations are read.
        shadowOf(Looper.getMainLooper()).idle();

        for (LocationModel stored : LocationStore.getInstance(context).all()) {
            System.out.println("stored: " + stored.getJson());
        }
        CompletableFuture<String> synced = new CompletableFuture<>();
        // The callback runs on a library pool thread; the CompletableFuture carries the result
        // back to this thread.
        bgGeo.sync(new TSSyncCallback() {
            @Override public void onSuccess(List<LocationModel> locations) { synced.complete(locations.size() + " location(s) synced"); }
            @Override public void onFailure(String error) { synced.complete("sync failed: " + error); }
        });
        waitFor(synced::isDone);
        // After a 2xx response sync deletes exactly the rows it sent, so the last count drops to
        // zero unless a location was stored meanwhile. After a failure the rows stay, and the
        // count equals the number of stored lines printed above.
        System.out.println(synced.get() + "; bodies the server received (printed above): " + server.bodies().size()
                + "; locations stored now: " + LocationStore.getInstance(context).all().size());

        System.out.println("licence check: " + (LicenseVerifier.isValid(context) ? "valid" : "refused"));
        server.stop();
    }
}
