// Stand-in for the maker's own interstitial ads (promo.ads.core, not served): loadAd loads at once;
// show opens and closes at once, so the flows waiting on the callback go on.
package promo.ads.core;

import promo.ads.core.listener.AdCallback;

public final class InterstitialController {
    private static AdCallback callback;
    private static boolean ready;

    private InterstitialController() {
    }

    public static void setCallback(AdCallback adCallback) {
        callback = adCallback;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void loadAd() {
        ready = true;
        if (callback != null) callback.onAdLoaded();
    }

    public static void show() {
        if (!ready) return;
        ready = false;
        if (callback != null) {
            callback.onAdOpened();
            callback.onAdClosed();
        }
    }
}
