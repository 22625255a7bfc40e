/*
 * Holds device tokens in an array; the constructor wraps one token in a one-element array, and the
 * setter replaces the whole array.
 */
package com.melrator.stream.Model;

public class DeviceTokenList {
    private DeviceToken[] deviceTokens;


    /**
     * A null argument still gives a one-element array, whose only entry is null.
     */
    public DeviceTokenList(DeviceToken deviceToken){
        this.deviceTokens = new DeviceToken[] {deviceToken};
    }

    public DeviceToken[] getDeviceTokens() {
        return deviceTokens;
    }

    public void setDeviceTokens(DeviceToken[] deviceTokens) {
        this.deviceTokens = deviceTokens;
    }
}
