/*
 * Event type with no fields; posting an instance is the whole signal.
 */
package com.melrator.stream.Bus.Otto.Events;

public class LockMainNavigationDrawer {
    public LockMainNavigationDrawer() {
    }
}
