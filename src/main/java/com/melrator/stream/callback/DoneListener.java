/*
 * Declares one parameterless onDone notification that returns nothing.
 */
package com.melrator.stream.callback;

public interface DoneListener {
    public void onDone();
}
