/* Stand-in for the Google Mobile Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

/** Loads the stand-in's placeholder native ad, or fails while AdStandIn.failLoads is set. */
public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(NativeAd.OnNativeAdLoadedListener nativeAdListener, AdListener adListener) {
        this.nativeAdListener = nativeAdListener;
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Never requests anything: it posts either a fixed placeholder ad or a no-fill error,
        // where the SDK fetches an ad over the network.
        AdStandIn.post(() -> {
            if (AdStandIn.failLoads) {
                adListener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            } else {
                nativeAdListener.onNativeAdLoaded(new NativeAd("Test ad", "A placeholder native ad.", "Open"));
            }
        });
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener = new AdListener() {};

        /**
         * The context and the ad unit id are ignored; the SDK's builder uses them to request ads
         * from that unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeAdListener, adListener);
        }
    }
}
