/*
 * Click handler that shows DetailActivity's progress indicator first, then runs its back
 * navigation.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;

class BackButtonListener implements View.OnClickListener {

    final DetailActivity activity;

    BackButtonListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        activity.showProgress();
        activity.onBackPressed();
    }
}
