/*
 * Bundles a Clip, an S3Request and a primitive success flag that reads false until set.
 */
package com.melrator.stream.Model;

public class CreateClipResponse extends ApiBase {
    private Clip clip;
    private S3Request s3UploadUrl;
    private boolean succes;

    public Clip getClip() {
        return clip;
    }

    public void setClip(Clip clip) {
        this.clip = clip;
    }

    public S3Request getS3UploadUrl() {
        return s3UploadUrl;
    }

    /**
     * Named setS3Request while the getter is getS3UploadUrl; both use the same s3UploadUrl field.
     */
    public void setS3Request(S3Request s3UploadUrl) {
        this.s3UploadUrl = s3UploadUrl;
    }

    public boolean isSucces() {
        return succes;
    }

    public void setSucces(boolean succes) {
        this.succes = succes;
    }
}
