/*
 * Autocomplete text field that debounces filtering. Each filtering request shows the loading
 * indicator and replaces any pending delayed message, so only text left unchanged for the delay
 * (750 ms by default) is filtered. onFilterComplete then hides the indicator again. Key presses
 * are also forwarded, with the current text, to an optional listener.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.bluesky.veryfunny.ringtone.R;

public class SearchAutoCompleteTextView extends AppCompatAutoCompleteTextView {

  /**
   * Message code that lets removeMessages drop only pending filter requests.
   */
  private final static int MESSAGE_TEXT_CHANGED = 101220;

  private final Handler handler = new SearchTextHandler(this);

  private int autoCompleteDelay = 750;

  private ProgressBar progressBar;
  private EventCallback<KeyEvent> eventListener = null;

  public SearchAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setDropDownBackgroundResource(R.drawable.main_bg);
  }

  @Override
  public void onFilterComplete(int count) {
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
    super.onFilterComplete(count);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (eventListener != null) {
      // Reads the text before super.onKeyDown handles the key.
      Event<KeyEvent> keyEvent = new Event<>(getText().toString(), event);
      eventListener.onEvent(keyEvent);
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void performFiltering(CharSequence text, int keyCode) {
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }
    // Typing a, b and c within 750 ms posts three messages, each removing the one before, so only
    // abc is filtered.
    handler.removeMessages(MESSAGE_TEXT_CHANGED);
    handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), autoCompleteDelay);
  }

  // Runs the real filtering once the delayed message arrives
  void runFiltering(CharSequence text, int keyCode) {
    super.performFiltering(text, keyCode);
  }

  /**
   * Delay in milliseconds; it applies to messages posted after the change.
   */
  public void setAutoCompleteDelay(int autoCompleteDelay) {
    this.autoCompleteDelay = autoCompleteDelay;
  }

  public void setEventListener(EventCallback<KeyEvent> eventListener) {
    this.eventListener = eventListener;
  }

  public void setLoadingIndicator(ProgressBar progressBar) {
    this.progressBar = progressBar;
  }
}
