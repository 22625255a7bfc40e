// Stand-in for Fabric (io.fabric.sdk.android) written for this project (called members only).
package io.fabric.sdk.android;

import android.content.Context;

/** A library started through Fabric.with. */
public abstract class Kit<Result> {
    private Context context;

    void injectParameters(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Runs when Fabric.with starts the kit. */
    protected boolean onPreExecute() {
        return true;
    }
}
