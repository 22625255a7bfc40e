/*
 * Checked exception that carries an optional ApiError; getMessage returns that error's message
 * when one is present, otherwise the message passed to the constructor.
 */
package com.melrator.stream.Api;

public class ApiException extends Exception{

    private ApiError apiError;

    public ApiException(String message, ApiError apiError) {
        super(message);
        this.apiError = apiError;
    }

    public ApiError getApiError() {
        return apiError;
    }

    @Override
    public String getMessage() {
        if (apiError != null && apiError.getErrorMessage() != null){
            return apiError.getErrorMessage();
        }
        return super.getMessage();
    }
}
