/*
 * Drives VideoFragment's live playback with the LibVLC player that the test runtime exposes. Tests
 * open a stream through Watching, then change its state by calling the backend as the streamer
 * (pause, resume, kill) or raise player errors directly. They check the spinner, the overlay text,
 * the player's playing state and, in landscape, the error dialog. lastPlayer picks the newest
 * player, so after a recreate or a reopen the test talks to the current one.
 */
package com.melrator.stream.Playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrator.stream.R;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

import backend.BackendServer;

/**
 * Watching live: VideoFragment plays the stream's address through LibVLC; the player's events and
 * the stream's state from the event feed drive the spinner and the overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest extends AppTestBase {

    /**
     * A fresh live stream for each test, opened by Watching.watch.
     */
    private BackendServer.User streamer;
    private BackendServer.Stream stream;

    @Before
    public void liveStream() {
        // Playback is only offered on ARM devices, so this must precede opening the player.
        Watching.armDevice();
        streamer = server.addUser("video_streamer_" + System.nanoTime(), "secret", 0);
        stream = server.createLiveStream(streamer.id, "On air");
    }

    @Test
    public void playsTheStreamAndFollowsItsStateFromTheFeed() {
        PlaybackActivity player = Watching.watch(streamer.username);
        // The newest player is the one the fragment just created; its media must be the stream's
        // RTMP address.
        MediaPlayer vlc = lastPlayer();
        assertEquals(stream.rtmpUrl, vlc.getMedia().getUri().toString());
        MainLooper.waitUntil("the spinner to go", () -> player.findViewById(R.id.watchProgressBar).getVisibility() != View.VISIBLE);
        assertTrue(vlc.isPlaying());
        // Normal speed, 1.0, with no catch-up or slow-down.
        assertEquals(1.0f, vlc.getRate(), 0f);
        assertEquals(View.GONE, overlay(player).getVisibility());
        // The count of 1 is this viewer alone.
        assertEquals("1", text(player, R.id.text_watch));
        // the viewer count shows the cards' viewer image, and the flag box its word with no number
        assertEquals(Arrays.asList(R.drawable.ic_eye, R.drawable.ic_heart, R.drawable.ic_eye, R.drawable.ic_eye),
                countImages(player.getWindow().getDecorView(), R.id.text_watch, R.id.details_likes, R.id.watch_current, R.id.watch_total));
        assertNull(shownText(player.findViewById(R.id.button_flag_box), "1"));

        // Setting live to false as the streamer pauses the stream: the player stops and the paused
        // overlay shows.
        Watching.call(server, streamer, "PUT", "/v1/stream/" + stream.id, "{\"live\":false}");
        MainLooper.waitUntil("the paused overlay", () -> overlay(player).getVisibility() == View.VISIBLE);
        assertEquals("The stre.am is paused", overlay(player).getText().toString());
        assertFalse(vlc.isPlaying());

        // Live again: the overlay hides and playback resumes on the same player.
        Watching.call(server, streamer, "PUT", "/v1/stream/" + stream.id, "{\"live\":true}");
        MainLooper.waitUntil("playing again", () -> overlay(player).getVisibility() == View.GONE && vlc.isPlaying());

        // A kill ends the stream for good; the overlay stays visible with the ended text.
        Watching.call(server, streamer, "PUT", "/v1/stream/kill/" + stream.id, null);
        MainLooper.waitUntil("the ended overlay", () -> "The stre.am has ended".contentEquals(overlay(player).getText()));
        assertEquals(View.VISIBLE, overlay(player).getVisibility());
        assertTrue(player.isStreamEnded());
    }

    @Test
    public void playerErrorsAreRetriedFiveTimesBeforeTheErrorOverlay() {
        PlaybackActivity player = Watching.watch(streamer.username);
        MediaPlayer vlc = lastPlayer();
        // Each of the first five errors is retried: the player is playing again and no overlay is
        // shown.
        for (int i = 0; i < 5; i++) {
            vlc.raiseEvent(MediaPlayer.Event.EncounteredError);
            MainLooper.settle(20);
            assertTrue("retry " + (i + 1) + " plays again", vlc.isPlaying());
        }
        assertEquals(View.GONE, overlay(player).getVisibility());

        // The sixth error is past the retry limit, so the error overlay shows and playback stops.
        vlc.raiseEvent(MediaPlayer.Event.EncounteredError);
        MainLooper.settle(20);
        assertEquals(View.VISIBLE, overlay(player).getVisibility());
        assertEquals("Playback encountered issues", overlay(player).getText().toString());
        assertFalse(vlc.isPlaying());
    }

    @Test
    public void playerErrorInLandscapeIsNamedInTheDialog() {
        PlaybackActivity player = Watching.watch(streamer.username);
        // The fragment is looked up before the recreate, and this same reference is used
        // afterward.
        VideoFragment video = (VideoFragment) player.getSupportFragmentManager().findFragmentByTag(VideoFragment.class.getName());
        // Adding the landscape qualifier, then recreating, gives the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        player.recreate();
        MainLooper.settle(50);
        // Fetched after the recreate so the errors reach the newest player.
        MediaPlayer vlc = lastPlayer();
        // Six errors: five retries plus the one that gives up, as in the portrait test.
        for (int i = 0; i < 6; i++) {
            vlc.raiseEvent(MediaPlayer.Event.EncounteredError);
            MainLooper.settle(20);
        }
        // In landscape the failure shows as a dialog titled "Stream Error".
        AlertDialog dialog = video.streamEndedDialog;
        assertTrue(dialog.isShowing());
        assertEquals("Stream Error", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void streamPausedWhenOpenedWaitsUntilItIsLiveAgain() {
        // The pause lands after the list has loaded but before the tap, so the player opens on a
        // stream that is already paused.
        PlaybackActivity player = Watching.watchAfter(streamer.username,
                () -> Watching.call(server, streamer, "PUT", "/v1/stream/" + stream.id, "{\"live\":false}"));
        MediaPlayer vlc = lastPlayer();
        assertFalse(vlc.isPlaying());
        assertEquals(View.VISIBLE, overlay(player).getVisibility());
        assertEquals("The stre.am is paused", overlay(player).getText().toString());

        Watching.call(server, streamer, "PUT", "/v1/stream/" + stream.id, "{\"live\":true}");
        MainLooper.waitUntil("playing", () -> vlc.isPlaying() && overlay(player).getVisibility() == View.GONE);
    }

    @Test
    public void sideBarOnlyInLandscapeAndChatHintReadable() {
        PlaybackActivity player = Watching.watch(streamer.username);
        EditText chat = (EditText) player.findViewById(R.id.chat_edit_text);
        // The chat hint's contrast must be at least 3 to be readable.
        assertTrue(contrast(chat.getCurrentHintTextColor(), chat) >= 3);
        VideoFragment video = (VideoFragment) player.getSupportFragmentManager().findFragmentByTag(VideoFragment.class.getName());
        // Portrait has no side bar.
        assertNull(video.getView().findViewById(R.id.bar_side));

        RuntimeEnvironment.setQualifiers("+land");
        player.recreate();
        MainLooper.settle(50);
        // The fragment reference is now attached to the new activity, and its landscape view has
        // the side bar and the profile image.
        assertNotSame(player, video.getActivity());
        assertNotNull(video.getView().findViewById(R.id.bar_side));
        assertNotNull(video.getView().findViewById(R.id.image_profile));
    }

    static MediaPlayer lastPlayer() {
        // Throws IndexOutOfBoundsException when no player exists yet.
        List<MediaPlayer> players = MediaPlayer.getLivePlayers();
        return players.get(players.size() - 1);
    }

    static TextView overlay(PlaybackActivity player) {
        return (TextView) player.findViewById(R.id.player_overlay);
    }

    static String text(PlaybackActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }
}
