/*
 * Names the features whose state ToastHelper reports.
 */
package com.melrator.stream.Camera;

public enum ToastType {
    FLASH, SELFIE, SNAPSHOT, LOCATION, SAVE
}
