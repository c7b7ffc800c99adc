/*
 * Process-wide holder for the AdMob interstitial, lazily built on the application context. init
 * preloads the AdMob ad and the promo controller's ad. tryShowAd checks cooldown, the full-data
 * setting and network access, then posts a show task to the main-thread handler.
 * showInterOrFallback tries AdMob first, then the promo controller, and otherwise reports the ad
 * finished. When an ad opens, a cooldown timer blocks further shows, and closing an ad broadcasts
 * close-detail and starts the next load. release(false) drops the singleton and its references.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;

import com.bluesky.veryfunny.ringtone.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import promo.ads.core.InterstitialController;
import promo.ads.core.listener.AdCallback;

public class InterstitialManager {

    private Context context;
    private InterstitialAd interstitial;
    private Handler handler;
    /**
     * Built on first getInstance call and cleared by release(false).
     */
    private static InterstitialManager instance;

    /**
     * Written by showInterOrFallback and read by CheckInterTimer to stop its ticks.
     */
    boolean interShown = false;//Flag interstitial is shown

    /**
     * True from the moment a CooldownTimer is constructed until that timer finishes. While it is
     * set, tryShowAd refuses to show.
     */
    private boolean inCooldown = false;

    private AdCallback listener = null;

    long initialDelayMs = 3000L; // 3 seconds

    long tickIntervalMs = 500L;

    /**
     * Single instance of InterstitialManager
     *
     * @return InterstitialManager
     */
    public static InterstitialManager getInstance() {

        // Returns null while MainApplication has no instance, so callers may receive null.
        if (instance == null) {
            synchronized (InterstitialManager.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = InterstitialManager.create(MainApplication.getInstance().getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Factory method to create this into the application context for supporting inter across the application
     *
     * @param context Context
     * @return InterstitialManager
     */
    public static InterstitialManager create(Context context) {

        return new InterstitialManager(context);
    }

    private InterstitialManager(Context context) {
        this.context = context;
        try {
            //Init Inter Admob
            MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        } catch (Exception e) {
        }
        // A main-looper handler means tasks posted by tryShowAd run on the UI thread.
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Request command to load Interstitial ads on system memory
     *
     * @return AdRequest
     */
    public static AdRequest buildAdRequest() {

        Bundle extras = new Bundle();
        boolean isFullData = AppPreferences.getInstance().isFullData();
        // The full-data setting raises the allowed content rating from "G" to "MA".
        extras.putString("max_ad_content_rating", isFullData ? "MA" : "G");
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
    }

    private boolean showInterstitial() {

        if (isInterstitialReady()) {
            try {
                interstitial.show();
                return true;
            } catch (Exception e) {// make some change on show state
                // If show throws, the ad is dropped so that the next loadInterstitial builds a new
                // one.
                interstitial = null;
            }
        }
        return false;
    }

    //Create the interstitial and start loading it
    private void createInterstitial() {
        try {
            // Create the InterstitialAd and set the adUnitId.
            interstitial = new InterstitialAd(context);
            // Defined in res/values/strings.xml
            interstitial.setAdUnitId(context.getString(R.string.admod_ad_inter_unit_id));
            // The listener has to be attached before the first load so that open and close events
            // reach this manager.
            interstitial.setAdListener(new InterstitialListener(this));
            //Load first ads on init
            loadInterstitial();
        } catch (Exception e) {
            RingtoneUtils.logError(e, "error: ");
        }
    }

    private boolean isInterstitialReady() {
        return interstitial != null && interstitial.isLoaded();
    }

    /**
     * Load ads inside MobileAds
     */
    final void loadInterstitial() {

        try {
            // A missing ad is created, and creating it loads it. An existing ad is requested again
            // only when it is neither loaded nor loading, which avoids duplicate requests.
            if (interstitial == null)
                createInterstitial();
            else if (!isInterstitialReady() && !interstitial.isLoading())
                interstitial.loadAd(buildAdRequest());
        } catch (Exception e) {
            interstitial = null;
        }
    }

    final void onAdFinished() {

        try {
            // Any exception, including a missing application instance, is swallowed so that ad
            // flow never breaks the caller.
            MainApplication.getInstance().broadcastCloseDetail();
        } catch (Exception e) {
        }
    }

    final synchronized void showInterOrFallback() {

        // Fallback order is AdMob, then the promo controller, then an immediate finish signal, so
        // the UI is always released.
        interShown = showInterstitial();
        if (!interShown) {
            if (InterstitialController.isReady()) {
                InterstitialController.show();
            } else {
                onAdFinished();
            }
        }
    }

    class CheckInterTimer extends CountDownTimer {
        public CheckInterTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {

            RingtoneUtils.logMessage("CheckInterAdTimer.onTick()");

            // Cancelling once the ad shows also prevents onFinish, so onAdFinished is not reported
            // twice.
            if (interShown) {
                cancel();//cancel timer
            }
        }

        @Override
        public void onFinish() {

            onAdFinished();
        }
    }

    /**
     * Release objects will be destroy
     *
     * @param isReUseable should keep object for re-use
     */
    protected void release(boolean isReUseable) {
        //If not reusable then remove
        if (!isReUseable) {
            // Clearing the static instance makes the next getInstance build a fresh manager.
            instance = null;
            handler = null;
            interstitial = null;
            context = null;
        }
    }

    public void startCooldown() {

        // The stored value is in seconds. For example, 30 gives a 30000 ms cooldown ticking every
        // 3000 ms. Zero or a negative value gives no cooldown.
        long delaySeconds = AppPreferences.getInstance().getLong("waitingShowNextInter", 0l);
        if (delaySeconds > 0)
            new CooldownTimer(delaySeconds * 1000l, delaySeconds * 100l).start();
    }

    public void init() {

        String adsZone = AppPreferences.getInstance().getStyleAds();

        // Pre-load for supporting realtime response
        loadInterstitial();
        //Pre-load our ads as well
        if (listener == null) {
            // The callback is registered only once per manager, however often init runs.
            listener = new AdCallbackListener(this);
            InterstitialController.setCallback(listener);
        }

        // The promo ad is preloaded unless the ad style is "admob_validate", and only when it is
        // not already ready.
        if (!"admob_validate".equalsIgnoreCase(adsZone) && !InterstitialController.isReady()) {
            InterstitialController.loadAd();
        }
    }

    public void destroy() {
        //Release all references
        release(false);
    }

    public synchronized boolean tryShowAd() {

        boolean showRequested;
        // All three conditions must hold. Otherwise the finish signal is sent at once and false is
        // returned.
        if (!inCooldown && AppPreferences.getInstance().isFullData()
                && NetworkUtils.isNetworkAvailable(context)) {
            handler.post(new ShowAdTask(this));
            showRequested = true;
        } else {
            //If can't show inter, call finish method to clear UI
            onAdFinished();
            showRequested = false;
        }
        return showRequested;
    }

    private class CooldownTimer extends CountDownTimer {
        public CooldownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The flag is set in the constructor, so the cooldown starts as soon as the timer is
            // created, before start is called.
            inCooldown = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            inCooldown = false;
        }
    }
}
