/*
 * Groups four File references, for audio, video, output and temp, that are set together by one
 * method and read through separate getters.
 */
package com.melrator.stream.Model;

import java.io.File;

public class FilesCollection {
    private File tempFile;
    private File audioFile;
    private File videoFile;
    private File outputFile;

    /**
     * Arguments run audio, video, output, temp, unlike the field order; all four share one type,
     * so swapping two still compiles.
     */
    public void setFilesCollection(File audioFile, File videoFile, File outputFile, File tempFile) {
        this.audioFile = audioFile;
        this.videoFile = videoFile;
        this.outputFile = outputFile;
        this.tempFile = tempFile;
    }

    public File getTempFile(){
        return tempFile;
    }

    public File getAudioFile() {
        return audioFile;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

}
