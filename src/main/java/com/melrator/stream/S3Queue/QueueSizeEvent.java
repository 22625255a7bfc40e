/*
 * Immutable holder of the upload queue size, posted by ClipUploadQueue after each add and remove.
 */
package com.melrator.stream.S3Queue;

public class QueueSizeEvent {
    public final int size;

    public QueueSizeEvent(int size) {
        this.size = size;
    }
}
