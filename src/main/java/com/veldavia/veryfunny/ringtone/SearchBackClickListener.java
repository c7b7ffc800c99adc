/*
 * Routes a click on the search screen's back control to the activity's back handling.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;

class SearchBackClickListener
		implements View.OnClickListener {
	final SearchActivity activity;

	SearchBackClickListener(SearchActivity pActivity) {
		activity = pActivity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
