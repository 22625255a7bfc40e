/*
 * Each test drives the capture activity through helpers inherited from CaptureTestBase (goLive,
 * openCapture, streamOf, rig, call, watch). It then checks three things: the views, the static
 * CaptureBackend.streaming flag, and the server's record of the stream. Results that arrive on
 * their own time are polled with MainLooper.waitUntil. The two-hour and 61-second waits instead
 * move the main looper's virtual clock through its shadow, so they take no real time. The first
 * test reads back the bytes the server recorded using JavaCV's FFmpegFrameGrabber. It compares
 * sampled checksums to show the picture moves.
 */
package com.melrator.stream.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.testing.MainLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Going live from the capture screen and stopping: the stream is created on the backend
 * stand-in, the camera's frames and the microphone's sound go through the app's pipeline into
 * JavaCV's recorder at the address the server handed out, and the end shows the stream's stats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaRecorder.class, DeviceMediaMuxer.class, DeviceYuvImage.class})
public class CaptureActivityTest extends CaptureTestBase {

    @Test
    public void goLiveSendsCameraAndMicrophoneToTheServersAddress() throws Exception {
        CaptureActivity capture = goLive("cap_live");

        BackendServer.Stream stream = streamOf("cap_live");
        assertEquals(View.VISIBLE, capture.findViewById(R.id.live_bar).getVisibility());
        TextView timer = (TextView) capture.findViewById(R.id.timer_text);
        // The timer text is compared as a string; with zero-padded "mm:ss" text, lexical order
        // matches time order, so anything from "00:03" on means at least three seconds are shown.
        MainLooper.waitUntil("the timer to run", () -> timer.getText().toString().compareTo("00:03") >= 0);
        // Polling until more than 100,000 bytes are recorded gives the decoding below a stretch of
        // both video and sound to count.
        MainLooper.waitUntil("video and sound at the server", () -> server.recording(stream.id).length > 100_000);

        // The recorded bytes are copied to a temporary file because the grabber is constructed
        // from a File here; the file is deleted after the grabber stops.
        File flv = File.createTempFile("live", ".flv");
        Files.write(flv.toPath(), server.recording(stream.id));
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(flv);
        grabber.start();
        assertEquals("flv", grabber.getVideoCodecName());
        assertEquals("aac", grabber.getAudioCodecName());
        int pictures = 0;
        int sounds = 0;
        long firstPicture = -1;
        boolean moving = false;
        // Reads frames until grab returns null; one frame may carry an image, samples or both, so
        // pictures and sounds are counted with separate checks.
        for (Frame frame; (frame = grabber.grab()) != null; ) {
            if (frame.image != null) {
                long sum = checksum(frame);
                // moving turns true once any later picture's checksum differs from the first one;
                // on the first picture firstPicture is still -1, so that picture alone can never
                // set it.
                moving |= firstPicture >= 0 && sum != firstPicture;
                // Keeps only the first picture's checksum; later pictures leave it unchanged.
                firstPicture = firstPicture < 0 ? sum : firstPicture;
                pictures++;
            }
            if (frame.samples != null) sounds++;
        }
        grabber.stop();
        flv.delete();
        // The final bounds need at least 10 decoded pictures, a change between pictures, and at
        // least 10 sound frames.
        assertTrue("pictures " + pictures, pictures >= 10);
        assertTrue("the camera's picture changes from frame to frame", moving);
        assertTrue("sounds " + sounds, sounds >= 10);
    }

    @Test
    public void portraitAndIntelDevicesAreRefused() {
        CaptureActivity capture = openCapture("cap_refused", R.id.nav_stre_am);

        // With a tilt of 0, record must show the orientation warning in place of the controls
        // (ui_layout GONE), and got_it must bring the controls back.
        rig.tilt(0);
        capture.findViewById(R.id.record).performClick();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.orientation_warning_frame).getVisibility());
        assertEquals(View.GONE, capture.findViewById(R.id.ui_layout).getVisibility());
        capture.findViewById(R.id.got_it).performClick();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.ui_layout).getVisibility());

        // Tilting to 270 first rules out the orientation warning, so the toast below can only come
        // from the ABI check; x86_64 is listed before arm64-v8a and still causes the refusal.
        rig.tilt(270);
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "arm64-v8a"});
        capture.findViewById(R.id.record).performClick();
        assertEquals("Stre.aming is not currently compatible with Intel based devices.", ShadowToast.getTextOfLatestToast());

        // Settling for 500 ms gives any stray request time to reach the server before the test
        // checks that no stream was created for this user.
        MainLooper.settle(500);
        assertTrue(streamsOf("cap_refused").isEmpty());
        assertEquals(false, CaptureBackend.streaming);
    }

    @Test
    public void afterTwoHoursTheStreamAsksAndEndsWithoutAnAnswer() {
        CaptureActivity capture = goLive("cap_marathon");

        // idleFor runs every message the main looper has due within two hours of virtual time, so
        // the "Still there?" dialog appears without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        DialogFragment asked = (DialogFragment) capture.getSupportFragmentManager().findFragmentByTag("timerDialog");
        assertNotNull(asked);
        assertEquals("Still there?", ((TextView) asked.getDialog().findViewById(R.id.alertTitle)).getText().toString());
        // The question alone must not stop the stream; it is still live while the dialog is open.
        assertTrue(CaptureBackend.streaming);

        // Another 61 seconds with no answer must end the stream and replace the question with the
        // timed-out dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(false, CaptureBackend.streaming);
        Dialog ended = ShadowDialog.getLatestDialog();
        assertEquals("Stre.am Timed Out", ((TextView) ended.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void stopButtonEndsTheStreamWithItsStats() throws Exception {
        CaptureActivity capture = goLive("cap_stopper");
        BackendServer.Stream stream = streamOf("cap_stopper");
        // One viewer and one like from two new users go through the server's API, so the screen's
        // counts and the later stats must both read 1.
        watch(stream.id, tokenOfNewUser("cap_viewer", 0));
        call("PUT", "/v1/stream/like/" + stream.id, tokenOfNewUser("cap_liker", 0), "{\"likes\":1}");
        TextView viewers = (TextView) capture.findViewById(R.id.viewers_text);
        TextView likes = (TextView) capture.findViewById(R.id.likes_text);
        TextView timer = (TextView) capture.findViewById(R.id.timer_text);
        MainLooper.waitUntil("a viewer, a like and 5 s on the timer", () -> viewers.getText().toString().equals("1")
                && likes.getText().toString().equals("1") && timer.getText().toString().compareTo("00:05") >= 0);

        capture.findViewById(R.id.record).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to stop stre.aming?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button confirms, the stop and the stats dialog need a short settle
        // before they are checked.
        MainLooper.settle(200);

        assertEquals(false, CaptureBackend.streaming);
        DialogFragment stats = (DialogFragment) capture.getSupportFragmentManager().findFragmentByTag("statsDialog");
        View summary = stats.getDialog().getWindow().getDecorView();
        assertEquals("1", ((TextView) summary.findViewById(R.id.stats_likes)).getText().toString());
        assertEquals("1", ((TextView) summary.findViewById(R.id.stats_views)).getText().toString());
        // The stats duration is compared the same zero-padded lexical way and must be at least the
        // 5 s the timer had reached.
        assertTrue(((TextView) summary.findViewById(R.id.stats_duration)).getText().toString().compareTo("00:05") >= 0);
        ListView likers = (ListView) summary.findViewById(R.id.stats_like_users);
        // cap_liker is the only user who liked, so it must be the first item in the likers list.
        assertEquals("cap_liker", ((User) likers.getAdapter().getItem(0)).getUsername());
        // The server marks the publish end on its own time, so its state is polled rather than
        // asserted right away.
        MainLooper.waitUntil("the server to see the publish end", () -> "DISCONNECTED".equals(stream.state));

        summary.findViewById(R.id.stats_done).performClick();
        MainLooper.settle(100);
        assertEquals(View.VISIBLE, capture.findViewById(R.id.root_start_container).getVisibility());
    }

    @Test
    public void backStopsTheStreamAndLeaves() {
        CaptureActivity capture = goLive("cap_leaver");
        BackendServer.Stream stream = streamOf("cap_leaver");

        // onBackPressed is called directly; the confirm dialog must warn that going back stops the
        // stream, and confirming must both stop it and finish the activity.
        capture.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Going back will stop your current stream.", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.settle(200);

        assertEquals(false, CaptureBackend.streaming);
        assertTrue(capture.isFinishing());
        MainLooper.waitUntil("the server to see the publish end", () -> "DISCONNECTED".equals(stream.state));
    }

    @Test
    public void streamTheServerTerminatesEndsWithItsDialog() throws Exception {
        CaptureActivity capture = goLive("cap_killed");
        BackendServer.Stream stream = streamOf("cap_killed");
        // A second of settling lets the stream run before the server kills it with the token of a
        // user created with 1 as its last argument.
        MainLooper.settle(1000);

        call("PUT", "/v1/stream/kill/" + stream.id, tokenOfNewUser("cap_admin", 1), null);
        MainLooper.waitUntil("the stream to stop", () -> !CaptureBackend.streaming);

        Dialog ended = ShadowDialog.getLatestDialog();
        // A stream ended by the server must show the connectivity-lost error dialog, while the
        // server records the state as TERMINATED.
        assertEquals("Stream Error", ((TextView) ended.findViewById(R.id.title)).getText().toString());
        assertEquals("Internet connectivity was lost. Your stre.am has been stopped.",
                ((TextView) ended.findViewById(R.id.message)).getText().toString());
        assertEquals("TERMINATED", stream.state);
    }

    // Samples every seventh byte of the first image plane and folds them as sum * 31 + byte; e.g.
    // with limit 8, bytes 1 at index 0 and 2 at index 7 give (0*31+1)*31+2 = 33. The bytes are
    // signed and the sum may wrap, which is harmless because results are only compared for
    // equality.
    private static long checksum(Frame frame) {
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        long sum = 0;
        for (int i = 0; i < pixels.limit(); i += 7) {
            sum = sum * 31 + pixels.get(i);
        }
        return sum;
    }
}
