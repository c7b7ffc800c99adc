/*
 * Runnable that resets the given progress bar to zero and hides it with View.GONE, so the bar also
 * gives up its layout space.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;
import android.widget.ProgressBar;

class HideProgressTask implements Runnable {
    final RingtonePlayer owner;
    final ProgressBar progressBar;

    HideProgressTask(RingtonePlayer owner, ProgressBar progressBar) {
        this.owner = owner;
        this.progressBar = progressBar;
    }

    @Override
    public void run() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }
}
