/*
 * Otto bus that drops null events and delivers every other post on the main thread: directly when
 * the caller is already there, otherwise by handing the delivery to a main-looper handler, so
 * off-thread posts are delivered asynchronously.
 */
package com.melrator.stream.Bus.Otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if(event == null)
        {
            return;
        }

        // Check if thread-safe to post
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
