package com.melrator.stream.Bus.Otto.Events;

import com.melrator.stream.Model.User;

/**
 * Asks the host to open a user's profile; the user is null when the lookup found none, or when a
 * profile dialog only announces that it is leaving for the profile.
 */
public class GoToProfileEvent {
    private User user;

    public GoToProfileEvent() {}

    public GoToProfileEvent(User user) {
        this.user = user;
    }

    public User getUser() { return this.user; }
}
