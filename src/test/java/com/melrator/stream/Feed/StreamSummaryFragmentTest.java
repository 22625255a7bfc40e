/*
 * Before each test, a streamer with a fresh username and a live stream titled "Ride along" are
 * created on BackendServer. openEnded opens the main screen and taps the stream's card through
 * Watching.tapStreamCard, ending the stream through the kill call it passes in. It then waits
 * until summary finds a resumed StreamSummaryFragment. One test fills the stream with a place and
 * a like and checks the stats, the likers row and the full-screen map. The other leaves both out
 * and checks the empty texts and that the map does nothing.
 */
package com.melrator.stream.Feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Playback.Watching;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The summary of an ended stream (StreamSummaryFragment, opened from its card): stats, the row of
 * likers, and the map that opens FullscreenMapActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSummaryFragmentTest extends AppTestBase {

    private BackendServer.User streamer;
    private BackendServer.Stream stream;

    @Before
    public void liveStream() {
        // The System.nanoTime suffix gives each run of this setup a username of its own.
        streamer = server.addUser("sum_streamer_" + System.nanoTime(), "secret", 0);
        stream = server.createLiveStream(streamer.id, "Ride along");
    }

    @Test
    public void endedStreamShowsStatsLikersAndItsPlaceOnTheMap() {
        // A place is registered near the coordinates sent next; the location text then reads the
        // place's first two names, "Lisbon, Lisboa".
        server.addPlace("Lisbon", "Lisboa", "Portugal", 38.72, -9.14);
        // The coordinates are sent as strings in the update body.
        Watching.call(server, streamer, "PUT", "/v1/stream/" + stream.id, "{\"latitude\":\"38.7\",\"longitude\":\"-9.1\"}");
        BackendServer.User fan = server.addUser("sum_fan", "secret", 0);
        Watching.call(server, fan, "PUT", "/v1/stream/like/" + stream.id, "{\"likes\":1}");

        MainActivity main = openEnded();
        View summary = summary(main).getView();
        assertEquals(streamer.username, text(summary, R.id.value_username));
        assertEquals("\"Ride along\"", text(summary, R.id.value_title));
        assertEquals("1", text(summary, R.id.stream_likes));
        assertEquals("Lisbon, Lisboa", text(summary, R.id.location_tv));
        // The likers row fills in after the summary is shown, so it is waited for rather than read
        // at once.
        MainLooper.waitUntil("the likers row", () -> shownText(summary, "@sum_fan") != null);

        map(summary).performClick();
        // The map tap starts FullscreenMapActivity; the test builds that activity from the started
        // intent.
        Intent fullscreen = shadowOf(main).getNextStartedActivity();
        assertEquals(FullscreenMapActivity.class.getName(), fullscreen.getComponent().getClassName());
        FullscreenMapActivity big = Robolectric.buildActivity(FullscreenMapActivity.class, fullscreen).setup().get();
        assertEquals("Lisbon, Lisboa", ((TextView) big.findViewById(R.id.location_tv)).getText().toString());
        LatLng target = ((SupportMapFragment) big.getSupportFragmentManager().findFragmentById(R.id.stream_map))
                .getMap().getCameraPosition().target;
        // The camera centres on the stream's own coordinates, 38.7 and -9.1, not the place's 38.72
        // and -9.14.
        assertEquals(38.7, target.latitude, 1e-9);
        assertEquals(-9.1, target.longitude, 1e-9);
    }

    @Test
    public void summaryWithoutPlaceOrLikesSaysSoAndItsMapStays() {
        MainActivity main = openEnded();
        View summary = summary(main).getView();
        // Without a place, loc_not_available is shown and location_tv is hidden.
        assertEquals(View.VISIBLE, summary.findViewById(R.id.loc_not_available).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.location_tv).getVisibility());
        assertNotNull(shownText(summary, "No likes yet"));

        map(summary).performClick();
        // With no location, a tap on the map starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** From the start: the stream ends after the live list has loaded, then its card is tapped. */
    private MainActivity openEnded() {
        MainActivity main = Watching.tapStreamCard(streamer.username,
                () -> Watching.call(server, streamer, "PUT", "/v1/stream/kill/" + stream.id, null));
        // The wait ends only when the summary fragment is resumed.
        MainLooper.waitUntil("the summary", () -> summary(main) != null);
        return main;
    }

    private static Fragment summary(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a resumed StreamSummaryFragment counts; until one is resumed this returns null
            // and the wait in openEnded keeps polling.
            if (f instanceof StreamSummaryFragment && f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    private static View map(View summary) {
        // The view that takes the tap is the first child of map_container.
        return ((ViewGroup) summary.findViewById(R.id.map_container)).getChildAt(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
