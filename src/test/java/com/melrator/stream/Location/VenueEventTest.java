/*
 * Checks venue check-in through LocationService. MainActivity's start queues a service intent,
 * runLocationService() builds that service from the intent and feeds it one GPS fix, and the tests
 * read AppPreferences for the in-event flag and event id. The partner test continues through the
 * capture screen and PreviewActivity to show that an uploaded clip carries the event id. The other
 * test covers a non-partner event, a start that asks for no location, and having no provider
 * enabled.
 */
package com.melrator.stream.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.melrator.stream.Camera.CaptureRig;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Playback.PreviewActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.BackendServer;

/**
 * Venue events: the app's start (GooglePlusActivity.onResume) starts LocationService, which takes
 * one location, asks the backend for an event there and checks the app in when the event's
 * organisation is the app's partner; the capture screen then offers clips only, and clips carry
 * the event.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueEventTest extends AppTestBase {

    /**
     * Organisation id the tests treat as the app's partner. An event created under a different id
     * is shown not to check the app in.
     */
    static final String PARTNER = "29b62ba0-1815-45f4-9d4b-d2f5a1bfd4b3";

    /** Android creates the service the app started; the device then reports where it is. */
    static ServiceController<LocationService> runLocationService(double lat, double lng) {
        // Takes the intent the app itself started, so the service receives the same extras. The
        // assertion fails at once if some other service was started first.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // The service is created and started before the fix is simulated, so the location arrives
        // while it is running.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        return service;
    }

    /**
     * Scans every clip on the backend and returns the first one belonging to the user, or null if
     * none exists yet, which is what the waitUntil below polls for.
     */
    static BackendServer.Clip clipOf(BackendServer.User user) {
        for (BackendServer.Clip c : server.clips.values()) {
            if (user.id.equals(c.userId)) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void atAPartnersEventTheAppChecksInAndClipsCarryTheEvent() throws Exception {
        BackendServer.Event fest = server.addEvent(PARTNER, "Harbour Fest", 45.5, -73.25, 2);
        BackendServer.User goer = server.addUser("venue_goer", "secret", 0);
        signIn("venue_goer", "secret");
        CaptureRig.install();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fix lies about 0.001 degrees from the event's point in each axis, and the test
        // expects this to still count as being at the event.
        ServiceController<LocationService> service = runLocationService(45.501, -73.251);
        MainLooper.waitUntil("the check-in", AppPreferences::isInEvent);
        assertEquals(fest.id, AppPreferences.getEventId());
        // The service stops itself once its single lookup is done.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        CaptureRig capture = CaptureRig.open(main, R.id.nav_stre_am);
        // With the app checked in, the capture screen shows the clip-upload offer.
        assertNotNull(shownText(capture.activity().getWindow().getDecorView(), "Upload a clip to the big screens!"));
        capture.close();

        // An empty temporary file is enough to serve as PreviewActivity's video_location.
        // deleteOnExit removes it when the test JVM exits.
        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("video_location", clip.getPath());
        PreviewActivity previewActivity = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        previewActivity.findViewById(R.id.next).performClick();
        // Tapping next uploads asynchronously, so the test waits for the clip on the backend
        // before reading its event id.
        MainLooper.waitUntil("the clip on the server", () -> clipOf(goer) != null);
        assertEquals(fest.id, clipOf(goer).eventId);
    }

    @Test
    public void anotherOrganisationsEventOrNoLocationLeavesTheAppOutOfEvents() {
        // An event at exactly the reported position, but under another organisation's id.
        server.addEvent("5d1e0c44-0000-4000-8000-000000000001", "Street Market", 10.0, 20.0, 2);
        RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Starting already in an earlier event shows that the lookup actively clears the flag and
        // id, not just leaves them unset.
        AppPreferences.setInEvent(true, "an-earlier-event");

        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<LocationService> service = runLocationService(10.0, 20.0);
        // The service stopping itself marks the end of the lookup, since no check-in is expected
        // to change the preferences here.
        MainLooper.waitUntil("the lookup done", () -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(AppPreferences.isInEvent());
        assertNull(AppPreferences.getEventId());

        // The next start within five minutes asks for no location.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // With both providers disabled, creating the service alone, without startCommand, must
        // already take the app out of the event.
        AppPreferences.setInEvent(true, "an-earlier-event");
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildService(LocationService.class).create();
        assertFalse(AppPreferences.isInEvent());
    }
}
