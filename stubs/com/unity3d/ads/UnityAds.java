/* Stand-in for the Unity Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Initialize reports complete, every load succeeds, show() reports start, then complete. Each
 * callback is posted to the main thread after the call returns.
 */
public class UnityAds {
    /** Set only by a test's own call: every show then fails. */
    public static boolean failShows;
    /** Set only by a test's own call: every load then fails. */
    public static boolean failLoads;

    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError { NOT_READY }

    /**
     * Only COMPLETED here; the SDK also has SKIPPED.
     */
    public enum UnityAdsShowCompletionState { COMPLETED }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        // Ignores the game id and the test mode, and reports success without contacting any
        // server.
        post(listener::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        post(() -> {
            if (failLoads) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No ad to load.");
            } else {
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions showOptions, IUnityAdsShowListener listener) {
        // Start and complete are reported together in one posted task, with no click, and the
        // activity and options are ignored; the SDK reports completion only when the ad ends.
        post(() -> {
            if (failShows) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Ad failed to show.");
            } else {
                listener.onUnityAdsShowStart(placementId);
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
