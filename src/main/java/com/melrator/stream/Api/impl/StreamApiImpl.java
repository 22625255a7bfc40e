package com.melrator.stream.Api.impl;

import android.content.Context;
import android.location.Location;

import com.melrator.stream.Api.AccountApi;
import com.melrator.stream.Api.ApiException;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Model.CreateStreamInput;
import com.melrator.stream.Model.CreateStreamResponse;
import com.melrator.stream.Model.StreamKilledResponse;
import com.melrator.stream.Model.UpdateStreamInput;
import com.melrator.stream.Model.UpdateStreamResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.LocationUtils;
import com.melrator.stream.callback2.ValueConsumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stream calls of the capture screen. Coordinates go along only when publishLocation is set and
 * a fix is known; otherwise they are sent as empty text.
 */
public class StreamApiImpl implements AccountApi {

    /**
     * With stop set the stream is ended as soon as it exists and the consumer gets no answer: the
     * caller has already left the stream.
     */
    @Override
    public void createStream(Context context, final ValueConsumer completioner, boolean publishLocation,
                             String aspectRatio, final boolean stop, String title) throws ApiException {
        User user = AppPreferences.getUser();
        CreateStreamInput input = new CreateStreamInput();
        input.setUserId(user.getId());
        input.setUsername(user.getUsername());
        input.setAspectRatio(aspectRatio);
        if (title != null && title.length() > 0) {
            input.setTitle(title);
        }
        Location location = publishLocation ? LocationUtils.getLocation(context) : null;
        input.setLatitude(location != null ? String.valueOf(location.getLatitude()) : "");
        input.setLongitude(location != null ? String.valueOf(location.getLongitude()) : "");

        final ConsumerCallback<CreateStreamResponse> answer = new ConsumerCallback<>(completioner);
        ServiceClient.getInstance().getStreamService().createStream(StreamApiCallbacks.getAuthorizationHeader(), input,
                new Callback<CreateStreamResponse>() {
                    @Override
                    public void success(CreateStreamResponse createStreamResponse, Response response) {
                        if (!stop) {
                            answer.success(createStreamResponse, response);
                        } else if (createStreamResponse.getStreamResponse() != null) {
                            ServiceClient.getInstance().getStreamService().killStream(StreamApiCallbacks.getAuthorizationHeader(),
                                    createStreamResponse.getStreamResponse().getStreamId(), new Callback<StreamKilledResponse>() {
                                        @Override
                                        public void success(StreamKilledResponse streamKilledResponse, Response response) {
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (!stop) {
                            answer.failure(error);
                        }
                    }
                });
    }

    @Override
    public void updateStreamLocation(Context context, String streamId, boolean publishLocation,
                                     ValueConsumer completioner) throws ApiException {
        Location location = publishLocation ? LocationUtils.getLocation(context) : null;
        UpdateStreamInput input = new UpdateStreamInput();
        input.setLatitude(location != null ? String.valueOf(location.getLatitude()) : "");
        input.setLongitude(location != null ? String.valueOf(location.getLongitude()) : "");
        ServiceClient.getInstance().getStreamService().updateStream(StreamApiCallbacks.getAuthorizationHeader(), streamId,
                input, new ConsumerCallback<UpdateStreamResponse>(completioner));
    }
}
