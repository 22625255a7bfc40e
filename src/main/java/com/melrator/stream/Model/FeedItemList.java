/*
 * Holds one page of FeedItem events with its Paging info, a boxed topCreated value and a success
 * flag.
 */
package com.melrator.stream.Model;

public class FeedItemList extends ApiBase {

    private Paging paging;
    private FeedItem[] events;
    /**
     * Boxed Long, so it is null until set, and code unboxing it must check for null first.
     */
    private Long topCreated;
    /**
     * Starts true, so getSuccess() reports true unless setSuccess(false) is called.
     */
    private boolean success = true;

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    public FeedItem[] getEvents() {
        return events;
    }

    public void setEvents(FeedItem[] feedItems) {
        this.events = feedItems;
    }

    public Long getTopCreated() {
        return topCreated;
    }

    public void setTopCreated(Long topCreated) {
        this.topCreated = topCreated;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
