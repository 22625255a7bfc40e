/*
 * Wraps a single Stream, which stays null until setStream is called; the constructor only runs the
 * ApiBase constructor.
 */
package com.melrator.stream.Model;

public class UpdateStreamResponse extends ApiBase {

    // fields

    private Stream stream;

    // constructors

    public UpdateStreamResponse() {
        super();
    }

    // getters and setters

    public void setStream(Stream stream) {
        this.stream = stream;
    }

    public Stream getStream() {
        return this.stream;
    }
}
