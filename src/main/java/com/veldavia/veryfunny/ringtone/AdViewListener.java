/*
 * Makes an AdActivity's two ad containers, addLayout and adsLayout, visible when the banner
 * reports loaded; a failed load leaves them as they were.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Banner listener of an AdActivity: the ad containers, kept INVISIBLE while loading, are shown
 * once the banner has loaded.
 */
class AdViewListener extends AdListener {
    final AdActivity activity;

    AdViewListener(AdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        activity.addLayout.setVisibility(View.VISIBLE);
        activity.adsLayout.setVisibility(View.VISIBLE);
    }
}
