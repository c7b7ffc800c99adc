/*
 * Runnable that shows the owner's progress bar, if one is set, and then has the owner schedule
 * progress updates; exceptions are printed.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;

class ShowProgressTask implements Runnable {
    final RingtonePlayer owner;

    ShowProgressTask(RingtonePlayer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (owner.progressBar != null) {
                owner.progressBar.setVisibility(View.VISIBLE);
                owner.scheduleProgressUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
