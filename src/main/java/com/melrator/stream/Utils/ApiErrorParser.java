/*
 * Converts a failed Retrofit call into an ApiError by reading the HTTP response body as JSON with
 * the keys errorMessage, errorCode and success. The result is null when the throwable is not a
 * RetrofitError, when it is a network-kind failure, or when reading or parsing the body throws.
 */
package com.melrator.stream.Utils;

import android.util.Log;

import com.melrator.stream.Api.ApiError;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class ApiErrorParser
{
    public static ApiError parseError(Throwable retrofitError)
    {
        ApiError apiError = null;

        if (retrofitError instanceof RetrofitError) {

            RetrofitError error = (RetrofitError)retrofitError;
            // Network failures are skipped because no server response body was received.
            if(error.getKind() != RetrofitError.Kind.NETWORK)
            {
                try
                {
                    String errorStr = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                    Log.v("Error retrofit", errorStr);
                    JSONObject errorObj = new JSONObject(errorStr);
                    apiError = new ApiError(
                            errorObj.getString("errorMessage"),
                            errorObj.getString("errorCode"),
                            errorObj.getBoolean("success")
                    );
                }
                catch (Exception e)
                {
                    // A missing or unparseable error body yields null
                }
            }
        }

        return apiError;
    }
}
