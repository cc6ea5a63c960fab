// Stand-in for Google's ad view (an ad service that is not rebuilt here): it serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * No ad is fetched and no listener is called, unlike Google's AdView.
     */
    public void loadAd(AdRequest request) {
    }
}
