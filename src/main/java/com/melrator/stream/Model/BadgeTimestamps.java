/*
 * Keeps two long badge timestamps that read 0 until set; unlike the response types it neither
 * extends ApiBase nor implements Serializable.
 */
package com.melrator.stream.Model;

public class BadgeTimestamps {

    private long streamBadgeTimestamp;
    private long feedBadgeTimestamp;

    public long getstreamBadgeTimestamp() {
        return streamBadgeTimestamp;
    }

    public void setstreamBadgeTimestamp(long streamCount) {
        this.streamBadgeTimestamp = streamCount;
    }
    public long getfeedBadgeTimestamp() {
        return feedBadgeTimestamp;
    }

    public void setfeedBadgeTimestamp(long feedCount) {
        this.feedBadgeTimestamp = feedCount;
    }

}
