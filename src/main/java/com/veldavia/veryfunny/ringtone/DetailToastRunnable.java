/*
 * Shows a toast of a string resource for a given duration when run; run has to happen on a thread
 * with a Looper, since Toast needs one.
 */
package com.veldavia.veryfunny.ringtone;

import android.widget.Toast;

class DetailToastRunnable implements Runnable {

    final DetailActivity activity;
    final int messageResId;
    final int duration;

    DetailToastRunnable(DetailActivity activity, int messageResId, int duration) {
        this.activity = activity;
        this.messageResId = messageResId;
        this.duration = duration;
    }

    @Override
    public void run() {
        // The toast uses the application context rather than the activity itself.
        Toast.makeText(activity.getApplicationContext(), messageResId, duration).show();
    }

}
