/*
 * Lazily creates one shared main-thread bus and wraps register and unregister so that any
 * exception they throw, such as unregistering an object that was never registered, is logged at
 * verbose level instead of propagating; isNotCreated reports whether the bus exists yet without
 * creating it.
 */
package com.melrator.stream.Bus.Otto;

public class OttoBusProvider {
    private static MainThreadBus instance = null;

    public static MainThreadBus getInstance() {
        if (instance == null) {
            instance = new MainThreadBus();
        }
        return instance;
    }

    //Safe registration
    public static void register(Object object) {
        try {
            getInstance().register(object);
        } catch (Exception ex) {
            timber.log.Timber.v(ex.getMessage());
        }
    }

    //Safe unregister
    public static void unregister(Object object) {
        try {
            getInstance().unregister(object);
        } catch (Exception ex) {
            timber.log.Timber.v(ex.getMessage());
        }
    }

    public static boolean isNotCreated()
    {
        return instance == null;
    }
}
