// Stand-in for Crashlytics crash reporting (not served): logException writes the error to the log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    /**
     * The real one records a non-fatal report for Crashlytics.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
