package com.melrator.stream.Model;

/**
 * Body of a feedback message.
 */
public class Message extends ApiBase {

    private String message;

    public Message(String message) {
        this.message = message;
    }
}
