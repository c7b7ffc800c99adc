/*
 * Handler bound to its creating thread's looper that runs filtering on the view, passing each
 * message's obj as text and arg1 unchanged.
 */
package com.veldavia.veryfunny.ringtone;

import android.os.Handler;
import android.os.Message;

class SearchTextHandler
		extends Handler {
	final SearchAutoCompleteTextView view;

	SearchTextHandler(SearchAutoCompleteTextView searchAutoCompleteTextView) {
		super();
		view = searchAutoCompleteTextView;
	}

	@Override
	public void handleMessage(Message m) {
		view.runFiltering((CharSequence) m.obj, m.arg1);
	}
}
