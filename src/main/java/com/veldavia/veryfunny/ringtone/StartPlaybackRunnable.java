/*
 * Starts the shared media player, then copies its duration to the player and the current ringtone,
 * clears the loading flag and refreshes the UI.
 */
package com.veldavia.veryfunny.ringtone;

class StartPlaybackRunnable implements Runnable {

    final RingtonePlayer player;

    StartPlaybackRunnable(RingtonePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        RingtonePlayer.getInstance().mediaPlayer.start();
        player.duration = player.mediaPlayer.getDuration();
        player.currentRingtone.setLoading(false).setDuration(player.duration);
        player.updateUi();
    }
}
