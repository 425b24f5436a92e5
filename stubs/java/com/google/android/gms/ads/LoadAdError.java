// Stand-in for the Google Mobile Ads SDK load error (ads can't be had here).
package com.google.android.gms.ads;

/**
 * Holds only a message; the SDK's LoadAdError also has a code, a domain and response info.
 */
public final class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
