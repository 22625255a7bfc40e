// Stand-in for ReactiveLocationProvider (pl.charmas.android.reactivelocation) written for this
// project (called members only): location updates from android.location as an rx Observable.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {
    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    /**
     * Emits each location the request's provider reports (GPS for high accuracy, else the network
     * provider, whichever is enabled) and completes after the request's number of updates.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                String provider = provider(manager, request.getPriority());
                if (provider == null) {
                    subscriber.onError(new IllegalStateException("No location provider is enabled"));
                    return;
                }
                final LocationListener listener = new LocationListener() {
                    private int updates;

                    @Override
                    public void onLocationChanged(Location location) {
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }
                        subscriber.onNext(location);
                        if (++updates >= request.getNumUpdates()) {
                            manager.removeUpdates(this);
                            subscriber.onCompleted();
                        }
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
                try {
                    // This stub asks android.location's LocationManager for a single platform
                    // provider, passing no minimum distance, and never reads the request's fastest
                    // interval, smallest displacement or expiration; the library instead hands the
                    // whole LocationRequest to the fused location provider of Google Play
                    // services.
                    manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        manager.removeUpdates(listener);
                    }
                }));
            }
        });
    }

    private static String provider(LocationManager manager, int priority) {
        String[] order = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        for (String name : order) {
            if (manager.getAllProviders().contains(name) && manager.isProviderEnabled(name)) {
                return name;
            }
        }
        return null;
    }
}
