/*
 * Pairs two int counters, one for streams and one for the feed, in a serializable ApiBase
 * response; both read 0 until set.
 */
package com.melrator.stream.Model;

public class BadgeResponse extends ApiBase {
    private int streamCount;
    private int feedCount;

    public int getStreamCount() {
        return streamCount;
    }

    public void setStreamCount(int streamCount) {
        this.streamCount = streamCount;
    }

    public int getFeedCount() {
        return feedCount;
    }

    public void setFeedCount(int feedCount) {
        this.feedCount = feedCount;
    }
}
