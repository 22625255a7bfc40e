/*
 * Carries a StreamResponse together with failure details: a fail flag, a request time and an
 * ApiError, starting as false, 0 and null.
 */
package com.melrator.stream.Model;

import com.melrator.stream.Api.ApiError;

public class CreateStreamResponse extends ApiBase {
    private StreamResponse stream;

    /**
     * Starts false, so isFail() reports false unless setFail(true) is called.
     */
    private boolean fail = false;
    /**
     * Reads 0 until setRequestTime is called.
     */
    private long requestTime = 0;
    private ApiError apiError;

    public void setStreamResponse(StreamResponse streamResponse){
        this.stream = streamResponse;
    }
    public StreamResponse getStreamResponse(){
        return stream;
    }

    public boolean isFail() {
        return fail;
    }

    public void setFail(boolean fail) {
        this.fail = fail;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public ApiError getApiError() {
        return apiError;
    }
    public void setApiError(ApiError apiError) {
        this.apiError = apiError;
    }
}
