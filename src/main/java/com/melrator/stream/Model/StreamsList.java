/*
 * Mutable holder for an array of Stream objects, a success flag and a topCreated value. The
 * no-argument constructor leaves all three fields null until the setters fill them.
 */
package com.melrator.stream.Model;

public class StreamsList extends ApiBase {

    // fields

    private Stream[] stream;
    private Boolean success;
    private Long topCreated;

    // constructors

    public StreamsList() {}

    // getters and setters

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * The plural accessors getStreams and setStreams read and write the singular field stream.
     */
    public Stream[] getStreams() {
        return this.stream;
    }

    public void setStreams(Stream[] stream) {
        this.stream = stream;
    }

    public Long getTopCreated() {
        return this.topCreated;
    }

    public void setTopCreated(Long topCreated) {
        this.topCreated = topCreated;
    }
}
