// Stand-in for Fabric (io.fabric.sdk.android) written for this project (called members only).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the kits it is given and hands them out by class. Unlike the real one, a second with()
 * starts the new kits again, so each application instance (each Robolectric test) gets fresh ones.
 */
public class Fabric {
    private static Fabric singleton;
    private final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();

    public static Fabric with(Context context, Kit... kits) {
        Fabric fabric = new Fabric();
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Kit kit : kits) {
            kit.injectParameters(appContext);
            fabric.kits.put(kit.getClass(), kit);
        }
        singleton = fabric;
        for (Kit kit : kits) {
            kit.onPreExecute();
        }
        return fabric;
    }

    public static <T extends Kit> T getKit(Class<T> kitClass) {
        if (singleton == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        return kitClass.cast(singleton.kits.get(kitClass));
    }
}
