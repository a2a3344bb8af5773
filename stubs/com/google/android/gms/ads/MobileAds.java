/* Stand-in for the Google Mobile Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Reports complete, posted to the main thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Ignores the context and initializes nothing.
        AdStandIn.post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
