/*
 * Declares stream operations on an account: creating a stream from location, aspect-ratio, stop
 * and title settings, and switching location publishing for an existing stream, both reporting
 * through a ValueConsumer.
 */
package com.melrator.stream.Api;

import android.content.Context;

import com.melrator.stream.callback2.ValueConsumer;

public interface AccountApi {

    public abstract void createStream(Context context, ValueConsumer completioner, boolean publishLocation, String aspectRatio, boolean stop, String title)
            throws ApiException;

    public abstract void updateStreamLocation(Context context,
                           String streamId,
                           boolean publishLocation,
                           ValueConsumer completioner) throws ApiException;

}
