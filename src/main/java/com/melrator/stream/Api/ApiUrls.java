package com.melrator.stream.Api;

import com.melrator.stream.Common.ApiConfig;

/**
 * Full URLs on the backend, for the calls that do not go through Retrofit (the event feed).
 */
public class ApiUrls {

    public static String buildUrl(String path) {
        return ApiConfig.API_URL + path;
    }
}
