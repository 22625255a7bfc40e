package com.melrator.stream.Model;

/**
 * Stream paired with its own created value, used in FeedItem's streams array.
 */
public class NestedStream extends ApiBase {

    private Stream stream;
    private long created;

    public Stream getStream() {
        return stream;
    }

    public long getCreated() {
        return created;
    }
}
