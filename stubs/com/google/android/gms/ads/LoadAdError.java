/* Stand-in for the Google Mobile Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.google.android.gms.ads;

/**
 * No getResponseInfo, unlike the SDK's LoadAdError.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
