/*
 * Fires the library's registered PendingIntent as a geofence transition.
 */
package playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

/**
 * Stand-in for the device's Google Play services, which is absent here: it does Play services' part of a
 * geofence transition, sending the transition, the triggering geofences and location to the PendingIntent
 * that the library registered, with the extras that GeofencingEvent.fromIntent reads.
 */
public class GeofenceDelivery {
    public static void deliver(Context context, PendingIntent registered, int transition, Location location,
                               String... identifiers) throws PendingIntent.CanceledException {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            // Each fence is rebuilt as a 100 m circle around the triggering location that never
            // expires; only the request id matches what the library registered.
            Geofence fence = new Geofence.Builder().setRequestId(identifier)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), 100f)
                    .setTransitionTypes(transition).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        Intent fillIn = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        registered.send(context, 0, fillIn);
    }
}
