/*
 * Holds one Stream and a boxed Boolean success flag, which stays null until setSuccess is called.
 */
package com.melrator.stream.Model;

public class LikeResponse extends ApiBase {
    private Stream Stream;
    private Boolean success;

    public void setStream(Stream Stream) {
        this.Stream = Stream;
    }
    public Stream getStream() {
        return this.Stream;
    }
    public Boolean getSuccess() {
        return success;
    }
    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
