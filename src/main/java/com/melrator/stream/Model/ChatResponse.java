package com.melrator.stream.Model;

/**
 * Result of posting a chat message. success starts true; a failed request is reported with
 * setSuccess(false).
 */
public class ChatResponse extends ApiBase {

    private boolean success = true;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
