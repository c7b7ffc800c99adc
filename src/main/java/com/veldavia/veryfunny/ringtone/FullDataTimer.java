/*
 * Countdown that ConfigLoadTask.onPostExecute starts when full data is not yet on. Its ticks do
 * nothing, so only onFinish matters: when the whole span ends, it sets the getfulldata flag,
 * points ApiConfig at the stored domain, and then has the application announce that data is ready.
 */
package com.veldavia.veryfunny.ringtone;

import android.os.CountDownTimer;

class FullDataTimer extends CountDownTimer {
    final MainApplication.ConfigLoadTask task;
    final AppPreferences prefs;
    final MainApplication application;

    FullDataTimer(MainApplication.ConfigLoadTask task, long millisInFuture,
                         long countDownInterval, AppPreferences prefs, MainApplication application) {
        super(millisInFuture, countDownInterval);
        this.task = task;
        this.prefs = prefs;
        this.application = application;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        prefs.put("getfulldata", true);
        ApiConfig.getInstance().setDomain(prefs.getDomain());
        application.notifyDataReady();
    }
}
