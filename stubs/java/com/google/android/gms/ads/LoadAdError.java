// Stand-in for the Google Mobile Ads SDK (not served): a banner that loads nothing. Every load
// ends in onAdFailedToLoad with "no fill", so no ad is ever shown and nothing is fetched.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
