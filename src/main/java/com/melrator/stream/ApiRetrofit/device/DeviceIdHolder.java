/*
 * Holds one device id in a one-element array that getIds returns directly.
 */
package com.melrator.stream.ApiRetrofit.device;

public class DeviceIdHolder {

    String[] ids = new String[1];

    public DeviceIdHolder(String id)
    {
        ids[0] = id;
    }

    public String[] getIds () { return ids; }
}
