/*
 * Generic single-method consumer that accepts one value of type T and returns nothing.
 */
package com.melrator.stream.callback2;

public interface ValueConsumer<T> {
    void accept(T value);
}
