/*
 * Shows a long toast telling the user that a feature was switched on or off, or that a snapshot
 * was saved.
 */
package com.melrator.stream.Camera;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    public static void showToggleToast(Context appContext, ToastType toastType, boolean isOn) {
        String message = "";
        // With a null context nothing is shown.
        if(appContext != null) {
            String onOrOff = isOn ? "On" : "Off";
            switch(toastType) {
                case FLASH:
                    message = String.format("Flash: %s", onOrOff);
                    break;
                case SELFIE:
                    message = String.format("Selfie: %s", onOrOff);
                    break;
                case SNAPSHOT:
                    // The snapshot message has no %s, so isOn does not change its text.
                    message = String.format("Snapshot saved to gallery", onOrOff);
                    break;
                case LOCATION:
                    message = String.format("Location: %s", onOrOff);
                    break;
                case SAVE:
                    message = String.format("Save to device: %s", onOrOff);
                    break;
            }
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
    }
}
