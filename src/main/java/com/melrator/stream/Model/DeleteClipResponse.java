/*
 * Reports whether deleting a clip succeeded; success is false unless set.
 */
package com.melrator.stream.Model;

public class DeleteClipResponse extends ApiBase {

    private boolean success;

    public boolean getSuccess() {
        return success;
    }
}
