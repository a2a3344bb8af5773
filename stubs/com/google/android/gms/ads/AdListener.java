/* Stand-in for the Google Mobile Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.google.android.gms.ads;

/**
 * Only onAdFailedToLoad is here; the SDK class also has onAdLoaded, onAdClicked and others.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
