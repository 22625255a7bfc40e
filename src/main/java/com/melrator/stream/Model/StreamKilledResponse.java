/*
 * Holds a single Stream and a boxed success flag, null until set, in a serializable ApiBase
 * response.
 */
package com.melrator.stream.Model;

public class StreamKilledResponse extends ApiBase {
    private Stream stream;
    private Boolean success;

    public void setStream(Stream stream) {
        this.stream = stream;
    }
    public Stream getStream() {
        return this.stream;
    }
    public Boolean getSuccess() {
        return success;
    }
    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
