package com.melrator.stream.Model;

/**
 * Posted on the bus when Wi-Fi changes in a way that matters for the GoPro connection.
 */
public class WifiConnectionEvent {

    public enum EVENT {
        CHECK_GO_PRO_CONNECTION,
        GO_PRO_DISCONNECTED
    }

    private final EVENT event;

    public WifiConnectionEvent(EVENT event) {
        this.event = event;
    }

    public EVENT getEvent() {
        return event;
    }
}
