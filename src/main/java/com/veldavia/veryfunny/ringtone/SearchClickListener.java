/*
 * Click handler that stops any ringtone playback and opens the search screen with custom enter and
 * exit animations.
 */
package com.veldavia.veryfunny.ringtone;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bluesky.veryfunny.ringtone.R;

class SearchClickListener implements View.OnClickListener {
    final MainActivity activity;

    SearchClickListener(MainActivity owner) {
        activity = owner;
    }

    @Override
    public void onClick(View view) {
        //Show page searching
        RingtonePlayer.getInstance().stop();
        Intent intent = new Intent(activity, SearchActivity.class);
        // The show_search and hide_search animations replace the default activity transition.
        Bundle bundle = ActivityOptions.makeCustomAnimation(activity, R.anim.show_search, R.anim.hide_search).toBundle();
        activity.startActivity(intent, bundle);
    }
}
