/*
 * Exercises the player's like and follow controls against the test backend. A signed-in viewer
 * likes the stream, sees another user's like raise the count, takes the like back and follows the
 * streamer. A signed-out viewer who taps like gets the login dialog and changes nothing. Each test
 * opens the live stream set up before it through Watching.watch, then checks both the views and
 * the server's records.
 */
package com.melrator.stream.Playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Liking a stream and following its streamer from the player. */
@RunWith(RobolectricTestRunner.class)
public class LikeAndFollowTest extends AppTestBase {

    /**
     * Set up afresh before each test, so every test starts with a live stream that has no likers.
     */
    private BackendServer.User streamer;
    private BackendServer.Stream stream;

    @Before
    public void liveStream() {
        // Must come before Watching.watch, since playback is only offered on ARM devices.
        Watching.armDevice();
        // The nanoTime suffix keeps each streamer's username distinct, so the card search in the
        // live list finds this one.
        streamer = server.addUser("like_streamer_" + System.nanoTime(), "secret", 0);
        stream = server.createLiveStream(streamer.id, "Like me");
    }

    @Test
    public void likesUnlikesAndFollowsFromThePlayer() {
        BackendServer.User viewer = server.addUser("like_viewer", "secret", 0);
        signIn("like_viewer", "secret");
        PlaybackActivity player = Watching.watch(streamer.username);
        View like = player.findViewById(R.id.button_like_box);

        like.performClick();
        // performClick only sends the request, so the test waits for the answer to select the
        // button before reading the server or the count.
        MainLooper.waitUntil("the own like", like::isSelected);
        assertTrue(stream.likers.contains(viewer.id));
        assertEquals("1", text(player, R.id.text_like));

        BackendServer.User fan = server.addUser("like_fan_" + System.nanoTime(), "secret", 0);
        // This like reaches the server from outside the app, so the count turning 2 shows the open
        // player picks up others' likes without any tap.
        Watching.call(server, fan, "PUT", "/v1/stream/like/" + stream.id, "{\"likes\":1}");
        MainLooper.waitUntil("the fan's like", () -> "2".equals(text(player, R.id.text_like)));
        assertTrue(like.isSelected());

        // A second tap on a selected like takes it back: the count drops from 2 to 1, and only the
        // viewer leaves the likers, not the fan.
        like.performClick();
        MainLooper.waitUntil("the like taken back", () -> !like.isSelected());
        assertEquals("1", text(player, R.id.text_like));
        assertFalse(stream.likers.contains(viewer.id));

        View follow = player.findViewById(R.id.button_subscribe);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        MainLooper.waitUntil("the follow", () -> "Subscribed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(viewer.following.contains(streamer.id));
        // Once the viewer follows, the button is hidden.
        assertEquals(View.GONE, follow.getVisibility());
    }

    @Test
    public void loggedOutViewerIsAskedToLogInToLike() {
        // No signIn here, so the player opens signed out, and the follow button is hidden.
        PlaybackActivity player = Watching.watch(streamer.username);
        assertEquals(View.GONE, player.findViewById(R.id.button_subscribe).getVisibility());

        player.findViewById(R.id.button_like_box).performClick();
        // A fixed settle, as there is no change on the server or in the count to wait for.
        MainLooper.settle(100);
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag("LoginSignupDialogFragment"));
        assertTrue(stream.likers.isEmpty());
        assertEquals("0", text(player, R.id.text_like));
    }

    private static String text(PlaybackActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }
}
