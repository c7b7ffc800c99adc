// Stand-in for the maker's own ads library (promo.ads.core, not served): the callback an
// InterstitialController reports to.
package promo.ads.core.listener;

public interface AdCallback {
    void onAdLoaded();

    void onAdOpened();

    void onAdClosed();
}
