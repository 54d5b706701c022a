// Plain stand-in for Google Mobile Ads' AdListener, written for this project; not the library's code.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
}
