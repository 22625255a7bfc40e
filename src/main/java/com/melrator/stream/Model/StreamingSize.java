package com.melrator.stream.Model;

/**
 * A camera frame size in pixels; 0 x 0 until set.
 */
public class StreamingSize {

    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
