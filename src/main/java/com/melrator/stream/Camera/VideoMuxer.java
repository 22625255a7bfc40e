package com.melrator.stream.Camera;

import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.melrator.stream.Application.StreamApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Joins the video track of a local recording (MediaRecorder's file) with the audio track that
 * AvcEncoder wrote into one MPEG-4 file, then deletes the two parts and hands the result to the
 * media scanner. Runs on the calling thread.
 */
public class VideoMuxer {

    private final File audioFile;
    private final File videoFile;
    private final File outputFile;

    public VideoMuxer(File audioFile, File videoFile, File outputFile) {
        this.audioFile = audioFile;
        this.videoFile = videoFile;
        this.outputFile = outputFile;
    }

    /**
     * A part that cannot be read is left out, so a recording without sound still keeps its video.
     * Nothing is written when neither part has a track.
     */
    public void mux() {
        Movie result = new Movie();
        addTracks(result, videoFile, "vide");
        addTracks(result, audioFile, "soun");
        if (result.getTracks().isEmpty()) {
            Log.v("VideoMuxer", "Nothing to mux");
            return;
        }
        try {
            Container out = new DefaultMp4Builder().build(result);
            FileOutputStream stream = new FileOutputStream(outputFile);
            try {
                out.writeContainer(stream.getChannel());
            } finally {
                stream.close();
            }
            audioFile.delete();
            videoFile.delete();
            CameraUtils.scanFile(outputFile, StreamApplication.getAppContext());
        } catch (IOException e) {
            Log.e("VideoMuxer", "Unable to write " + outputFile, e);
        }
    }

    private static void addTracks(Movie result, File part, String handler) {
        if (!part.exists() || part.length() == 0) {
            return;
        }
        try {
            for (Track track : MovieCreator.build(part.getAbsolutePath()).getTracks()) {
                if (track.getHandler().equals(handler)) {
                    // Wrapped as MuxTask does: the part's edit list, in its own movie's timescale,
                    // does not carry over into the result.
                    result.addTrack(new AppendTrack(track));
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e("VideoMuxer", "Unable to read " + part, e);
        }
    }
}
