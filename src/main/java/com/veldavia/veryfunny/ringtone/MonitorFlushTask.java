package com.veldavia.veryfunny.ringtone;

import c.d.a.m;

/**
 * Runs on its own thread started by MonitoringTracker.flush, so the caller does not wait for it.
 */
class MonitorFlushTask implements Runnable {
    final MonitoringTracker tracker;

    MonitorFlushTask(MonitoringTracker monitoringTracker) {
        this.tracker = monitoringTracker;
    }

    @Override
    public void run() {
        // Flush pending metrics stamped with the current time in seconds
        m.a(System.currentTimeMillis() / 1000L);
        m.b();
    }
}
