/*
 * When media playback ends, stops the player, then sets its play state to NORMAL through
 * notifyState.
 */
package com.veldavia.veryfunny.ringtone;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    final RingtonePlayer player;

    PlaybackCompletionListener(RingtonePlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        player.stop();
        player.notifyState(RingtonePlayer.PlayState.NORMAL);
    }
}
