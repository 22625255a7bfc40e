/*
 * Declares a single parameterless completion notification that returns nothing.
 */
package com.melrator.stream.callback;

public interface CompletionCallback {
    public void onComplete();
}
