package com.melrator.stream.Api.impl;

import com.melrator.stream.Utils.ApiErrorParser;
import com.melrator.stream.callback2.ValueConsumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hands a Retrofit answer to a ValueConsumer: the parsed model on success; on failure the
 * ApiError read from the error body, or null when no usable answer came back.
 */
class ConsumerCallback<T> implements Callback<T> {

    private final ValueConsumer consumer;

    ConsumerCallback(ValueConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void success(T result, Response response) {
        consumer.accept(result);
    }

    @Override
    public void failure(RetrofitError error) {
        consumer.accept(ApiErrorParser.parseError(error));
    }
}
