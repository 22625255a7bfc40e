package com.melrator.stream.Common;

import org.parceler.Parcel;

/**
 * What an intent asks MainActivity to open. Passed through Parcels.wrap, which writes the
 * constant's name, so the unwrapped value is the same constant and can be compared with ==.
 */
@Parcel
public enum ActionType {
    ACTION_PROFILE,
    ACTION_ACCOUNT_SETTINGS,
    NOTIFICATION_STREAM,
    NOTIFICATION_SUBSCRIPTION,
    NOTIFICATION_MASS_PUSH_USER
}
