// Stand-in for the AdMob mediation adapter class (play-services-ads is not served): only its class
// object is used, as the key of an AdRequest's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
