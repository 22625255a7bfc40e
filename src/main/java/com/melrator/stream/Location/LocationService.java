/*
 * Runs once per creation to find which event, if any, the user is at. onCreate clears the in-event
 * flag when neither GPS nor network location is enabled. Otherwise it asks for a single low-power
 * location, reverse-geocodes it to save the user's country, then passes it to lookupEvent.
 * lookupEvent queries the event service with the coordinates; when the first event belongs to a
 * fixed organization id, it stores the event in preferences and posts it on the Otto bus, and
 * otherwise it clears the flag. Each outcome except the disabled-provider branch ends with
 * stopSelf(), and onDestroy unsubscribes every request held in subscriptions.
 */
package com.melrator.stream.Location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.google.android.gms.location.LocationRequest;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.Event;
import com.melrator.stream.Model.EventList;
import com.melrator.stream.Utils.AppPreferences;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;
import rx.android.schedulers.AndroidSchedulers;

import rx.Observer;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationService extends Service {

    /**
     * Holds both the location request and the event request, so onDestroy can cancel whichever is
     * still running.
     */
    CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        LocationManager locationManager = (LocationManager) StreamApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);


        // With both providers off, no request is made and the service is not stopped here.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            AppPreferences.setInEventFlag(false);
        }
        else
        {
            // Asks for one update at low-power priority; the 100 ms interval only affects how soon
            // that single fix is requested.
            LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER)
                    .setNumUpdates(1)
                    .setInterval(100L);

            ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(StreamApplication.getAppContext());

            subscriptions.add(locationProvider
                    .getUpdatedLocation(request)
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<Location>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            AppPreferences.setInEventFlag(false);
                            stopSelf();
                        }

                        @Override
                        public void onNext(Location location) {

                            //set the users country
                            try {
                                Geocoder geocoder;
                                // Locale.US makes the stored country name English regardless of
                                // the device language.
                                geocoder = new Geocoder(StreamApplication.getAppContext(), Locale.US);
                                // At most one address is requested; its country name is saved only
                                // when it is non-empty.
                                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                                if (addresses != null && addresses.size() > 0){
                                    String country = addresses.get(0).getCountryName();
                                    if (country != null && country.length() > 0) {
                                        AppPreferences.setCountry(country);
                                    }
                                }
                            } catch (IOException ioException) {

                            }

                            // Runs even if geocoding failed or found no country, so the event
                            // lookup does not depend on it.
                            lookupEvent(location);
                        }

                    }));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return 1; //start sticky
    }

    private void lookupEvent(Location location)
    {

        // Latitude and longitude are sent as decimal strings. Results are observed on the main
        // thread, where the bus post and stopSelf run.
        subscriptions.add(ServiceClient.getInstance().getEventService().getEvent(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EventList>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        AppPreferences.setInEventFlag(false);
                        stopSelf();
                    }

                    @Override
                    public void onNext(EventList eventList) {

                        // Only the first event in the list is considered.
                        Event event = eventList.getEvents()[0];

                        // Compared against one fixed organization id; an event from any other
                        // organization clears the flag.
                        if (event != null && event.getOrganizationId().equals("29b62ba0-1815-45f4-9d4b-d2f5a1bfd4b3")) {
                            // Stores the in-event state with the event id before announcing the
                            // event to bus subscribers.
                            AppPreferences.setInEvent(true, event.getId());
                            OttoBusProvider.getInstance().post(event);
                        }
                        else
                            AppPreferences.setInEventFlag(false);

                        stopSelf();
                    }
                }));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels any pending location or event request so its callbacks do not run after
        // destruction.
        subscriptions.unsubscribe();
        subscriptions = null;
    }
}
