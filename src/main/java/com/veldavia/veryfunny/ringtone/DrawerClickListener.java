/*
 * Click handler that opens the owning activity's navigation drawer from the start edge, and does
 * nothing while the drawer layout is null.
 */
package com.veldavia.veryfunny.ringtone;

import android.view.Gravity;
import android.view.View;

class DrawerClickListener implements View.OnClickListener {
    final MainActivity activity;

    DrawerClickListener(MainActivity owner) {
        activity = owner;
    }

    @Override
    public void onClick(View view) {
        if (activity.drawerLayout != null) {
            activity.drawerLayout.openDrawer(Gravity.START);
        }
    }
}
