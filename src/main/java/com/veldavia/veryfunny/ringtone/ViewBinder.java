/*
 * Declares one callback through which an implementer attaches its listeners to a given view.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.View;

public interface ViewBinder {
    void setListener(View view);
}
