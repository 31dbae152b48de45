/*
 * Holds one process-wide instance, made lazily by getInstance around the application context's
 * LocationManager. connect subscribes to the passive provider on the main looper, and each
 * reported fix replaces mLocation. getLastFusedLocation then compares that fix with every
 * provider's last known location by timestamp and returns the newest. It works without connect
 * too, using last known fixes alone. disconnect stops the updates that connect started.
 */
package cc.grizzly.knips.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the newest location the device reports while connected, from the location manager's
 * passive provider, and falls back to the providers' last known locations.
 */
public class KnipsLocationListener implements LocationListener {

    /**
     * Created on the first getInstance call; synchronized so two threads cannot each build one.
     */
    private static KnipsLocationListener mInstance;

    private final LocationManager mLocationManager;
    private Location mLocation;

    public static synchronized KnipsLocationListener getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new KnipsLocationListener(context);
        }
        return mInstance;
    }

    public KnipsLocationListener(Context context) {
        // Uses the application context so the instance kept in the static field holds no activity.
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void connect() {
        try {
            // The passive provider only passes on fixes that something else requested, at most one
            // each 60000 ms and with no minimum distance. Without location permission the
            // SecurityException is logged and no updates arrive.
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        mLocationManager.removeUpdates(this);
    }

    /**
     * The newest of the reported and the last known locations, or null when none is known.
     */
    public Location getLastFusedLocation() {
        Location best = mLocation;
        // Passing false includes disabled providers, whose last known fixes may still be newest.
        for (String provider : mLocationManager.getProviders(false)) {
            try {
                Location l = mLocationManager.getLastKnownLocation(provider);
                // Only a strictly newer time wins, so on a tie the earlier candidate stays. For
                // example, a reported fix at 1000 ms loses to a last known fix at 1500 ms.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // A provider the app may not read is skipped, and the loop goes on with the rest.
                e.printStackTrace();
            }
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called on the main looper given in connect.
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
