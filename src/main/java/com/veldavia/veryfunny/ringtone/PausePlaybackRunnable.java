/*
 * Pauses the shared player's media only while it plays, clearing its started flag before pausing.
 */
package com.veldavia.veryfunny.ringtone;

class PausePlaybackRunnable implements Runnable {

    final RingtonePlayer player;

    PausePlaybackRunnable(RingtonePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        if (player.isPlaying()) {
            player.started = false;
            player.mediaPlayer.pause();
        }
    }
}
