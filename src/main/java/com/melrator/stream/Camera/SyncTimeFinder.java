package com.melrator.stream.Camera;

import com.googlecode.mp4parser.authoring.Track;

import java.util.Arrays;

/**
 * Sync sample numbers are 1-based, hence currentSample + 1. getSyncSamples must be sorted
 * ascending for binarySearch to work.
 */
public class SyncTimeFinder {
        /**
         * Returns the time of the sync sample found around <code>timeToCut</code>.
         *
         * @param track
         * @param timeToCut time in seconds
         * @param next      when true next sync time is returned otherwise previous sync time is found
         * @return a time in seconds
         */
        public static double findSyncTime(Track track, double timeToCut, boolean next) {
            double previous = 0;
            double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
            long currentSample = 0;
            double currentTime = 0;
            for (int i = 0; i < track.getSampleDurations().length; i++) {
                long delta = track.getSampleDurations()[i];
                if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                    timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
                }
                currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
                currentSample++;
            }
            // With next, returns the first sync time strictly after timeToCut. Otherwise returns
            // the last one at or before it.
            for (double timeOfSyncSample : timeOfSyncSamples) {
                if (timeOfSyncSample > timeToCut) {
                    return next ? timeOfSyncSample : previous;
                } else {
                    previous = timeOfSyncSample;
                }
            }
            // When no sync time lies after timeToCut, both modes return the last one.
            return timeOfSyncSamples[timeOfSyncSamples.length - 1];
        }
}
