/*
 * The tests write a reel with DeviceMediaRecorder, open it in the preview screen and press next.
 * They then start ClipUploadTaskService by hand from the intent the app asked Android to start.
 * Results are read from the static ClipUploadQueue, the NotificationManager and the clips the
 * backend keeps. Network is added to the app's shared OkHttp client and turns each PUT to an /s3/
 * URL into a rendezvous: the upload thread releases held and blocks on release, while the test
 * waits on held, inspects the notification, then releases the upload or sets down so it fails.
 * Static state, such as ClipUploadTask.cancelled and retryCount, is set and read directly.
 */
package com.melrator.stream.S3Queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Camera.CameraUtils;
import com.melrator.stream.Camera.CaptureActivity;
import com.melrator.stream.Camera.DeviceMediaRecorder;
import com.melrator.stream.Playback.PreviewActivity;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.AppTestBase;
import com.melrator.stream.testing.MainLooper;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import backend.BackendServer;

/**
 * Uploading a recorded reel: the preview screen asks the backend for an upload URL, the clip joins
 * the upload queue, and the upload service PUTs the file there, showing its progress in a
 * notification from which the uploads can be cancelled or retried.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipUploadTest extends AppTestBase {

    /**
     * The phone's network on the way to the upload URL: each clip upload is held once its body
     * has been sent, until the test lets it go on (or fail, as a dropped connection does).
     */
    static final class Network implements Interceptor {
        /**
         * Counts uploads that have reached the pause; starting at zero, awaitHeld waits until the
         * first arrives.
         */
        final Semaphore held = new Semaphore(0);
        /**
         * Each permit lets one held upload continue.
         */
        final Semaphore release = new Semaphore(0);
        /**
         * Written by the test thread and read by the upload thread, hence volatile.
         */
        volatile boolean down;

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Requests other than clip PUTs, such as fetching the upload URL, pass straight
            // through.
            if (!request.method().equals("PUT") || !request.urlString().contains("/s3/")) {
                return chain.proceed(request);
            }
            // The body is read into a buffer before the pause, so "held" means the whole file has
            // been read. The request sent on is rebuilt from these bytes instead of writing the
            // body a second time.
            Buffer body = new Buffer();
            request.body().writeTo(body);
            // Tells the test the upload is waiting.
            held.release();
            // Blocks until the test grants one permit; interrupts do not end this wait.
            release.acquireUninterruptibly();
            if (down) {
                // Failing here, before the server sees the request, acts like a dropped
                // connection.
                throw new IOException("connection lost");
            }
            // The content type is kept from the original body.
            return chain.proceed(request.newBuilder()
                    .put(RequestBody.create(request.body().contentType(), body.readByteArray())).build());
        }

        void awaitHeld() {
            // tryAcquire takes one held permit, so each call matches exactly one upload that
            // reached the pause.
            MainLooper.waitUntil("the upload to be on its way", () -> held.tryAcquire());
        }
    }

    private final Network network = new Network();

    /** Signs in, records nothing: a reel file as the capture screen leaves it, opened in the preview. */
    private PreviewActivity preview(String username) throws Exception {
        // External storage is marked mounted so the reel directory can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.addUser(username, "secret", 0);
        signIn(username, "secret");
        // Added after signIn so the clip PUTs of this test pass through this Network.
        StreamApplication.getHttpClient().interceptors().add(network);
        File reel = new File(CameraUtils.getReelOutputDir(RuntimeEnvironment.getApplication()), "reel.mp4");
        DeviceMediaRecorder.write(reel.getAbsolutePath(), 320, 240, 30, 90, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class);
        // The preview finds the reel through this extra.
        intent.putExtra("video_location", reel.getAbsolutePath());
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    /** Android starts the service the app asked for. */
    private static ServiceController<ClipUploadTaskService> startRequestedService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records the start request. Reading it consumes it, and the service is
        // built from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipUploadTaskService.class.getName(), started.getComponent().getClassName());
        // Created and given one start command, with flags 0 and start id 1, as Android would.
        return Robolectric.buildService(ClipUploadTaskService.class, started).create().startCommand(0, 1);
    }

    private static Notification uploadNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first posted notification, or null when none is showing.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private static String text(Notification n) {
        // String.valueOf yields "null" when there is no text, so a comparison fails instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static BackendServer.Clip clipOf(String username) {
        // Synchronised on the server, whose clips map is written from other threads. The result is
        // null when the user has no clip.
        synchronized (server) {
            for (BackendServer.Clip c : server.clips.values()) {
                if (c.userId.equals(server.user(username).id)) return c;
            }
        }
        return null;
    }

    @Test
    public void previewUploadsTheReelToTheUrlTheServerGave() throws Exception {
        PreviewActivity preview = preview("up_reeler");
        File reel = new File(preview.getIntent().getStringExtra("video_location"));
        byte[] bytes = Files.readAllBytes(reel.toPath());

        preview.findViewById(R.id.next).performClick();
        // Pressing next queues exactly one clip.
        MainLooper.waitUntil("the clip to be queued", () -> ClipUploadQueue.getInstance().size() == 1);
        Intent back = shadowOf(preview).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), back.getComponent().getClassName());
        // The preview sends the user back to the capture screen's reel view and closes itself.
        assertEquals("reel", back.getStringExtra("screen"));
        assertTrue(preview.isFinishing());

        // The service does not run by itself under Robolectric, so it is started here.
        ServiceController<ClipUploadTaskService> service = startRequestedService();
        network.awaitHeld();
        Notification uploading = uploadNotification();
        assertEquals("Clip upload in progress", text(uploading));
        // At the hold point the whole body has been written, so the progress reads 100.
        assertEquals(100, uploading.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Cancel All Uploads", uploading.actions[0].title.toString());
        // Lets the held upload reach the server.
        network.release.release();

        MainLooper.waitUntil("the upload to finish", () -> ClipUploadQueue.getInstance().size() == 0);
        // The backend stored exactly the bytes of the reel file.
        assertArrayEquals(bytes, clipOf("up_reeler").video);
        // The backend also received a duration above 2500 for this reel.
        assertTrue(clipOf("up_reeler").duration > 2500);
        Notification done = uploadNotification();
        assertEquals("Clip upload successful", text(done));
        // The success notification is not ongoing, so the user can dismiss it.
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The reel file is deleted once its upload succeeds.
        assertTrue(!reel.exists());
    }

    private static Notification.Action action(Notification n, String title) {
        // Actions are matched by title. A missing one fails with the notification's text in the
        // message.
        for (Notification.Action a : n.actions) {
            if (a.title.toString().equals(title)) return a;
        }
        throw new AssertionError("no action " + title + " on " + text(n));
    }

    @Test
    public void cancelFromTheNotificationStopsTheUploadAndEmptiesTheQueue() throws Exception {
        PreviewActivity preview = preview("up_canceller");
        preview.findViewById(R.id.next).performClick();
        MainLooper.waitUntil("the clip to be queued", () -> ClipUploadQueue.getInstance().size() == 1);
        ServiceController<ClipUploadTaskService> service = startRequestedService();
        network.awaitHeld();

        // Sending the PendingIntent delivers the cancel. The static cancelled flag shows when the
        // receiver has run.
        action(uploadNotification(), "Cancel All Uploads").actionIntent.send();
        MainLooper.waitUntil("the receiver to cancel", () -> ClipUploadTask.cancelled);
        // Released only after the cancel is recorded, so the upload resumes already cancelled.
        network.release.release();

        MainLooper.waitUntil("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, ClipUploadQueue.getInstance().size());
        assertEquals(null, uploadNotification());
        // The clip exists on the backend but received no video.
        assertEquals(null, clipOf("up_canceller").video);
    }

    @Test
    public void retryFromTheNotificationUploadsAgain() throws Exception {
        PreviewActivity preview = preview("up_retrier");
        preview.findViewById(R.id.next).performClick();
        MainLooper.waitUntil("the clip to be queued", () -> ClipUploadQueue.getInstance().size() == 1);
        startRequestedService();
        network.awaitHeld();
        // as after five failed attempts
        ClipUploadTask.retryCount = 5;
        // With the network down, the released upload throws an IOException.
        network.down = true;
        network.release.release();
        MainLooper.waitUntil("the upload to fail", () -> uploadNotification() != null
                && text(uploadNotification()).equals("Clip upload unsuccessful"));

        // The network is restored before the retry, so the next attempt can succeed.
        network.down = false;
        PendingIntent retry = action(uploadNotification(), "Retry").actionIntent;
        retry.send();
        // The retry first shows a waiting state before the next attempt.
        MainLooper.waitUntil("the retry to be taken", () -> text(uploadNotification()).equals("Waiting to Retry"));
        // the notification's Cancel must not turn the upload's Retry into a cancel
        assertEquals("retry", shadowOf(retry).getSavedIntent().getStringExtra("reason"));
        // Each action's saved intent carries its own reason, so one notification can hold both a
        // retry and a cancel.
        assertEquals("cancel", shadowOf(action(uploadNotification(), "Cancel All Uploads").actionIntent)
                .getSavedIntent().getStringExtra("reason"));
        // The next attempt may come only after a delay, so this wait allows up to 40_000 instead
        // of the default.
        MainLooper.waitUntil("the next attempt", () -> network.held.tryAcquire(), 40_000);
        network.release.release();

        MainLooper.waitUntil("the upload to finish", () -> ClipUploadQueue.getInstance().size() == 0);
        assertEquals("Clip upload successful", text(uploadNotification()));
        // The retried upload delivered a non-empty video.
        assertTrue(clipOf("up_retrier").video.length > 0);
    }

    @Test
    public void queueLeftByAnEarlierRunResumesWhenTheAppStartsAgain() throws Exception {
        PreviewActivity preview = preview("up_resumer");
        preview.findViewById(R.id.next).performClick();
        MainLooper.waitUntil("the clip to be queued", () -> ClipUploadQueue.getInstance().size() == 1);
        // the process ends before Android starts the upload service
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Each singleton's static instance field is cleared by reflection, so the next getInstance
        // builds a fresh object, as in a new process. The queue must then load the clip left
        // behind by the earlier run.
        for (Class<?> singleton : new Class<?>[]{ClipUploadQueue.class, OttoBusProvider.class, AppPreferences.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Reruns the application's startup, which is expected to find the waiting clip and ask for
        // the upload service again.
        RuntimeEnvironment.getApplication().onCreate();
        // Added again after startup reran, so the resumed upload is held like the others.
        StreamApplication.getHttpClient().interceptors().add(network);

        // Earlier start requests were cleared, so this one must come from the restart.
        startRequestedService();
        network.awaitHeld();
        network.release.release();
        MainLooper.waitUntil("the upload to finish", () -> ClipUploadQueue.getInstance().size() == 0);
        assertEquals("Clip upload successful", text(uploadNotification()));
        assertTrue(clipOf("up_resumer").video.length > 0);
    }
}
