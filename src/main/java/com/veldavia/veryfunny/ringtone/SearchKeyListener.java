/*
 * Starts a fresh search from page 0 with the event key when an editor action or Enter arrives,
 * then closes the suggestion dropdown.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

class SearchKeyListener
        implements EventCallback<KeyEvent>
{
    final SearchActivity activity;

    SearchKeyListener(SearchActivity pActivity)
    {
        activity = pActivity;
    }

    @Override
    public void onEvent(Event<KeyEvent> pEvent)
    {
        KeyEvent event = pEvent.getValue();
        int actionId = event.getAction();

        String key = pEvent.getKey();
        int keyCode = event.getKeyCode();
        // Delete also triggers, but only when the key text has at most one character; it then
        // searches with an empty string, so deleting from 'a' runs search("").
        if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                (actionId == EditorInfo.IME_ACTION_DONE) ||
                (actionId == EditorInfo.IME_ACTION_GO) ||
                (keyCode == KeyEvent.KEYCODE_ENTER) ||
                ((keyCode == KeyEvent.KEYCODE_DEL) && (key.length() <= 1)))
        {
            if (keyCode == KeyEvent.KEYCODE_DEL)
            {
                key="";
            }
            activity.page = 0;
            activity.search(key);
            activity.searchInput.dismissDropDown();
        }
    }
}
