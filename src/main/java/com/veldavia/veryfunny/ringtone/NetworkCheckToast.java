/*
 * Shows a long toast with the checking-network message through the application context;
 * FailureTracker posts it to the main looper, and run does not use the tracker field.
 */
package com.veldavia.veryfunny.ringtone;

import android.widget.Toast;

import com.bluesky.veryfunny.ringtone.R;

class NetworkCheckToast implements Runnable {
    final RemoteLoader.FailureTracker tracker;

    NetworkCheckToast(RemoteLoader.FailureTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        Toast.makeText(MainApplication.getInstance().getApplicationContext(),
                R.string.msg_toast_checking_network, Toast.LENGTH_LONG)
                .show();
    }
}
