package com.melrator.stream.Model;

/**
 * Result of sending feedback; the app sets success on both outcomes.
 */
public class FeedbackResponse extends ApiBase {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
