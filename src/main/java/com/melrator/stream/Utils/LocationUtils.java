/*
 * Keeps one process-wide LocationTracker that stores the latest fix from a LocationFetcher and
 * hands it out only while the publish-location preference is on. The tracker is created on the
 * first getLocation or startLocationUpdates call and keeps that call's Context. getLocation
 * returns null until startLocationUpdates has delivered a fix. isLocationEnabled checks the system
 * setting on its own.
 */
package com.melrator.stream.Utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.melrator.stream.Location.LocationFetcher;

public class LocationUtils
{
    private static LocationTracker tracker;

    private static LocationTracker getTracker(Context context)
    {
        if(tracker != null){
            return tracker;
        }

        tracker = new LocationTracker(context);
        return tracker;
    }

    public static Location getLocation(Context context)
    {
        tracker = getTracker(context);

        return tracker.getLastLocation();
    }

    public static void startLocationUpdates(Context context){
        tracker = getTracker(context);
        tracker.startUpdates();
    }

    public static boolean isLocationEnabled(Context context){

        // On KitKat and later any LOCATION_MODE other than off counts as enabled; older versions
        // count location as enabled when the allowed-providers string is non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            int locationMode = 0;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // A missing setting is treated as disabled.
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }else{
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static class LocationTracker{
        private LocationFetcher finder;
        private LocationFetcher.LocationCallback listener;
        private Context context;
        private Location lastLocation;

        private LocationTracker(final Context context){
            this.context = context;
            finder = new LocationFetcher();
            listener = new LocationFetcher.LocationCallback()
            {
                @Override
                public void onLocationFound(Location location)
                {
                    lastLocation = location;
                }

                @Override
                public void onTimeout()
                {
                    // A timeout clears the stored fix, so getLocation returns null rather than an
                    // older position.
                    lastLocation = null;
                }
            };
        }

        private void startUpdates()
        {
            finder.start(context, listener);
        }

        private Location getLastLocation()
        {
            // The preference is checked on each read, not when a fix is stored, so toggling it
            // takes effect at once.
            if(!AppPreferences.getPublishLocation().booleanValue())
            {
                return null;
            }

            return lastLocation;
        }
    }
}
