package com.melrator.stream.Model;

/**
 * An API error, read from an error body or posted on the bus with the social sign-in it belongs
 * to.
 */
public class ErrorEvent extends ApiBase {

    private String errorCode;
    private String errorMessage;
    private SocialUserAuthResponse socialUserAuthResponse;

    public ErrorEvent() {
    }

    public ErrorEvent(String errorCode, String errorMessage, SocialUserAuthResponse socialUserAuthResponse) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.socialUserAuthResponse = socialUserAuthResponse;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public SocialUserAuthResponse getSocialUserAuthResponse() {
        return socialUserAuthResponse;
    }
}
