/*
 * Carries an array of Stream objects under the singular field name stream, plus a boxed success
 * flag that is null until set.
 */
package com.melrator.stream.Model;

public class GetStreamResponse extends ApiBase {
    private Stream[] stream;
    private Boolean success;

    public void setStream(Stream[] stream) {
        this.stream = stream;
    }

    public Stream[] getStream() {
        return this.stream;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
