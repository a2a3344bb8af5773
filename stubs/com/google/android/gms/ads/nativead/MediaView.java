/* Stand-in for the Google Mobile Ads SDK (no registry serves it here): an ad service, not rebuilt. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Where the ad's media would show; the placeholder ad has none. */
public class MediaView extends FrameLayout {
    /**
     * Lacks setMediaContent and setImageScaleType, which the SDK's MediaView has.
     */
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
