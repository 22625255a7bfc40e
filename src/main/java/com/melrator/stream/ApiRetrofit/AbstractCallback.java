/*
 * Base callback whose onStart does nothing, so subclasses need not override it.
 */
package com.melrator.stream.ApiRetrofit;

import callback.BaseCallback;

public abstract class AbstractCallback<T> extends BaseCallback<T> {

    @Override
    public void onStart() {}
}
