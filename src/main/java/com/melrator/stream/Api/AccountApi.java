package com.melrator.stream.Api;

import android.content.Context;

import com.melrator.stream.callback2.ValueConsumer;

public interface AccountApi {

    /**
     * Both methods return void. Any result reaches the caller only through completioner.
     */
    public abstract void sendVerification(Context context, ValueConsumer completioner, boolean isNew, String code, boolean register, String email)
            throws ApiException;

    public abstract void checkEmail(Context context,
                           String email,
                           boolean showLoading,
                           ValueConsumer completioner) throws ApiException;

}
