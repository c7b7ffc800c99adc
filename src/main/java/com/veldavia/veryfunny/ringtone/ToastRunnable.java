/*
 * Runnable that shows a toast with a fixed message resource and duration using the activity's
 * application context. Any failure is logged instead of thrown.
 */
package com.veldavia.veryfunny.ringtone;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final MainActivity activity;
    final int messageRes, duration;

    ToastRunnable(MainActivity owner, int messageRes, int duration) {
        this.activity = owner;
        this.messageRes = messageRes;
        this.duration = duration;
    }

    @Override
    public void run() {

        try {
            // The application context lets the toast display even if the activity is finishing.
            Toast.makeText(activity.getApplicationContext(), messageRes, duration).show();
        } catch (Exception e) {
            RingtoneUtils.logError(e, ToastRunnable.class.getSimpleName() + ".showToast() had an error");
        }
    }
}
