/*
 * Holds an array of id strings under subscribedTo, which stays null until setSubscribedTo is
 * called.
 */
package com.melrator.stream.Model;

public class SubscriptionIdsList extends ApiBase {

    // fields

    private String[] subscribedTo;

    // constructors

    public SubscriptionIdsList() {}

    // getters and setters

    public String[] getSubscribedTo() {
        return subscribedTo;
    }

    public void setSubscribedTo(String[] subscribedTo) {
        this.subscribedTo = subscribedTo;
    }
}
