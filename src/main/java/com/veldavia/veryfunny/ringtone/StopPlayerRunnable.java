/*
 * Stops and resets the player's MediaPlayer, logging any exception, such as one from an invalid
 * player state, rather than throwing it.
 */
package com.veldavia.veryfunny.ringtone;

class StopPlayerRunnable implements Runnable {

    final RingtonePlayer player;

    StopPlayerRunnable(RingtonePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        try {
            player.mediaPlayer.stop();
            player.mediaPlayer.reset();
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }
}
