/*
 * Exercises the save-to-device option of a live stream. liveWithCopyFor turns the save toggle on
 * and checks its probe result and label. It then goes live, keeps the stream running for the given
 * time, ends it with the record button and confirms the dialog. It returns the FilesCollection
 * taken from CaptureBackend while the stream was live. The two tests then wait and check which of
 * those files exist: a long recording leaves one muxed output file, and a short one leaves none.
 */
package com.melrator.stream.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.melrator.stream.Model.FilesCollection;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.testing.MainLooper;

import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Saving a copy of the live stream on the phone: the save toggle runs its support probe once,
 * the camcorder records beside the stream, and at the end a recording over five seconds is muxed
 * into one file in DCIM/Camera while a shorter one is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaRecorder.class, DeviceMediaMuxer.class, DeviceYuvImage.class})
public class SaveToDeviceTest extends CaptureTestBase {

    private FilesCollection liveWithCopyFor(long ms, String username) {
        CaptureActivity capture = openCapture(username, R.id.nav_stre_am);
        capture.findViewById(R.id.button_save_pre_stream).performClick();
        // After a single tap the stored compatibility value reads 1, showing that the probe ran
        // and passed.
        assertEquals(1, AppPreferences.getSaveToDeviceCompatible());
        assertTrue(capture.findViewById(R.id.button_save_pre_stream).isSelected());
        assertEquals(capture.getString(R.string.save_locally_true),
                ((TextView) capture.findViewById(R.id.text_save_pre_stream)).getText().toString());

        capture.findViewById(R.id.record).performClick();
        MainLooper.waitUntil("the stream to go live", () -> CaptureBackend.streaming);
        // outputFiles is read while the stream is live, so the test holds the paths of this
        // recording after the stream ends.
        FilesCollection files = CaptureBackend.outputFiles;
        MainLooper.settle(ms);
        // A second tap on record ends the stream; the end dialog's positive button confirms it.
        capture.findViewById(R.id.record).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.settle(100);
        return files;
    }

    @Test
    public void recordingOverFiveSecondsIsMuxedIntoOneFile() throws Exception {
        FilesCollection files = liveWithCopyFor(6500, "cap_saver");

        File saved = files.getOutputFile();
        // Muxing counts as done once the output exists and the separate video part is gone; the
        // wait allows 20 s.
        MainLooper.waitUntil("the copy to be muxed", () -> saved.exists() && !files.getVideoFile().exists(), 20_000);
        assertEquals("Saving video to: DCIM/Camera/" + saved.getName(), ShadowToast.getTextOfLatestToast());
        assertEquals("Camera", saved.getParentFile().getName());
        // The audio part is removed as well once it has been muxed into the output.
        assertFalse(files.getAudioFile().exists());
        Movie movie = MovieCreator.build(saved.getAbsolutePath());
        assertEquals(2, movie.getTracks().size());
        assertTrue(seconds(movie, "vide") > 5);
        assertTrue(seconds(movie, "soun") > 2);
        // As a player reads it: the tracks' own timing, not an edit list of a part's timescale.
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(saved);
        grabber.start();
        // getLengthInTime is in microseconds, so 5 000 000 means five seconds.
        assertTrue(grabber.getLengthInTime() > 5_000_000);
        grabber.release();
    }

    // Returns the length in seconds of the first track with the given MP4 handler type ("vide" or
    // "soun"). If no track has that handler it returns 0, which fails the caller's greater-than
    // checks.
    private static double seconds(Movie movie, String handler) {
        for (Track track : movie.getTracks()) {
            if (track.getHandler().equals(handler)) {
                return track.getDuration() / (double) track.getTrackMetaData().getTimescale();
            }
        }
        return 0;
    }

    @Test
    public void recordingOfFiveSecondsOrLessIsDeleted() throws Exception {
        FilesCollection files = liveWithCopyFor(2000, "cap_short_saver");

        // The extra two seconds let the deletion of the short recording run before the files are
        // checked.
        MainLooper.settle(2000);
        assertFalse(files.getOutputFile().exists());
        assertFalse(files.getVideoFile().exists());
        assertFalse(files.getAudioFile().exists());
    }
}
