/*
 * Carries a user id and a subscribed flag, both set only by the constructor, since the class has
 * no setters.
 */
package com.melrator.stream.Model;

public class SubscriptionChangedEvent extends ApiBase {

    // fields

    private String userId;
    private Boolean isSessionUserSubscribed;

    // constructors

    public SubscriptionChangedEvent(String userId, Boolean isSubscribed) {
        this.userId = userId;
        this.isSessionUserSubscribed = isSubscribed;
    }

    // getters and setters

    public String getUserId() {
        return userId;
    }

    public Boolean getIsSessionUserSubscribed() {
        return isSessionUserSubscribed;
    }
}
