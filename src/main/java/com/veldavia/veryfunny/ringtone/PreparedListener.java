/*
 * Starts playback once the MediaPlayer has prepared the ringtone, after cancelling the prepare
 * timeout. Playback starts only if the player is still active and the old-API offline check did
 * not already report an error for an online ringtone.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.Activity;
import android.media.MediaPlayer;

import com.veldavia.veryfunny.ringtone.model.Ringtone;

class PreparedListener implements MediaPlayer.OnPreparedListener {
    final RingtonePlayer.PreparePlayerTask prepareTask;
    final RingtonePlayer ringtonePlayer;
    final Activity activity;
    final Ringtone ringtone;

    PreparedListener(RingtonePlayer.PreparePlayerTask task, RingtonePlayer player,
                     Activity activity, Ringtone ringtone) {
        this.prepareTask = task;
        this.ringtonePlayer = player;
        this.activity = activity;
        this.ringtone = ringtone;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        RingtonePlayer.PlayerCountDownTimer.cancelTimer();
        if (ringtonePlayer.active
                && !prepareTask.handleOnlineFallback(activity, ringtonePlayer, ringtone)) {
            ringtonePlayer.startPlayback();
        }
    }
}
