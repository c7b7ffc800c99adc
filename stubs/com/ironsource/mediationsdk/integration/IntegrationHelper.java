// Stand-in for the IronSource SDK's IntegrationHelper (not served): there is no integration to check.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
    }
}
