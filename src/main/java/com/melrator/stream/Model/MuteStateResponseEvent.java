package com.melrator.stream.Model;

/**
 * Data of a "MutedChatState" event: the ids of every user muted in the stream's chat.
 */
public class MuteStateResponseEvent extends ApiBase {

    private String[] mutedUsers;

    public String[] getMutedUsers() {
        return mutedUsers;
    }
}
