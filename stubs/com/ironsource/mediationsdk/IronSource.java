// Stand-in for the IronSource mediation SDK (not served): init and the lifecycle calls do nothing.
package com.ironsource.mediationsdk;

import android.app.Activity;

public final class IronSource {
    public enum AD_UNIT {INTERSTITIAL, BANNER}

    private IronSource() {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
