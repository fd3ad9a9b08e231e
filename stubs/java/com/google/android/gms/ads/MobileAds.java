// Stand-in for the Google Mobile Ads SDK (not served): a banner that loads nothing. Every load
// ends in onAdFailedToLoad with "no fill", so no ad is ever shown and nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    /** Nothing to start: the listener is told at once that initialization is complete. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        configuration = requestConfiguration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return configuration;
    }
}
