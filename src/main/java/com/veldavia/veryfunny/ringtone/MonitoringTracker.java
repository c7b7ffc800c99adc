/*
 * Reports usage metrics through the c.d.a classes: play counts with the percentage heard,
 * downloads, online playback errors and waiting times. Each metric is tagged with the user's
 * country and comma-separated key=value parameters. getInstance lazily creates one shared instance
 * with double-checked locking on the volatile field. Construction flushes any earlier instance on
 * a new thread and sets the endpoint and flush-interval system properties before calling m.a. It
 * reads the isSupportMnt property once, and that flag gates every event and value.
 */
package com.veldavia.veryfunny.ringtone;

import com.veldavia.veryfunny.ringtone.model.Ringtone;

import c.d.a.g_2;
import c.d.a.j_2;
import c.d.a.m;
import c.d.a.q;

public class MonitoringTracker {
    private static volatile MonitoringTracker INSTANCE;
    private final j_2 monitor;
    private final boolean monitoringEnabled;

    public MonitoringTracker(String appId) {
        MonitoringTracker previous = INSTANCE;
        if (previous != null) {
            previous.flush();
        }

        System.setProperty("tpmonitoring.endpoint", AppPreferences.getInstance().getString("endpoint_key", RingtoneUtils.serverHost));
        System.setProperty("tpmonitoring.flush.interval", "30");
        m.a("RingtoneApp", "", "localhost");
        this.monitor = m.a("appid=".concat(appId) + ",mobileid=" + MainApplication.deviceId);
        this.monitoringEnabled = Boolean.valueOf(System.getProperty("isSupportMnt", "true"));
    }

    /**
     * Builds a query such as country=US,ringid=5,hashcode=abc, always led by the country, and
     * passes it to the monitor.
     */
    private g_2 buildRequest(String... extraParams) {
        StringBuilder query = new StringBuilder();
        query.append("country=");
        query.append(AppPreferences.getInstance().getCountry());

        StringBuilder paramValues = this.joinParams(extraParams);
        if (paramValues.length() > 0) {
            query.append(",");
            query.append(paramValues);
        }

        return this.monitor.a(query.toString());
    }

    private void recordEvent(String action, int value, String... extraParams) {
        if (this.monitoringEnabled) {
            this.buildRequest(extraParams).a(action, value);
        }
    }

    public static MonitoringTracker getInstance() {
        if (INSTANCE == null) {
            synchronized (MonitoringTracker.class) {
                if (INSTANCE == null) INSTANCE = new MonitoringTracker(RingtoneUtils.appId);
            }
        }
        return INSTANCE;
    }

    /**
     * Keeps only parameters that contain '=', joined by commas; null or empty input gives an empty
     * builder.
     */
    private StringBuilder joinParams(String... paramValues) {
        StringBuilder builder = new StringBuilder();
        if (paramValues != null && paramValues.length > 0) {
            for (String pv : paramValues) {
                if (pv.contains("=")) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }

                    builder.append(pv);
                }
            }
        }

        return builder;
    }

    private String getStorageHost(Ringtone ringtone) {
        String storage = ApiConfig.getInstance().getStorageFor(ringtone.getUrl()).replace("http://", "")
                .replace("https://", "")
                .replace("www.", "");

        int dPos = storage.indexOf("/");
        return dPos > 0 ? storage.substring(0, dPos) : storage;
    }

    public void flush() {
        new Thread(new MonitorFlushTask(this)).start();
    }

    public void recordPlay(Ringtone ringtone) {
        if (ringtone == null) {
            return;
        }
        int currentPosition = ringtone.getCurrentPosition();
        int duration = ringtone.getDuration();

        // Worked example: position 45 of duration 60 gives 75.0 percent, and ceil(7500.0) is
        // reported as 7500. A percentage of 33.33 becomes 3334, and 98.5 percent or more is
        // reported as 10000. Events are sent only at 10 percent or above.
        if (currentPosition > 0 && duration > 30) {
            if (duration < currentPosition) {
                currentPosition = duration;
            }

            double percent = (double) currentPosition * 100.00d / Double.valueOf(duration);
            String playPercent = percent >= 98.50 ? "10000" : String.valueOf(Math.ceil(percent * 100.00)).replace(".0", "");

            if (percent >= 10) {
                this.recordEvent("playCount", 1, "ringid=" + ringtone.id(), "hashcode=" + ringtone.getHash(), "playPercent=" + playPercent);
            }
        }

        // Position and waiting time are reset even when no play event was sent, so the next play
        // starts fresh.
        ringtone.setCurrentPosition(0);
        this.recordWaitingTime(ringtone);
    }

    public void recordDownload(Ringtone ringtone, String downloadType) {
        this.recordEvent("downCount", 1, "ringid=" + ringtone.id(), "hashcode=" + ringtone.getHash(), "typeDown=" + downloadType);
    }

    public void logMessage(String message) {
        m.c(message);
    }

    public void recordValue(String action, double value, String... extraParams) {
        if (this.monitoringEnabled) {
            this.buildRequest(extraParams).a(action, value, q.NONE);
        }
    }

    public void recordPlayError(Ringtone ringtone) {
        if (ringtone != null && ringtone.isOnline()) {
            this.recordEvent("playError", 1, "ringid=" + ringtone.id(), "hashcode=" + ringtone.getHash(), "storage=" + this.getStorageHost(ringtone));
        }
    }

    public void recordWaitingTime(Ringtone ringtone) {
        if (ringtone != null && ringtone.isOnline()) {
            long loadingTime = ringtone.getLoadingTime();
            // Only times above zero and below 100000 are sent; setting -1 afterwards keeps the
            // same load from being reported twice.
            if (loadingTime > 0 && loadingTime < 100000) {
                this.recordValue("playWaiting", Double.valueOf(String.valueOf(loadingTime)), "storage=" + this.getStorageHost(ringtone));
            }

            ringtone.setLoadingTime(-1);
        }
    }
}
