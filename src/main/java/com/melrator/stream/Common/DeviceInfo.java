package com.melrator.stream.Common;

import android.os.Build;

public class DeviceInfo {

    /**
     * True when the device's primary ABI is an ARM one (armeabi, armeabi-v7a, arm64-v8a). An x86
     * device that also lists ARM ABIs for translation still counts as x86, since its first ABI is
     * x86.
     */
    @SuppressWarnings("deprecation")
    public static boolean isArmDevice() {
        String abi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            abi = Build.SUPPORTED_ABIS[0];
        } else {
            abi = Build.CPU_ABI;
        }
        return abi != null && abi.startsWith("arm");
    }
}
