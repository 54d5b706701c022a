// Plain stand-in for Google Mobile Ads' InterstitialAd, written for this project; not the library's code.
package com.google.android.gms.ads;

import android.content.Context;

/** Keeps what it is given but never loads an ad, so isLoaded() is always false. */
public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) { this.context = context; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void loadAd(AdRequest request) {}

    public void setAdListener(AdListener listener) { this.adListener = listener; }

    public boolean isLoaded() { return false; }

    public void show() {}
}
