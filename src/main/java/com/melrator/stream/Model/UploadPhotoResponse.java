/*
 * Holds an OAuthTokenResponse, a success flag and a User, each null after construction until its
 * setter runs.
 */
package com.melrator.stream.Model;

public class UploadPhotoResponse extends ApiBase {

    // fields

    private OAuthTokenResponse oauth;
    private Boolean success;
    private User updatedUser;

    // constructors

    public UploadPhotoResponse() {}

    // getters and setters

    public OAuthTokenResponse getOauth() {
        return oauth;
    }

    public void setOauth(OAuthTokenResponse oauth) {
        this.oauth = oauth;
    }

    /**
     * getUser and setUser read and write the field updatedUser under shorter names.
     */
    public User getUser() {
        return updatedUser;
    }

    public void setUser(User updatedUser) {
        this.updatedUser = updatedUser;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
