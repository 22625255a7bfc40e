/*
 * Each test opens the capture screen through CaptureTestBase's helpers. It drives the screen with
 * clicks, synthetic touch events, rig tilts and a simulated GPS fix. It then checks the camera's
 * parameters, toasts, views and the server's stream record. Results that arrive later are polled
 * with MainLooper.waitUntil, and short settles let posted work run first. The touch and at helpers
 * build the multi-pointer MotionEvents for the pinch and the tap. The autopost test links social
 * accounts through Watching and forgets them in a finally block, so the links never outlive that
 * test.
 */
package com.melrator.stream.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.Playback.Watching;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.MainLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import com.twitter.sdk.android.core.StandInTwitterApi;
import com.twitter.sdk.android.core.models.Tweet;

import backend.BackendServer;

/**
 * The capture screen's tools around a stream: the snapshot, the camera controls, the stream's
 * location, and the chat, likes and viewers while live.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaRecorder.class, DeviceMediaMuxer.class, DeviceYuvImage.class})
public class CaptureBackendTest extends CaptureTestBase {

    @Test
    public void snapshotSavesTheNextFrameAsAJpegInTheCameraFolder() throws Exception {
        CaptureActivity capture = openCapture("cap_snapper", R.id.nav_stre_am);
        // Snapshots are expected in DCIM/Camera under public external storage; the test needs
        // exactly one file there afterwards.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

        capture.findViewById(R.id.button_snapshot).performClick();
        assertEquals("Snapshot saved to gallery", ShadowToast.getTextOfLatestToast());
        // A path reaching the media scanner marks the snapshot as written, so that is polled
        // before the folder is read.
        MainLooper.waitUntil("the saved picture to go to the media scanner",
                () -> ShadowMediaScannerConnection.getSavedPaths().size() == 1);

        assertEquals(1, folder.listFiles().length);
        File jpeg = folder.listFiles()[0];
        assertTrue(jpeg.getName().startsWith("stream") && jpeg.getName().endsWith(".jpeg"));
        BufferedImage picture = ImageIO.read(jpeg);
        // The saved JPEG must have the same width and height as the camera's preview size.
        Camera.Size size = rig.camera().getParameters().getPreviewSize();
        assertEquals(size.width, picture.getWidth());
        assertEquals(size.height, picture.getHeight());
        // Scans the middle row and counts pixels whose lowest ARGB byte (blue) is above 200.
        // Between 16 and 48 of them must be bright, so a row that is all dark or all bright fails.
        int bright = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            if ((picture.getRGB(x, picture.getHeight() / 2) & 0xff) > 200) bright++;
        }
        assertTrue("the camera's bar is in the picture: " + bright, bright >= 16 && bright <= 48);
    }

    @Test
    public void torchAndCameraSwitchWorkWhileLive() throws Exception {
        CaptureActivity capture = goLive("cap_switcher");
        BackendServer.Stream stream = streamOf("cap_switcher");

        capture.findViewById(R.id.button_torch).performClick();
        // The torch button must set the camera's flash mode to "torch", mark the button selected
        // and toast the new state.
        assertEquals("torch", rig.camera().getParameters().getFlashMode());
        assertTrue(capture.findViewById(R.id.button_torch).isSelected());
        assertEquals("Flash: On", ShadowToast.getTextOfLatestToast());

        // At least 50,000 bytes from the back camera must reach the server before switching, so
        // the video is known to flow first.
        MainLooper.waitUntil("video at the server", () -> server.recording(stream.id).length > 50_000);
        capture.findViewById(R.id.button_selfie).performClick();
        // Switching to selfie must reopen the camera with id 1, and switching back must reopen id
        // 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(capture.findViewById(R.id.button_selfie).isSelected());
        assertEquals("Selfie: On", ShadowToast.getTextOfLatestToast());
        // The length is taken just before the wait, so the wait needs 50,000 more bytes after the
        // switch; this shows the new camera feeds the same live stream.
        int before = server.recording(stream.id).length;
        MainLooper.waitUntil("the front camera's video at the server", () -> server.recording(stream.id).length > before + 50_000);
        assertTrue(CaptureBackend.streaming);

        capture.findViewById(R.id.button_torch).performClick();
        // In selfie mode the torch button is refused with a toast instead of changing the flash.
        assertEquals("Flash isn't compatible in selfie mode", ShadowToast.getTextOfLatestToast());

        MainLooper.settle(100);
        capture.findViewById(R.id.button_selfie).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Selfie: Off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinchZoomsTapFocusesAndAPortraitHoldWarns() {
        CaptureActivity capture = openCapture("cap_pincher", R.id.nav_stre_am);
        View preview = capture.previewView;

        long t = SystemClock.uptimeMillis();
        // The pointer index is shifted into the action bits so that ACTION_POINTER_DOWN | second
        // and ACTION_POINTER_UP | second refer to the second pointer, index 1.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        preview.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, at(300, 300)));
        preview.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, at(300, 300), at(400, 300)));
        // Each of the ten moves spreads the fingers 20 px further each way. At step 10 they are at
        // x = 100 and x = 600, 500 px apart after starting 100 px apart, which is where POINTER_UP
        // lifts them.
        for (int step = 1; step <= 10; step++) {
            preview.dispatchTouchEvent(touch(t, t + 10 + step * 20, MotionEvent.ACTION_MOVE,
                    at(300 - step * 20, 300), at(400 + step * 20, 300)));
        }
        preview.dispatchTouchEvent(touch(t, t + 300, MotionEvent.ACTION_POINTER_UP | second, at(100, 300), at(600, 300)));
        preview.dispatchTouchEvent(touch(t, t + 310, MotionEvent.ACTION_UP, at(100, 300)));
        // The pinch must raise the zoom above 0 without requesting autofocus.
        assertTrue("zoom " + rig.camera().getParameters().getZoom(), rig.camera().getParameters().getZoom() > 0);
        assertFalse(shadowOf(rig.camera()).hasRequestedAutoFocus());

        t = SystemClock.uptimeMillis();
        // A 50 ms tap at a single spot must request autofocus; calling the shadow's autofocus
        // callback then clears the pending request.
        preview.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, at(500, 300)));
        preview.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, at(500, 300)));
        assertTrue(shadowOf(rig.camera()).hasRequestedAutoFocus());
        shadowOf(rig.camera()).invokeAutoFocusCallback(true, rig.camera());
        assertFalse(shadowOf(rig.camera()).hasRequestedAutoFocus());

        // Tilt readings 0 through 4 leave the orientation warning hidden; the next reading, 5,
        // shows it, and 270 hides it again.
        for (int reading = 0; reading < 5; reading++) {
            rig.tilt(reading);
        }
        assertEquals(View.GONE, capture.findViewById(R.id.orientation_warning_frame).getVisibility());
        rig.tilt(5);
        assertEquals(View.VISIBLE, capture.findViewById(R.id.orientation_warning_frame).getVisibility());
        rig.tilt(270);
        assertEquals(View.GONE, capture.findViewById(R.id.orientation_warning_frame).getVisibility());
    }

    @Test
    public void locationToggleSendsWhereThePhoneIsAndShowsThePlace() throws Exception {
        // The simulated fix (41.1496, -8.6109) is near but not equal to Porto's registered point
        // (41.15, -8.61), and the place must still resolve to "Porto, Norte".
        server.addPlace("Porto", "Norte", "Portugal", 41.15, -8.61);
        CaptureActivity capture = openCapture("cap_traveller", R.id.nav_stre_am);
        // Location sharing is already selected on the pre-stream screen, so the stream goes live
        // with the location the fix supplies.
        assertTrue(capture.findViewById(R.id.button_location_pre_stream).isSelected());
        TextView place = (TextView) capture.findViewById(R.id.details_location);
        assertEquals("Determining location…", place.getText().toString());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.1496);
        here.setLongitude(-8.6109);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) capture.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        capture.findViewById(R.id.record).performClick();
        MainLooper.waitUntil("the stream to go live", () -> CaptureBackend.streaming);
        MainLooper.waitUntil("the place name", () -> place.getText().toString().equals("Porto, Norte"));
        assertEquals("Porto, Norte", ((TextView) capture.findViewById(R.id.notify_location_text)).getText().toString());
        BackendServer.Stream stream = streamOf("cap_traveller");
        // The server stores the latitude as the text of the simulated value.
        assertEquals("41.1496", stream.latitude);
        assertEquals("Porto", stream.city);

        // Turning location off while live must clear the latitude at the server, show "Location
        // not shared" and save false to AppPreferences. Turning it on again must bring the place
        // back.
        capture.findViewById(R.id.button_location).performClick();
        assertEquals("Location: Off", ShadowToast.getTextOfLatestToast());
        MainLooper.waitUntil("the location to be withdrawn", () -> stream.latitude == null);
        assertEquals("Location not shared", place.getText().toString());
        assertFalse(AppPreferences.getPublishLocation());

        capture.findViewById(R.id.button_location).performClick();
        assertEquals("Location: On", ShadowToast.getTextOfLatestToast());
        MainLooper.waitUntil("the place again", () -> place.getText().toString().equals("Porto, Norte"));
        assertEquals("Porto", stream.city);
    }

    @Test
    public void chatLikesAndViewersComeOverTheEventFeedWhileLive() throws Exception {
        CaptureActivity capture = goLive("cap_chatter");
        BackendServer.Stream stream = streamOf("cap_chatter");
        // One new user watches, likes and chats through the server's API, so each count on the
        // capture screen must reach 1.
        String fan = tokenOfNewUser("cap_fan", 0);
        watch(stream.id, fan);
        call("PUT", "/v1/stream/like/" + stream.id, fan, "{\"likes\":1}");
        call("POST", "/v1/stream/chat/" + stream.id, fan, "{\"msg\":\"hello from the crowd\"}");

        TextView viewers = (TextView) capture.findViewById(R.id.viewers_text);
        TextView likes = (TextView) capture.findViewById(R.id.likes_text);
        // getText returns a CharSequence, so contentEquals is used; after the one chat message,
        // CaptureBackend.chatInput must show "1".
        MainLooper.waitUntil("a viewer, a like and a chat", () -> viewers.getText().toString().equals("1")
                && likes.getText().toString().equals("1") && "1".contentEquals(CaptureBackend.chatInput.getText()));
        assertEquals(View.VISIBLE, CaptureBackend.chatInput.getVisibility());
        // each action button while live shows an image, the one that carries its word
        for (int id : new int[]{R.id.button_snapshot, R.id.fab_expand_menu_button, R.id.button_torch, R.id.button_selfie,
                R.id.button_location, R.id.button_save, R.id.button_share, R.id.button_chat_floating, R.id.submit_message}) {
            assertNotNull(((ImageView) capture.findViewById(id)).getDrawable());
        }
        // each count shows the image that the stream cards give it
        assertEquals(Arrays.asList(R.drawable.ic_eye, R.drawable.ic_heart, R.drawable.ic_heart, R.drawable.ic_eye, R.drawable.ic_eye),
                countImages(capture.getWindow().getDecorView(), R.id.viewers_text, R.id.likes_text, R.id.details_likes,
                        R.id.watch_current, R.id.watch_total));

        // Opening the chat drawer needs a settle before the earlier message can be found among its
        // shown texts.
        capture.findViewById(R.id.button_chat_floating).performClick();
        MainLooper.settle(500);
        View drawer = capture.findViewById(R.id.chat_recycler);
        assertTrue(capture.findViewById(R.id.button_chat_floating).isSelected());
        assertNotNull(shownText(drawer, "hello from the crowd"));

        EditText say = (EditText) capture.findViewById(R.id.chat_edit_text);
        // The hint colour must have a contrast of at least 3 against the field, as measured by the
        // inherited contrast helper.
        assertTrue(contrast(say.getCurrentHintTextColor(), say) >= 3);
        say.setText("thanks for watching");
        capture.findViewById(R.id.submit_message).performClick();
        MainLooper.waitUntil("the reply in the chat", () -> shownText(drawer, "thanks for watching") != null);
        // The newest chat at the server must be the reply, sent under the streamer's own user id.
        BackendServer.Chat reply = stream.chats.get(stream.chats.size() - 1);
        assertEquals("thanks for watching", reply.msg);
        assertEquals(server.user("cap_chatter").id, reply.userId);
    }

    @Test
    public void goingLiveAutopostsToTwitterAndFacebook() throws Exception {
        server.addUser("cap_poster", "secret", 0);
        signIn("cap_poster", "secret");
        Watching.linkTwitter("id=4711;screenName=cap_poster_tw");
        Watching.linkFacebook("id=fb4711;name=Poster");
        // The try block ensures forgetSocialAccounts runs even when an assertion fails, so the
        // linked accounts never leak into other tests.
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The rig is opened from MainActivity's nav_stre_am navigation item and kept in the
            // inherited rig field.
            rig = CaptureRig.open(main, R.id.nav_stre_am);
            CaptureActivity capture = rig.activity();
            EditText title = (EditText) capture.findViewById(R.id.stream_title);
            assertTrue(contrast(title.getCurrentHintTextColor(), title) >= 3);
            title.setText("Sunset run");
            // Twitter's autopost is on from the start with a linked account, Facebook's is turned on
            assertEquals("Tell my friends on Twitter", ((TextView) capture.findViewById(R.id.text_twitter_pre_stream)).getText().toString());
            capture.findViewById(R.id.button_facebook_autopost).performClick();
            assertEquals("Tell my friends on Facebook", ((TextView) capture.findViewById(R.id.text_facebook_pre_stream)).getText().toString());
            // Taking the set of posts before going live lets the difference below isolate the
            // single post made by this stream.
            Set<String> earlier = FacebookSocialNetwork.posts();

            capture.findViewById(R.id.record).performClick();
            MainLooper.waitUntil("the stream to go live", () -> CaptureBackend.streaming);
            BackendServer.Stream stream = streamOf("cap_poster");
            // The tweet id reaches the server after the stream is live, so it is polled; the
            // newest tweet on the timeline must carry that id.
            MainLooper.waitUntil("the tweet's id at the server", () -> stream.tweetId != null);
            Tweet tweet = StandInTwitterApi.timeline().get(StandInTwitterApi.timeline().size() - 1);
            assertEquals(tweet.idStr, stream.tweetId);
            assertEquals("cap_poster_tw", stream.tweetUsername);
            // The tweet must quote the title after "[LIVE]" and end with the user's name joined to
            // the stream's shortId by "#".
            assertTrue(tweet.text, tweet.text.contains("[LIVE] \"Sunset run\"") && tweet.text.endsWith("/cap_poster#" + stream.shortId));
            Set<String> posted = FacebookSocialNetwork.posts();
            posted.removeAll(earlier);
            assertEquals(1, posted.size());
            String post = posted.iterator().next();
            assertTrue(post, post.contains("Sunset run") && post.contains("cap_poster#" + stream.shortId));
        } finally {
            Watching.forgetSocialAccounts();
        }
    }

    // Packs one pointer's x and y for touch.
    private static float[] at(float x, float y) {
        return new float[]{x, y};
    }

    /** A finger touch with one pointer at each of the given places. */
    private static MotionEvent touch(long down, long time, int action, float[]... places) {
        // Pointer i gets id i, so each finger keeps the same id and index across the events of a
        // gesture; the number of places is the pointer count.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[places.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[places.length];
        for (int i = 0; i < places.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = places[i][0];
            coords[i].y = places[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Passes metaState 0, buttonState 0, precisions 1, deviceId 0 and edgeFlags 0, with the
        // touchscreen as source and flags 0.
        return MotionEvent.obtain(down, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
