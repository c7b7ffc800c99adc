/*
 * Ad listener that tells the interstitial manager when an ad opens, which starts the cooldown. On
 * close it reports that the ad finished, then loads the next one.
 */
package com.veldavia.veryfunny.ringtone;

import com.google.android.gms.ads.AdListener;

class InterstitialListener extends AdListener {
    final InterstitialManager owner;

    InterstitialListener(InterstitialManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAdClosed() {
        owner.onAdFinished();
        owner.loadInterstitial();
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        owner.startCooldown();
    }
}
