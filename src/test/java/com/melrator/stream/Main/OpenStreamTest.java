/*
 * Drives a stream card in the live list through the backend's stream states and checks what a tap
 * opens. While the stream is live or paused, the tap opens a PlaybackActivity intent carrying the
 * Stream. Once the stream is killed, it opens the StreamSummaryFragment, and on an x86_64 device
 * it shows a toast instead of any player. Server state is changed through Watching.call between
 * taps, and tap() takes each started intent off the queue so that the next tap is seen on its own.
 */
package com.melrator.stream.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.melrator.stream.Feed.StreamSummaryFragment;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Playback.PlaybackActivity;
import com.melrator.stream.Playback.Watching;
import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * A card of the live list fetches its stream (getStream) and opens the player while the stream is
 * live, paused or disconnected, and the summary once it has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenStreamTest extends AppTestBase {

    @Test
    public void cardOpensPlayerWhileLiveOrPausedAndSummaryOnceEnded() {
        // The device is prepared with Watching.armDevice first, in contrast with the x86_64 ABIs
        // of the refusal test below.
        Watching.armDevice();
        BackendServer.User streamer = server.addUser("open_streamer", "secret", 0);
        BackendServer.Stream stream = server.createLiveStream(streamer.id, "Open me");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.stream_recycler_view);
        MainLooper.waitUntil("the card", () -> Watching.card(list, "open_streamer") != null);

        Intent live = tap(main, list);
        assertEquals(PlaybackActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(stream.id, ((Stream) live.getSerializableExtra("stream")).getId());

        // Setting live to false gives a paused stream: the next tap still opens the player, and
        // the Stream it carries reads PAUSED.
        Watching.call(server, streamer, "PUT", "/v1/stream/" + stream.id, "{\"live\":false}");
        Intent paused = tap(main, list);
        assertEquals("PAUSED", ((Stream) paused.getSerializableExtra("stream")).getState());

        // After the kill the tap shows the summary inside this activity, and the null next intent
        // below confirms no activity was started.
        Watching.call(server, streamer, "PUT", "/v1/stream/kill/" + stream.id, null);
        Watching.card(list, "open_streamer").findViewById(R.id.stream_card_view).performClick();
        MainLooper.waitUntil("the summary", () -> summary(main) != null);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The summary shows the title in quotes.
        assertNotNull(shownText(summary(main).getView(), "\"Open me\""));
    }

    @Test
    public void playbackIsRefusedOnNonArmDevices() {
        // Only x86_64 is reported as supported, so the card tap must end in the refusal toast with
        // no activity started.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        BackendServer.User streamer = server.addUser("open_x86", "secret", 0);
        server.createLiveStream(streamer.id, "Not here");
        MainActivity main = Watching.tapStreamCard("open_x86");

        MainLooper.waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Playback is not currently compatible with Intel based devices.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static Intent tap(MainActivity main, RecyclerView list) {
        Watching.card(list, "open_streamer").findViewById(R.id.stream_card_view).performClick();
        // peek waits without taking the intent; get then removes it from the queue, so a later tap
        // is not mistaken for this one.
        MainLooper.waitUntil("the player to open", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static Fragment summary(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a resumed summary counts, so a fragment present in the manager but not yet
            // resumed does not end the wait early.
            if (f instanceof StreamSummaryFragment && f.isResumed()) {
                return f;
            }
        }
        return null;
    }
}
