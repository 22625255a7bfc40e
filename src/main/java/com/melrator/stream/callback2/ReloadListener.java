/*
 * Declares one parameterless reload notification for the implementer.
 */
package com.melrator.stream.callback2;

public interface ReloadListener {
    void onReload();
}
