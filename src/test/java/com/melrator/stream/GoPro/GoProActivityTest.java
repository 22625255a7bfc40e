/*
 * Exercises GoProActivity against BackendServer fields that describe the camera: whether it is on,
 * its firmware and whether its preview runs. Setup clears LocationUtils' static tracker, and
 * screen keeps the activity controller so the teardown can close the activity and clear the
 * preview flag. cameraScreen opens the activity for a signed-in user and waits for the camera to
 * be found. streamOf and viewerCall let tests read the created stream and act as a viewer through
 * the REST API. The tests cover a full live session, going live twice with ending from the
 * notification, no mobile data, refused titles and users, and losing the camera.
 */
package com.melrator.stream.GoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrator.stream.Camera.StatsFragment;
import com.melrator.stream.Main.MainActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.LocationUtils;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Going live from a GoPro: GoProActivity, opened from the GoPro dialog, previews the camera
 * stand-in, creates the stream on the backend, sends the camera's video to the backend's RTMP
 * ingest, shows the viewers' chat and likes, and ends from its notification with the stats.
 */
@RunWith(RobolectricTestRunner.class)
public class GoProActivityTest extends AppTestBase {

    @Before
    public void armPhoneOnCameraWifi() throws Exception {
        // A fresh process: no location tracker left from another test's application.
        Field tracker = LocationUtils.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        // The field is static, so it is set through a null receiver.
        tracker.set(null, null);
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // Before each test the camera is on and reports a firmware version, and its preview has
        // not started.
        server.goproOn = true;
        server.goproFirmware = "HD4.02.05.00.00";
        server.goproPreview = false;
    }

    /** The camera screen of the test; it is closed after it, and the camera's preview stops. */
    private ActivityController<GoProActivity> screen;

    @After
    public void closeCameraScreen() {
        if (screen != null) {
            // Pausing, stopping and destroying the screen runs the activity's full shutdown before
            // the next test.
            screen.pause().stop().destroy();
        }
        // Clearing the flag means a later wait on goproPreview starts from false.
        server.goproPreview = false;
    }

    /** The stream the user created on the backend, or null. */
    static BackendServer.Stream streamOf(String username) {
        String userId = server.user(username).id;
        // Returns the first of the user's streams in map order; the tests that use it create at
        // most one stream each.
        for (BackendServer.Stream s : server.streams.values()) {
            if (userId.equals(s.userId)) {
                return s;
            }
        }
        return null;
    }

    /** A viewer's call to the backend's REST API. */
    static void viewerCall(BackendServer.User viewer, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Every call issues a fresh token for the viewer.
        c.setRequestProperty("Authorization", "Bearer " + server.issueToken(viewer.id).accessToken);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Checking for 200 makes a failed viewer call fail the test at the point of the call.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void goesLiveFromTheCameraWithChatLikesLocationAndStats() throws Exception {
        RuntimeEnvironment.getApplication();
        // Publishing location is switched on so the live stream sends the simulated position
        // below.
        AppPreferences.setPublishLocation(true);
        MainActivity main = GoProDetectionTest.signedInMain("gopro_live");
        // Switching to the camera's wifi is what makes the main screen show the dialog.
        GoProDetectionTest.wifi(GoProDetectionTest.ON_CAMERA_WIFI);
        MainLooper.waitUntil("the GoPro dialog", () -> GoProDetectionTest.goProDialog(main) != null);
        GoProDetectionTest.goProDialog(main).findViewById(R.id.gopro_open).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), started.getComponent().getClassName());

        screen = Robolectric.buildActivity(GoProActivity.class, started).setup();
        GoProActivity activity = screen.get();
        // Fixed to landscape, so turning the phone does not destroy the screen (and end the stream).
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        // The record container becoming visible marks the camera as found.
        MainLooper.waitUntil("the camera found", () -> activity.findViewById(R.id.record_button_container).getVisibility() == View.VISIBLE);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.25);
        // The simulated fix at 45.5, -73.25 is what the stream later reports.
        shadowOf(locations).simulateLocation(here);

        activity.findViewById(R.id.record).performClick();
        MainLooper.waitUntil("the stream on the server", () -> streamOf("gopro_live") != null);
        BackendServer.Stream stream = streamOf("gopro_live");
        // More than 20000 recorded bytes at the ingest shows that the camera's video is arriving;
        // the wait allows 20 s.
        MainLooper.waitUntil("the camera's video at the RTMP ingest", () -> server.recording(stream.id).length > 20000, 20_000);
        // The backend keeps the coordinates as strings.
        MainLooper.waitUntil("the location sent each second", () -> "45.5".equals(stream.latitude));
        assertEquals("-73.25", stream.longitude);

        BackendServer.User viewer = server.addUser("gopro_fan", "secret", 0);
        viewerCall(viewer, "POST", "/v1/stream/chat/" + stream.id, "{\"msg\":\"Nice wave!\"}");
        viewerCall(viewer, "PUT", "/v1/stream/like/" + stream.id, "{\"likes\":1}");
        View overlay = activity.getInteractionFragment().getView();
        EditText say = (EditText) overlay.findViewById(R.id.chat_edit_text);
        // contrast compares the hint colour with the field's surroundings; the test requires a
        // ratio of at least 3.
        assertTrue(contrast(say.getCurrentHintTextColor(), say) >= 3);
        // The chat sits in the overlay's drawer, whose slide does not run under Robolectric: the
        // message is read from the drawer's list.
        RecyclerView chat = (RecyclerView) overlay.findViewById(R.id.chat_recycler);
        MainLooper.waitUntil("the chat message", () -> chat.getChildCount() == 1
                && "Nice wave!".contentEquals(((TextView) chat.getChildAt(0).findViewById(R.id.chat_message)).getText()));
        TextView likes = (TextView) overlay.findViewById(R.id.likes_text);
        MainLooper.waitUntil("the like", () -> "1".contentEquals(likes.getText()));
        // The icons beside the five counters are expected in this order: viewers, likes, detail
        // likes, current watchers and total watchers.
        assertEquals(Arrays.asList(R.drawable.ic_eye, R.drawable.ic_heart, R.drawable.ic_heart, R.drawable.ic_eye, R.drawable.ic_eye),
                countImages(overlay, R.id.viewers_text, R.id.likes_text, R.id.details_likes, R.id.watch_current, R.id.watch_total));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification is looked up by the id the activity posts it under.
        Notification ongoing = shadowOf(notifications).getNotification(8366);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Return", ongoing.actions[0].title);
        assertEquals("End Stream", ongoing.actions[1].title);

        // The stream runs for three more seconds before it is ended.
        MainLooper.settle(3000);
        ongoing.actions[1].actionIntent.send();
        Intent endStream = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The End Stream intent is delivered to the existing screen between pause and resume, as
        // happens for an activity already on top.
        screen.pause().newIntent(endStream).resume();

        // StatsFragment is a dialog fragment tagged with its class name; its window holds the
        // final stats.
        MainLooper.waitUntil("the stats", () -> activity.getSupportFragmentManager().findFragmentByTag(StatsFragment.class.getName()) != null);
        View stats = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(StatsFragment.class.getName())).getDialog().getWindow().getDecorView();
        assertEquals("1", ((TextView) stats.findViewById(R.id.stats_likes)).getText().toString());
        // Ending the stream removes the notification.
        assertNull(shadowOf(notifications).getNotification(8366));
        // The backend marks the stream DISCONNECTED once the publish has stopped.
        MainLooper.waitUntil("the publish ended", () -> "DISCONNECTED".equals(stream.state));
    }

    @Test
    public void goesLiveAgainAfterLeavingTheAppAndEndingFromTheNotification() throws Exception {
        GoProActivity activity = cameraScreen("gopro_again");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        activity.findViewById(R.id.record).performClick();
        MainLooper.waitUntil("live", () -> shadowOf(notifications).getNotification(8366) != null);
        // The user leaves the app while live, comes back and ends the stream from its notification.
        screen.pause().stop().restart().resume();
        shadowOf(notifications).getNotification(8366).actions[1].actionIntent.send();
        // The intent started by the End Stream action is delivered to the same screen, which then
        // resumes.
        screen.pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
        assertNull(shadowOf(notifications).getNotification(8366));

        // Live again; the screen turns off and on.
        activity.findViewById(R.id.record).performClick();
        MainLooper.waitUntil("live again", () -> shadowOf(notifications).getNotification(8366) != null);
        // A pause and resume while live leaves the notification in place.
        screen.pause().resume();
        assertNotNull(shadowOf(notifications).getNotification(8366));
        activity.findViewById(R.id.button_home).performClick();
    }

    /** A signed-in user opens the camera screen; it finds the camera. */
    GoProActivity cameraScreen(String username) {
        server.addUser(username, "secret", 0);
        signIn(username, "secret");
        // Built without an intent, as when the screen is opened directly rather than from the
        // dialog.
        screen = Robolectric.buildActivity(GoProActivity.class).setup();
        View found = screen.get().findViewById(R.id.record_button_container);
        MainLooper.waitUntil("the camera found", () -> found.getVisibility() == View.VISIBLE);
        return screen.get();
    }

    @Test
    public void withoutMobileDataNoStreamIsCreated() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With every network cleared, the mobile data check fails before any stream is created.
        shadowOf(connectivity).clearAllNetworks();
        GoProActivity activity = cameraScreen("gopro_no_data");

        activity.findViewById(R.id.record).performClick();
        // The settle gives the refused attempt time to show its toast and hide the spinner.
        MainLooper.settle(3500);

        assertEquals("LTE Unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
        assertNull(streamOf("gopro_no_data"));
    }

    @Test
    public void refusedTitleAndBannedUserShowTheirDialogs() {
        // A title containing a word from badWords is refused by the backend.
        server.badWords.add("frak");
        GoProActivity activity = cameraScreen("gopro_refused");
        EditText title = (EditText) activity.findViewById(R.id.stream_title);
        assertTrue(contrast(title.getCurrentHintTextColor(), title) >= 3);
        title.setText("frak this wave");
        activity.findViewById(R.id.record).performClick();
        MainLooper.waitUntil("the title refused", () -> refusal(activity, "Inappropriate Title"));
        ShadowDialog.getLatestDialog().dismiss();

        // The ban is set on the stored user, so the second attempt is refused for the user rather
        // than the title.
        server.user("gopro_refused").banned = true;
        activity.findViewById(R.id.record).performClick();
        MainLooper.waitUntil("the user refused", () -> refusal(activity, activity.getString(R.string.user_banned_title)));
        assertNull(streamOf("gopro_refused"));
    }

    private static boolean refusal(GoProActivity activity, String title) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A refusal counts only when its dialog is showing with the expected title and the
        // pre-live controls are visible again.
        return dialog != null && dialog.isShowing() && shownText(dialog.getWindow().getDecorView(), title) != null
                && activity.findViewById(R.id.live_start_container).getVisibility() == View.VISIBLE;
    }

    @Test
    public void losingTheCameraBeforeGoingLiveClosesTheScreen() {
        GoProActivity activity = cameraScreen("gopro_lost");
        // The preview has to be running before the camera is turned off.
        MainLooper.waitUntil("the preview", () -> server.goproPreview);

        server.goproOn = false;

        // Turning the camera off should close the screen within 20 s and show the lost-connection
        // toast.
        MainLooper.waitUntil("the screen closed", activity::isFinishing, 20_000);
        assertEquals("Go Pro Connection Lost", ShadowToast.getTextOfLatestToast());
    }
}
