/*
 * Maps player events to DetailActivity's UI. Progress shows before an online ringtone plays and
 * hides on play, error or stop; the play animation starts on play and stops on pause, error or
 * stop. On play it also attaches the time and status views, resets the duration and queues the
 * timer task.
 */
package com.veldavia.veryfunny.ringtone;

import com.veldavia.veryfunny.ringtone.model.Ringtone;

class PlaybackListener implements RingtonePlayer.PlayerListener {

    final DetailActivity activity;

    PlaybackListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBeforePlay(Ringtone ringtone) {
        if (ringtone.isOnline())
            activity.showProgress();
    }

    @Override
    public void onError(Ringtone ringtone) {
        activity.hideProgress();
        activity.stopPlayAnimation();
    }

    @Override
    public void onPause(Ringtone ringtone) {
        activity.stopPlayAnimation();
    }

    @Override
    public void onPlay(Ringtone ringtone) {
        activity.hideProgress();
        activity.ringtonePlayer.attachViews(activity.timeProgress, activity.playingStatusIcon);
        activity.startPlayAnimation();
        activity.duration = 0;
        if (activity.handler != null){
            try {
                // The timer task runs once right away and again after 500 ms.
                activity.handler.post(activity.timerTask);
                activity.handler.postDelayed(activity.timerTask, 500);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onStop(Ringtone ringtone) {
        activity.hideProgress();
        activity.stopPlayAnimation();
    }
}
