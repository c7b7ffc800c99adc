/*
 * Handles picking an autocomplete suggestion: records it as the adapter's last search, fills the
 * input with the cursor at the end, and restarts the search from page 0.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;
import android.widget.AdapterView;

import com.veldavia.veryfunny.ringtone.adapter.SearchAutoCompleteAdapter;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

class SearchItemClickListener
		implements AdapterView.OnItemClickListener {
	final SearchActivity activity;

	SearchItemClickListener(SearchActivity pActivity) {
		activity = pActivity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Ringtone item = (Ringtone) parent.getItemAtPosition(pos);
		((SearchAutoCompleteAdapter) parent.getAdapter()).setLastKeySearch(item.name());
		activity.searchInput.setText(item.name());
		activity.searchInput.setSelection(item.name().length());
		// A name starting with # is kept as pendingRingtone; any other pick clears it.
		if (item.name().startsWith("#")) activity.pendingRingtone = item;
		else activity.pendingRingtone = null;
		activity.page = 0;
		activity.search(item.name());
	}
}
