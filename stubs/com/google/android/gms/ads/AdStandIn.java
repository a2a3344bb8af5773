/* Stand-in for the Google Mobile Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Not part of the real SDK: what this stand-in's full-screen ads (AppOpenAd, InterstitialAd)
 * share. Every load succeeds; show() reports shown, then dismissed. Each callback is posted to
 * the main thread after the call returns.
 */
public abstract class AdStandIn {
    /** Set only by a test's own call: every load (full-screen and native) then fails. */
    public static boolean failLoads;

    private FullScreenContentCallback fullScreenContentCallback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        // Shown and dismissed are reported together in one posted task, and the activity is
        // ignored; a real full-screen ad stays up until the user closes it.
        post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdShowedFullScreenContent();
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }

    protected static <T> void load(T ad, AdLoadCallback<T> callback) {
        post(() -> {
            if (failLoads) {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
