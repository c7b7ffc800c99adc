/*
 * Nested scroll view whose scrolling can be turned off at runtime. While the flag is false, both
 * touch handlers return false without calling the parent, so drags are neither intercepted nor
 * consumed and go to the child views.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class MyNestedScrollView extends NestedScrollView {
    /**
     * Starts true, so the view behaves like a plain NestedScrollView until
     * setScrollingEnabled(false) is called.
     */
    private boolean scrollingEnabled = true;

    public MyNestedScrollView(Context context) {
        super(context);
    }

    public MyNestedScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyNestedScrollView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }


    @Override
    public boolean performClick() {

        return super.performClick();
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }
}
