package com.melrator.stream.Model;

/**
 * A bare success flag.
 */
public class SuccessModel extends ApiBase {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
