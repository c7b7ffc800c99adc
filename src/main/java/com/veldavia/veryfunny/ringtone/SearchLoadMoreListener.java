/*
 * Loads more results by searching again with the current input text, leaving the activity's page
 * value as it is.
 */
package com.veldavia.veryfunny.ringtone;

import com.veldavia.veryfunny.ringtone.adapter.ListRingtoneAdapter;

class SearchLoadMoreListener
        implements ListRingtoneAdapter.OnLoadMoreListener
{
    final SearchActivity activity;

    SearchLoadMoreListener(SearchActivity pActivity)
    {
        activity = pActivity;
    }

    @Override
    public void onLoadMore()
    {
        activity.search(activity.searchInput.getText().toString());
    }
}
