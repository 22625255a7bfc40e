package com.melrator.stream.Model;

/**
 * Data of a "Chat" event on the stream's event feed.
 */
public class ChatMessageUpdate extends ApiBase {

    private ChatMessage chat;

    public ChatMessage getChat() {
        return chat;
    }
}
