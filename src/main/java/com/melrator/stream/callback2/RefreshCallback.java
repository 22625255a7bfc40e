/*
 * Declares one parameterless retry request for the implementer to handle.
 */
package com.melrator.stream.callback2;

public interface RefreshCallback {
    void onRetry();
}
