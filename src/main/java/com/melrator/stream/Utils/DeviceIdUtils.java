/*
 * Derives a stable per-device UUID from the Android ANDROID_ID setting, returning null when no
 * usable id exists; deviceUuidString returns the same result as a string.
 */
package com.melrator.stream.Utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceIdUtils {


    public static UUID deviceUuid(Context context) {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        UUID uuid = null;

        // Null, empty and one specific fixed value are rejected, and the method returns null for
        // them.
        if (androidId != null && !"9774d56d682e549c".equals(androidId) && !androidId.equals("")) {
            try {
                // nameUUIDFromBytes hashes the bytes into a name-based UUID, so the same id always
                // yields the same UUID.
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } catch (UnsupportedEncodingException e) {
                // this exception will never be thrown as utf8 decoding is guaranteed
            }
        }

        return uuid;
    }

    public static String deviceUuidString(Context context) {
        UUID deviceUUID = deviceUuid(context);
        return (deviceUUID == null) ? null : deviceUUID.toString();
    }
}
