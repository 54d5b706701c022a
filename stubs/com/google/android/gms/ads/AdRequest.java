// Plain stand-in for Google Mobile Ads' AdRequest, written for this project; not the library's code.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
