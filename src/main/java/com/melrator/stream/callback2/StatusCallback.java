/*
 * Declares receiving a status message string and clearing the status.
 */
package com.melrator.stream.callback2;

public interface StatusCallback {
    void onStatusMessage(String status);
    void onStatusCleared();
}
