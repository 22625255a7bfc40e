/*
 * Gets a single location fix from whichever of the GPS and network providers answers first, with a
 * 20-second timeout. start() records the callback, resets lastLocation, posts timeoutTask on a new
 * Handler and registers a listener for each enabled provider. The first fix from either listener
 * is stored, passed to onLocationFound, and unregisters both listeners. If timeoutTask runs while
 * lastLocation is still null, it calls onTimeout and unregisters them instead. The callback,
 * handler and lastLocation are shared by all three paths, so start() must run before any of them
 * fire.
 */
package com.melrator.stream.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

public class LocationFetcher
{
    /**
     * Null from each start() until a fix arrives; timeoutTask reads it to decide whether to report
     * a timeout.
     */
    private Location lastLocation;
    private LocationManager locationManager;
    private LocationCallback callback;
    private boolean gpsEnabled ;
    private boolean networkEnabled ;
    private Handler handler;

    //listen for GPS location updates
    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before the callback runs, so a later timeoutTask run sees a fix and stays
            // silent.
            lastLocation = location;
            callback.onLocationFound(location);
            // Both listeners are removed, so the network provider also stops once GPS reports, and
            // the other way round.
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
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
    };

    //listen for network location updates
    private LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            callback.onLocationFound(location);
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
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
    };

    //fire a task when the timeout elapses
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            // Drops any other pending posts of this task on the handler.
            handler.removeCallbacks(timeoutTask);

            //timeout if location is still null
            if (lastLocation == null) {
                callback.onTimeout();
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);
            }
        }
    };

    //start listening for location updates
    public boolean start(Context context, LocationCallback callback)
    {
        this.callback = callback;
        // Cancels the timeout from a previous start() so it cannot fire against the new request.
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
        lastLocation = null;
        // new Handler() binds to the calling thread's Looper, so start() needs a thread that has
        // one, such as the main thread.
        handler = new Handler();
        // 20000 ms is 20 seconds. The task is posted before the provider check, so onTimeout is
        // still delivered after 20 s when start() returns false.
        handler.postDelayed(timeoutTask, 20000);

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // If the check throws, the flag keeps its value from an earlier start(), or false on the
        // first call.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {}

        if (!gpsEnabled && !networkEnabled) {
            return false;
        }
        else
        {
            if (gpsEnabled) {
                // Minimum time 0 ms and minimum distance 0 m, so every update is delivered; the
                // first one ends the request.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            }

            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            }
            return true;
        }
    }

    /**
     * Implemented by callers to receive either the fix or the timeout for a start() call.
     */
    public abstract static class LocationCallback
    {
        public abstract void onTimeout();
        public abstract void onLocationFound(Location location);
    }
}
