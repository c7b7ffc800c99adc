/*
 * Handles a set-ringtone button. The view's tag picks the MediaType, defaulting to RINGTONE.
 * Missing ringtone data only logs an event, FAVORITE calls updateFavorite, and an online ringtone
 * without network shows a toast. Otherwise playback is paused before the type is handed to
 * DetailActivity.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;

import com.bluesky.veryfunny.ringtone.R;

class SetRingtoneClickListener implements View.OnClickListener {

    final DetailActivity activity;

    SetRingtoneClickListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MediaType type = (MediaType) v.getTag();
        if (type == null) type = MediaType.RINGTONE;
        if (activity.ringtoneData == null) {
            AnalyticsTracker.getInstance().logEvent("SetRingtoneError", 1);
            return;
        }

        // FAVORITE returns before the network check, so it works offline.
        if (type == MediaType.FAVORITE) {
            activity.updateFavorite();
            return;
        }

        if (activity.ringtoneData.isOnline() && !NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            activity.showMessageRes(R.string.msg_toast_connect_network);
            return;
        }
        if (RingtonePlayer.getInstance().isPlaying()) {
            RingtonePlayer.getInstance().pause();
        }
        DetailActivity.pendingType = type;
        // pendingType is stored first. With adShown set, the user is asked before the confirmation.
        if (activity.adShown)
            activity.showRingtoneQuestion();
        else
            activity.onTypeSelected(type);
    }
}
