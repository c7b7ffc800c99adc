/*
 * Runnable that passes one playback state of a RingtonePlayer to that player's listener, mapping
 * BEFORE_PLAY, PLAY, PAUSE, NORMAL and ERROR to onBeforePlay, onPlay, onPause, onStop and onError.
 */
package com.veldavia.veryfunny.ringtone;

import com.veldavia.veryfunny.ringtone.model.Ringtone;

class NotifyListenerTask implements Runnable {
    final Ringtone ringtone;
    final RingtonePlayer.PlayState event;
    final RingtonePlayer owner;

    NotifyListenerTask(RingtonePlayer owner, RingtonePlayer.PlayState event, Ringtone ringtone) {
        this.owner = owner;
        this.event = event;
        this.ringtone = ringtone;
    }

    @Override
    public void run() {
        try {
            // The listener is read when the task runs, so one cleared before then gets nothing;
            // any other state calls nothing, and a listener exception is printed, not thrown.
            if (owner.listener != null) {
                if (event == RingtonePlayer.PlayState.BEFORE_PLAY)
                    owner.listener.onBeforePlay(ringtone);

                if (event == RingtonePlayer.PlayState.PLAY)
                    owner.listener.onPlay(ringtone);

                if (event == RingtonePlayer.PlayState.PAUSE)
                    owner.listener.onPause(ringtone);

                if (event == RingtonePlayer.PlayState.NORMAL)
                    owner.listener.onStop(ringtone);

                if (event == RingtonePlayer.PlayState.ERROR)
                    owner.listener.onError(ringtone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
