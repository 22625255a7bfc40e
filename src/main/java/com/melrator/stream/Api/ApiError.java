/*
 * Error payload that is also an ApiBase, holding a message, a code and a success flag;
 * ApiException wraps it and reports its message in preference to its own.
 */
package com.melrator.stream.Api;

import com.melrator.stream.Model.ApiBase;

public class ApiError extends ApiBase {

    private String errorMessage;
    private String errorCode;
    private Boolean success;

    public ApiError() {}

    public ApiError(String errorMessage, String errorCode, boolean success){
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
