/*
 * Pairs a Clip with its own long creation time, so each entry in a FeedItem clips array carries
 * its own timestamp.
 */
package com.melrator.stream.Model;

public class NestedClip extends ApiBase {

    private Clip clip;
    private long created;


    public Clip getClip() {
        return clip;
    }

    public void setClip(Clip clip) {
        this.clip = clip;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
