/*
 * Bus payload for a chat-list change: an int reason code, a postedBeforeLoading flag fixed at
 * construction and false by default, and an itemReplaced flag set afterwards through its setter.
 */
package com.melrator.stream.Bus.Otto.Events;

public class NotifyChatEvent {
    private boolean postedBeforeLoading = false;
    private int reason;
    boolean itemReplaced = false;
    public NotifyChatEvent(int reason) {
        this.reason = reason;
    }
    public NotifyChatEvent(int reason, boolean postedBeforeLoading) {
        this.reason = reason;
        this.postedBeforeLoading = postedBeforeLoading;
    }

    public int getReason() { return this.reason; }
    public boolean getPostedBeforeLoading() { return this.postedBeforeLoading; }

    public boolean isItemReplaced() {
        return itemReplaced;
    }

    public void setItemReplaced(boolean itemReplaced) {
        this.itemReplaced = itemReplaced;
    }
}
