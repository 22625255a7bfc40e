/*
 * Wraps a ChatMessage array and a boxed success flag; the setter stores the array reference as
 * given, so the caller and this object share it.
 */
package com.melrator.stream.Model;

public class ChatMessageList extends ApiBase{
    private ChatMessage[] chats;
    private Boolean success;

    public ChatMessage[] getChats() {
        return chats;
    }

    public void setChats(ChatMessage[] chatList) {
        this.chats = chatList;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
