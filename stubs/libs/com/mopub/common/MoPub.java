// Stand-in for the MoPub SDK (com.mopub.common) written for this project (called members only).
// Ads are not rebuilt: the kit starts and shows nothing.
package com.mopub.common;

import io.fabric.sdk.android.Kit;

public class MoPub extends Kit<Void> {
}
