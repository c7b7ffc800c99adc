// Stand-in for Google Mobile Ads' banner AdView (play-services-ads is not served): an empty View
// usable from layouts; loadAd reports the banner loaded at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Needs no ad size or unit ID, without which the real AdView throws.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null) adListener.onAdLoaded();
    }

    public void pause() {
    }

    public void destroy() {
    }
}
