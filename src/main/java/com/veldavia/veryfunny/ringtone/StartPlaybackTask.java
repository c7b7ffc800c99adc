/*
 * Starts the owner's media player, marks it started and records its duration, then calls play and
 * refreshes the UI, in that order.
 */
package com.veldavia.veryfunny.ringtone;

class StartPlaybackTask implements Runnable {
    final RingtonePlayer owner;

    StartPlaybackTask(RingtonePlayer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.mediaPlayer.start();
        owner.started  = true;
        owner.duration = owner.mediaPlayer.getDuration();

        owner.play();
        owner.updateUi();
    }
}
