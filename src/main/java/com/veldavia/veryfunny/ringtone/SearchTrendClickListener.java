/*
 * Handles taps in the trend list. It fills the search input, records the tapped view's tag as the
 * last search, hides the keyboard and starts a search from page 0 with that tag.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;

import com.veldavia.veryfunny.ringtone.adapter.ListProclivityAdapter;
import com.veldavia.veryfunny.ringtone.adapter.SearchAutoCompleteAdapter;
import com.veldavia.veryfunny.ringtone.model.Collection;

class SearchTrendClickListener
		implements ListProclivityAdapter.ClickItemListProclivity {
	final SearchActivity.SuggestionsTask suggestionsTask;
	final SearchActivity activity;

	SearchTrendClickListener(SearchActivity.SuggestionsTask pSuggestionsTask, SearchActivity activity) {
		suggestionsTask = pSuggestionsTask;
		this.activity = activity;
	}

	@Override
	public void onItemClick(int position, View v) {
		try {
			//map the item to its key
			String[] trends = new String[]{"search_trends", "#" + RingtoneUtils.sortNew, "#" + RingtoneUtils.sortTopDown, "#" + RingtoneUtils.sortDownWorldwide};
			String key = (String) v.getTag();
			//set key to search
			if (position < trends.length) {
				Collection collection = activity.findCollection(trends[position]);
				if (collection == null)
					activity.searchInput.setText(trends[position]);
				else activity.searchInput.setText("#" + collection.getName());
			}
			else activity.searchInput.setText(key);
			((SearchAutoCompleteAdapter) activity.searchInput.getAdapter()).setLastKeySearch(key);
			activity.toggleKeyboard(View.GONE);
			activity.page = 0;
			activity.search(key);
		}
		catch (Exception ex) {
			RingtoneUtils.logError(ex);
		}
	}
}
