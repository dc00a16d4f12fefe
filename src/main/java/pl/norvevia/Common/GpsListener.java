/*
 * Connects the platform LocationManager to a single callback. startLocationUpdates registers this
 * object with each enabled provider, onLocationChanged forwards every update unchanged, and
 * stopLocationUpdates unregisters it. getLastKnownLocation can be called at any time to pick the
 * most recent cached fix. A missing location permission is logged, not thrown.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Location updates of every enabled provider, every Global.GpsReadoutInterval seconds, handed to
 * the callback.
 */
public class GpsListener implements LocationListener {
    private static final String TAG = "KOIOS_CONTROL_GPS";

    public interface GpsListenerCallbackInterface {
        void onUpdateLocation(Location location);
    }

    private final LocationManager locationManager;
    private final GpsListenerCallbackInterface callback;

    public GpsListener(Context context, GpsListenerCallbackInterface callback) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
    }

    /**
     * May be called again; the earlier requests are replaced.
     */
    public void startLocationUpdates() {
        try {
            // Removing first drops registrations for providers that were enabled before but are
            // not now.
            locationManager.removeUpdates(this);
            for (String provider : locationManager.getProviders(true)) {
                // Seconds become milliseconds, e.g. 15 gives 15000 ms. A minimum distance of 0
                // means movement never filters updates, and the updates arrive on the main thread.
                locationManager.requestLocationUpdates(provider, Global.GpsReadoutInterval * 1000L, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    /**
     * The newest last known fix of the providers, or null.
     */
    public Location getLastKnownLocation() {
        Location result = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Fixes are compared only by time, so a newer network fix wins over an older GPS
                // fix whatever their accuracy.
                if (location != null && (result == null || location.getTime() > result.getTime())) {
                    result = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
        return result;
    }

    @Override
    public void onLocationChanged(Location location) {
        callback.onUpdateLocation(location);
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
