/* Stand-in for the Google Mobile Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.google.android.gms.ads.initialization;

/**
 * Has no getAdapterStatusMap, which the SDK's interface declares.
 */
public interface InitializationStatus {
}
