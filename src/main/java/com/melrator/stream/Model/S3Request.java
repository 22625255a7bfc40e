package com.melrator.stream.Model;

/**
 * Where a new clip's file is uploaded: a pre-signed URL that takes a PUT of the file.
 */
public class S3Request extends ApiBase {

    private String url;

    public String getUrl() {
        return url;
    }
}
