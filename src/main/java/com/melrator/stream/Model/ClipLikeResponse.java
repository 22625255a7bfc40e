package com.melrator.stream.Model;

/**
 * The clip after a like or unlike, with the server's count and the session user's flag.
 */
public class ClipLikeResponse extends ApiBase {

    private Clip clip;
    private boolean success = true;

    public Clip getClip() {
        return clip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
