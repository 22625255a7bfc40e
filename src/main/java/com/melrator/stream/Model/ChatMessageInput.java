package com.melrator.stream.Model;

/**
 * Body of a chat post: the message text.
 */
public class ChatMessageInput extends ApiBase {

    private String msg;

    public ChatMessageInput() {
    }

    public ChatMessageInput(String msg) {
        this.msg = msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
