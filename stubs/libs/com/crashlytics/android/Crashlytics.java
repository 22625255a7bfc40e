// Stand-in for Crashlytics (com.crashlytics.android) written for this project (called members
// only). Crash reporting is not rebuilt: the kit starts and reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}
