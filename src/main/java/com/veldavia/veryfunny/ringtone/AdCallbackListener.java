/*
 * Passes the fallback interstitial source's events to an InterstitialManager. Opening an ad starts
 * the manager's cooldown; closing one ends the manager's ad flow and then asks
 * InterstitialController for the next ad.
 */
package com.veldavia.veryfunny.ringtone;

import promo.ads.core.InterstitialController;
import promo.ads.core.listener.AdCallback;

/**
 * Callback of the fallback ad source (InterstitialController), doing for it what
 * InterstitialListener does for the AdMob interstitial.
 */
class AdCallbackListener implements AdCallback {
    /**
     * The manager that the open and close callbacks report to.
     */
    final InterstitialManager owner;

    AdCallbackListener(InterstitialManager owner) {
        this.owner = owner;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdOpened() {
        // Each opened ad starts the cooldown that blocks the next show.
        owner.startCooldown();
    }

    @Override
    public void onAdClosed() {
        // Finish is signalled first, then the next fallback ad is preloaded.
        owner.onAdFinished();
        InterstitialController.loadAd();
    }
}
