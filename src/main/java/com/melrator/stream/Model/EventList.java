package com.melrator.stream.Model;

/**
 * The events at a place, nearest first.
 */
public class EventList extends ApiBase {

    private Event[] events;

    public Event[] getEvents() {
        return events;
    }
}
