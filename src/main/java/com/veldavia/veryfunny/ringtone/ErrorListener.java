/*
 * Handles MediaPlayer errors raised while a ringtone prepared by a PreparePlayerTask is loading or
 * playing. It first cancels the prepare timeout, then either lets the old-API offline check report
 * the error or asks the player for a fresh source.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.Activity;
import android.media.MediaPlayer;

import com.veldavia.veryfunny.ringtone.model.Ringtone;

class ErrorListener implements MediaPlayer.OnErrorListener {
    final RingtonePlayer.PreparePlayerTask prepareTask;
    final RingtonePlayer ringtonePlayer;
    final Activity activity;
    final Ringtone ringtone;

    ErrorListener(RingtonePlayer.PreparePlayerTask task, RingtonePlayer player,
                  Activity activity, Ringtone ringtone) {
        this.prepareTask = task;
        this.ringtonePlayer = player;
        this.activity = activity;
        this.ringtone = ringtone;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        RingtonePlayer.PlayerCountDownTimer.cancelTimer();
        if (ringtonePlayer.isPlaying()
                && !prepareTask.handleOnlineFallback(activity, ringtonePlayer, ringtone)) {
            RingtonePlayer.refreshSource();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
