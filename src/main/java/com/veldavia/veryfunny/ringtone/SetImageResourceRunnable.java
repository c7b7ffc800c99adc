/*
 * Holds an ImageView and a drawable resource id and applies the image when run, so the update can
 * be posted to a handler or the UI thread.
 */
package com.veldavia.veryfunny.ringtone;

import android.widget.ImageView;

class SetImageResourceRunnable implements Runnable {

    final RingtonePlayer player;
    final ImageView imageView;
    final int imageResId;

    SetImageResourceRunnable(RingtonePlayer player, ImageView imageView, int imageResId) {
        this.player = player;
        this.imageView = imageView;
        this.imageResId = imageResId;
    }

    @Override
    public void run() {
        this.imageView.setImageResource(this.imageResId);
    }
}
