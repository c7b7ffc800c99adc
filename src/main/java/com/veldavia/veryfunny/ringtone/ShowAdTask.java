/*
 * Asks its InterstitialManager to show an ad. When interShown is still false afterwards, it starts
 * a CheckInterTimer with the manager's delay and tick settings.
 */
package com.veldavia.veryfunny.ringtone;

/**
 * Posted by InterstitialManager.tryShowAd on the main looper. When no ad reports being shown at
 * once, CheckInterTimer finishes the flow after initialDelayMs unless one is shown by then.
 */
class ShowAdTask implements Runnable {
    final InterstitialManager owner;

    ShowAdTask(InterstitialManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.showInterOrFallback();
        // This check must follow showInterOrFallback, because that call is what may set
        // interShown.
        if (owner.interShown) return;
        owner.new CheckInterTimer(owner.initialDelayMs, owner.tickIntervalMs).start();
    }
}
