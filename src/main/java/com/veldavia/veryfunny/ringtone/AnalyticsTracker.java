/*
 * Sends analytics events to Firebase Analytics through a lazily built singleton bound to the
 * application context. The first getInstance call builds the tracker. Its constructor stores the
 * shared FirebaseAnalytics handle, registers itself as the instance and calls getInstance again,
 * so initLogging runs during that construction and sets the two RingtoneUtils app ids. Each event
 * then passes through logEventDetailed, which adds the optional item fields and the app version as
 * group id. If no FirebaseAnalytics handle was obtained, events are built but not sent.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class AnalyticsTracker {
    public static String appName;
    private static AnalyticsTracker instance;
    /**
     * Becomes true on the first getInstance call that finds an instance, so initLogging runs once.
     */
    private static boolean initialized;
    /**
     * Static and shared by every tracker; it is null when FirebaseAnalytics.getInstance threw.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * Filled from MainApplication.versionName and sent as group_id when it is not empty.
     */
    private String groupId = "";

    static {
        appName = "veryfunny.ringtone";
    }

    /**
     * Uses double-checked creation under the class lock, and skips creation while MainApplication
     * has no instance.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = create(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        if (!initialized) {
            initialized = true;
            instance.initLogging();
        }
        return instance;
    }

    public static AnalyticsTracker create(Context context) {
        return new AnalyticsTracker(context);
    }

    public AnalyticsTracker(Context context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // The instance is assigned before the getInstance call below, so that call finds it
            // and runs initLogging instead of building a second tracker.
            instance = this;
        } catch (Exception e) {
            RingtoneUtils.logError(e);
            firebaseAnalytics = null;
        }
        getInstance();
        this.groupId = MainApplication.versionName;
    }

    private synchronized int initLogging() {
        OutputStreamWriter writer = new OutputStreamWriter(System.out);
        try {
            writer.flush();
        } catch (IOException ignored) {
        }
        RingtoneUtils.appId = "bvrfsecv43";
        RingtoneUtils.appIdAlt = "bvrfsecv42";
        return 0;
    }

    /**
     * For example, logEvent("play", 1) sends value 1 and group_id, with no item fields.
     */
    public void logEvent(String eventName, int value) {
        this.logEventDetailed(eventName, "", "", value);
    }

    /**
     * Empty or null item fields are left out, while value is always set. For example, ("x", "",
     * "song", 3) sends item_name "song", value 3 and, if set, group_id.
     */
    public void logEventDetailed(String eventName, String itemId, String itemName, int value) {
        Bundle params = new Bundle();
        if (!TextUtils.isEmpty(itemId)) {
            params.putString("item_id", itemId);
        }
        if (!TextUtils.isEmpty(itemName)) {
            params.putString("item_name", itemName);
        }
        params.putInt("value", value);
        try {
            if (!TextUtils.isEmpty(this.groupId)) {
                params.putString("group_id", this.groupId);
            }
            if (firebaseAnalytics != null) {
                firebaseAnalytics.logEvent(eventName, params);
            }
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }
}
