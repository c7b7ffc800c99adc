/*
 * Text view that sets its typeface to RingtoneUtils' bold face when built. The one-argument
 * constructor routes through the two-argument one, so both apply it.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextViewBold extends AppCompatTextView {

  public MyTextViewBold(Context context) {
    this(context, null);
  }

  public MyTextViewBold(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyFont(context);
  }

  private void applyFont(Context context) {
    setTypeface(RingtoneUtils.getBoldTypeface(context));
  }
}
