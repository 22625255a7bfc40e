/*
 * Associates a file path, kept as a String rather than a File, with a long timestampInMS value;
 * both are given to the constructor and can be replaced later.
 */
package com.melrator.stream.Model;

public class StickyFile {
    private String filePath;
    private long timestampInMS;

    public StickyFile(String filePath, long timestampInMS) {
        this.filePath = filePath;
        this.timestampInMS = timestampInMS;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTimestampInMS() {
        return timestampInMS;
    }

    public void setTimestampInMS(long timestampInMS) {
        this.timestampInMS = timestampInMS;
    }
}
