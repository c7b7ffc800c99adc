package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * Applies RingtoneUtils' bold typeface on construction; the one-argument constructor passes null
 * attrs.
 */
public class MyTextViewBold extends androidx.appcompat.widget.AppCompatTextView {

  public MyTextViewBold(Context context) {
    this(context, null);
  }

  public MyTextViewBold(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyFont(context);
  }

  private void applyFont(Context context) {
    final Typeface tf = RingtoneUtils.getBoldTypeface(context);
    setTypeface(tf);
  }
}
