/*
 * Reacts to UpdateFavorite and UpdateDownload events. It copies the favorite flag, online flag and
 * file from the event's ringtone onto the item at the adapter's last clicked position, then
 * refreshes that row if the position is still within the list.
 */
package com.veldavia.veryfunny.ringtone;

import com.veldavia.veryfunny.ringtone.model.Ringtone;

class RingtoneUpdateListener
		implements EventCallback<Ringtone> {
	final SearchActivity activity;

	RingtoneUpdateListener(SearchActivity pActivity) {
		activity = pActivity;
	}

	@Override
	public void onEvent(Event<Ringtone> event) {
		// Skips when there is no adapter, no click target (negative position), or a key other than
		// the two update events.
		if ((activity.ringtoneAdapter == null)
				|| (activity.ringtoneAdapter.positionClickTarget < 0)
				|| !event.getKey().equals("UpdateFavorite") && !event.getKey().equals("UpdateDownload"))
			return;
		Ringtone ringtone = event.getValue();
		Ringtone selected = (Ringtone) activity.ringtoneAdapter.getItem(
				activity.ringtoneAdapter.positionClickTarget);
		if (selected != null)
			selected.favorite(ringtone.favorite()).setFile(ringtone.getFile());
		if (selected != null)
			selected.isOnline(ringtone.isOnline()).setFile(ringtone.getFile());
		if (activity.resultsList.getAdapter().getItemCount() >
				activity.ringtoneAdapter.positionClickTarget)
			activity.resultsList.getAdapter().notifyItemChanged(
					activity.ringtoneAdapter.positionClickTarget);
	}
}
