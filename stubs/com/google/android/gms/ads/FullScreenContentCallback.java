/* Stand-in for the Google Mobile Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.google.android.gms.ads;

/**
 * Lacks onAdClicked and onAdImpression, which the SDK callback also has.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
