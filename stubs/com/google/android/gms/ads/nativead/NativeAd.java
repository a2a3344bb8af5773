/* Stand-in for the Google Mobile Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.google.android.gms.ads.nativead;

/** The stand-in's placeholder native ad: a headline, a body and a call to action. */
public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;

    /**
     * A public constructor with fixed texts; the SDK's NativeAd is abstract and also gives icons,
     * images and media content.
     */
    public NativeAd(String headline, String body, String callToAction) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
