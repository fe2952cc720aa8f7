// Stand-in for the Google Mobile Ads SDK (not served here): ads are not rebuilt, no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The banner's place in the layout; it stays empty. */
public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty in this stub, unlike the SDK, which fetches a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
