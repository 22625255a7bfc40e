/*
 * Drives reel mode of the capture screen with real touch events on the record button and checks
 * what comes out of it. Each test opens the screen from the drawer's reel item, holds the button
 * for a set time with holdRecord, then reads the saved clips and the combined file named in the
 * intent that starts the preview. The tests run with the recorder, muxer and YUV image shadows
 * listed in @Config, and mp4parser reads the resulting file back to check its tracks. The first
 * test covers the minimum-length toast, the sync-sample cut of each clip, the combined track
 * lengths and playback in the preview. The second test covers the cap on total length.
 */
package com.melrator.stream.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.melrator.stream.Model.StickyFile;
import com.melrator.stream.Playback.PreviewActivity;
import com.melrator.stream.R;
import com.melrator.stream.testing.MainLooper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Recording a reel: clips are recorded while the button is held, up to 15 s in all; Next takes
 * the reel on only past 3 s; the clips, cut at sync samples, are combined into one file that the
 * preview screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaRecorder.class, DeviceMediaMuxer.class, DeviceYuvImage.class})
public class ReelTest extends CaptureTestBase {

    /** Holds the record button for the given time, then lets go and waits for the clip to be made. */
    private void holdRecord(CaptureActivity capture, long ms) {
        View button = capture.findViewById(R.id.record);
        long down = SystemClock.uptimeMillis();
        // The up event reuses the down time as its own downTime, so both events belong to one
        // gesture. The button sees a press and then a release rather than two separate taps.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The wait needs both the running flag and a non-null clipRecorder, so the hold time
        // counts from when recording really began rather than from the touch.
        MainLooper.waitUntil("the camcorder to start", () -> capture.recorderRunning && capture.clipRecorder != null);
        // settle keeps the main looper running for the given milliseconds, which is how long the
        // button stays held.
        MainLooper.settle(ms);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // recorderRunning turning false marks the clip as finished.
        MainLooper.waitUntil("the clip to be made", () -> !capture.recorderRunning);
        // The short settle gives the saved clip list time to update before the caller counts it.
        MainLooper.settle(100);
    }

    @Test
    public void heldClipsAreCombinedIntoOneReelThatThePreviewOpens() throws Exception {
        CaptureActivity capture = openCapture("cap_reeler", R.id.nav_reel);
        assertEquals(View.VISIBLE, capture.findViewById(R.id.record).getVisibility());

        // A one-second clip is below the 3 s minimum, so the Next tap that follows only shows the
        // toast and the screen stays open.
        holdRecord(capture, 1000);
        assertEquals(1, capture.savedClips.size());
        capture.findViewById(R.id.next).performClick();
        assertEquals("Total length of all clips must be greater than 3 seconds", ShadowToast.getTextOfLatestToast());

        // The second clip is added to the first; the reel is then expected to pass the minimum, so
        // Next goes ahead.
        holdRecord(capture, 2500);
        assertEquals(2, capture.savedClips.size());
        long clipsMs = 0;
        for (StickyFile clip : capture.savedClips) {
            // each clip ends on a sync sample, one a second
            assertEquals(clip.getTimestampInMS() / 1000.0, Math.round(clip.getTimestampInMS() / 1000.0), 0.002);
            // clipsMs is the sum of the clip lengths; every track of the combined file is compared
            // with it.
            clipsMs += clip.getTimestampInMS();
        }
        capture.findViewById(R.id.next).performClick();

        // The 20 s timeout covers combining the clips, which has to finish before the preview is
        // started.
        MainLooper.waitUntil("the preview to open", () -> shadowOf(capture).peekNextStartedActivity() != null, 20_000);
        Intent preview = shadowOf(capture).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(capture.isFinishing());
        // The combined file's path travels to the preview in the "video_location" extra.
        File reel = new File(preview.getStringExtra("video_location"));
        Movie movie = MovieCreator.build(reel.getAbsolutePath());
        // Two tracks are expected; each track's handler is passed as the assertion message, so a
        // failure names the track.
        assertEquals(2, movie.getTracks().size());
        for (Track track : movie.getTracks()) {
            // Duration is in timescale units. For example, 180000 units at a timescale of 90000
            // give 180000*1000/90000 = 2000 ms; multiplying before dividing keeps the whole
            // milliseconds.
            long ms = track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
            assertEquals(track.getHandler(), clipsMs, ms, 100);
        }

        // The shadow player learns the file's length only from this registration; clipsMs becomes
        // the duration and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(reel.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo((int) clipsMs, 0));
        PreviewActivity opened = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        TextureView texture = (TextureView) opened.findViewById(R.id.preview_texture);
        // The test calls the texture listener itself, so the screen is handed a surface of
        // 1280x720.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        SeekBar progress = (SeekBar) opened.findViewById(R.id.video_progress);
        // Progress moving above 0 shows that the preview is playing the reel.
        MainLooper.waitUntil("the reel to play", () -> progress.getProgress() > 0);
    }

    @Test
    public void fifteenSecondsInAllEndTheReel() throws Exception {
        CaptureActivity capture = openCapture("cap_long_reeler", R.id.nav_reel);

        // The 16.5 s hold runs past the 15 s cap; the preview is awaited without tapping Next, so
        // the reel has to end by itself.
        holdRecord(capture, 16_500);
        MainLooper.waitUntil("the preview to open", () -> shadowOf(capture).peekNextStartedActivity() != null, 20_000);
        // A single clip shows that recording stopped at the cap rather than starting a second
        // clip.
        assertEquals(1, capture.savedClips.size());
        File reel = new File(shadowOf(capture).getNextStartedActivity().getStringExtra("video_location"));
        for (Track track : MovieCreator.build(reel.getAbsolutePath()).getTracks()) {
            long ms = track.getDuration() * 1000 / track.getTrackMetaData().getTimescale();
            // 15 100 ms leaves 100 ms over the cap for the cut.
            assertTrue(track.getHandler() + " " + ms, ms <= 15_100);
        }
    }
}
