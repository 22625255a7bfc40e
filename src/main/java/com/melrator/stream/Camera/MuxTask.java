/*
 * Joins a list of recorded clips into one MP4 with mp4parser. Each input is parsed, its tracks are
 * cropped to bounds snapped to sync samples, and the pieces are gathered into shared audio and
 * video lists. Those lists are appended and written to outputFile. While this runs, a
 * ProgressDialog is polled on the main looper every 50 ms, comparing the output length with the
 * summed input length. Afterwards the inputs are deleted, and the output is either deleted as too
 * small or passed to the media scanner.
 */
package com.melrator.stream.Camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.melrator.stream.Model.StickyFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MuxTask {

    private File outputFile;

    Context context;
    ProgressDialog progressDialog;
    private Handler handler;
    Runnable progressTask;

    /**
     * Summed byte length of all input files; the denominator of the progress percentage.
     */
    private long totalSize;

    private File tempDir;

    private boolean finished;
    private int retryCount = 2;

    private ArrayList<Movie> parsedMovies = new ArrayList<>();
    private ArrayList<StickyFile> savedFiles;
    
    public MuxTask (ArrayList<StickyFile> savedFiles, File outputFile, Context context, ProgressDialog progressDialog) {

        this.savedFiles = savedFiles;

        this.context = context;
        this.progressDialog = progressDialog;

        this.outputFile = outputFile;
    }

    /**
     * All work happens in task.run() on the calling thread; no new thread is started.
     */
    public void muxFiles() {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                startProgress();

                Log.v("MUX", "STARTED");

                try {

                    tempDir = new File(context.getExternalFilesDir(null), "stream_temp");

                    if (!tempDir.exists() && !tempDir.mkdirs()) {
                        Log.d("Stream", "failed to create stream_temp directory");
                    }

                    outputFile.createNewFile();

                    List<Track> videoTracks = new LinkedList<>();
                    List<Track> audioTracks = new LinkedList<>();

                    for (StickyFile file : savedFiles) {

                        Movie m = MovieCreator.build(file.getFilePath());
                        parsedMovies.add(m);

                        List <Track> tracks = m.getTracks();

                        // The movie's own track list is emptied; the tracks survive in the local
                        // list and are reused below.
                        m.setTracks(new LinkedList<Track>());

                        double startTime = 0;
                        double endTime = 0;

                        boolean timeCorrected = false;

                        for (Track track : tracks) {
                            if (track.getHandler().equals("vide")) {
                                // The end time is derived from the duration of the last video
                                // track, divided by the constant; the start time stays at 0.
                                endTime = (track.getDuration()) / 100000.0;
                            }
                        }

                        for (Track track : tracks) {
                            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                                if (timeCorrected){
                                    // Only one track per file may snap the bounds. A second one
                                    // throws, which the generic catch below logs, and the
                                    // remaining files are skipped.
                                    throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                                }
                                else {
                                    // The start is snapped back to the sync sample at or before
                                    // it, and the end forward to the next sync sample after it, so
                                    // cuts land on keyframes.
                                    startTime = SyncTimeFinder.findSyncTime(track, startTime, false);
                                    endTime = SyncTimeFinder.findSyncTime(track, endTime, true);
                                }
                                timeCorrected = true;
                            }
                        }

                        for (Track track : tracks) {

                            long currentSample = 0;
                            double currentTime = 0;
                            double lastTime = -1;
                            long startSample = -1;
                            long endSample = -1;

                            // Walks sample durations in seconds via the track timescale and
                            // records the last sample starting at or before each bound. For
                            // example, with timescale 1000, 500-unit samples and an end of 1.2 s,
                            // the samples start at 0, 0.5, 1.0 and 1.5, giving endSample 2.
                            for (int i = 0; i < track.getSampleDurations().length; i++) {
                                long delta = track.getSampleDurations()[i];
                                if (currentTime > lastTime && currentTime <= startTime) {
                                    startSample = currentSample;
                                }
                                if (currentTime > lastTime && currentTime <= endTime) {
                                    endSample = currentSample;
                                }
                                lastTime = currentTime;
                                currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                                currentSample++;
                            }

                            // Only video ("vide") and audio ("soun") handlers are kept; tracks
                            // with other handlers are dropped.
                            if (track.getHandler().equals("vide")) {
                                videoTracks.add(new CroppedTrack(track, startSample, endSample));
                            }
                            if (track.getHandler().equals("soun")) {
                                audioTracks.add(new CroppedTrack(track, startSample, endSample));
                            }
                        }

                        // Each pass appends all tracks gathered so far, from this file and earlier
                        // ones, with audio added before video.
                        Movie result = new Movie();

                        if (audioTracks.size() > 0) {
                            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                        }
                        if (videoTracks.size() > 0) {
                            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                        }

                        finished = true;

                        Container out = new DefaultMp4Builder().build(result);

                        // The container is written from the start of the output file through its
                        // channel, and both are closed even if the write fails.
                        RandomAccessFile ram = new RandomAccessFile(String.format(outputFile.getAbsolutePath()), "rw");
                        FileChannel fc = ram.getChannel();

                        try {
                            out.writeContainer(fc);
                        } finally {
                            ram.close();
                            fc.close();
                        }
                    }

                    Log.v("MUXER", "FINISHED");

                    stopProgress();

                    for (StickyFile file : savedFiles) {
                        File tempFile = new File(file.getFilePath());
                        tempFile.delete();
                    }

                    // Outputs under 0.02 MiB, which is at most 20,971 bytes, are deleted instead
                    // of scanned.
                    if (outputFile.exists() && outputFile.length() / (double)(1024 * 1024) < 0.02) {
                        Log.v("Deleting", "File too short");
                        Log.v("File length", outputFile.length() + "");
                        outputFile.delete();
                    } else {
                        scanFile(outputFile, context);
                    }

                } catch (IOException e) {
                    Log.v("IO", "True");
                } catch (Exception e) {
                    Log.v("Exception", String.valueOf(e.getMessage()));
                    finished = false;
                } finally {
                    // Runs on every exit path, so polling stops even after an exception.
                    stopProgress();
                }
            }
        };
        task.run();
    }

    /**
     * Asks the media scanner to index the finished file so it shows up in the gallery; the
     * callback only logs the path and URI.
     */
    public static void scanFile(File path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {

            public void onScanCompleted(String path, Uri uri) {

                Log.i("ExternalStorage", "Scanned " + path + ":");

                Log.i("ExternalStorage", "-> uri=" + uri);

            }
        });

    }
    
    /**
     * The polling runnable re-posts itself every 50 ms while totalSize > 0. Progress is output
     * length × 100 / totalSize, so 5 MB written of 20 MB input gives 25.
     */
    private void startProgress() {

        //Set up the progress bar
        for (StickyFile stickyFile : savedFiles) {
            File f = new File(stickyFile.getFilePath());
            totalSize += f.length();
        }

        handler = new Handler(Looper.getMainLooper());

        progressTask = new Runnable() {
            public void run() {
                if (totalSize > 0) {
                    int progress = (int)((outputFile.length() * 100) / totalSize);
                    Log.v("Progress", progress+"");
                    progressDialog.setProgress(progress);
                    handler.postDelayed(this, 50);
                }
            }
        };
        handler.postDelayed(progressTask, 50);
    }

    /**
     * Depends on startProgress having run first, since that is where handler and progressTask are
     * set.
     */
    private void stopProgress() {

        handler.removeCallbacks(progressTask);
    }
}
