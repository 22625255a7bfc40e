package com.melrator.stream.callback2;

public interface OffsetListener {
    void onOffsetStarted(int position);
    void onOffsetEnded(int position);
    boolean isOffsetEnabled();
}
