// Plain stand-in for Google Mobile Ads' MobileAds, written for this project; not the library's code.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    /** Does nothing: no ads are served here. */
    public static void initialize(Context context, String applicationId) {}
}
