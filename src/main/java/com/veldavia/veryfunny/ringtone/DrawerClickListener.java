package com.veldavia.veryfunny.ringtone;

import android.view.View;

/**
 * Click handler for the drawer button; it does nothing while the activity's drawerLayout is null.
 */
class DrawerClickListener implements View.OnClickListener {
    final MainActivity activity;

    DrawerClickListener(MainActivity owner) {
        activity = owner;
    }

    @Override
    public void onClick(View view) {
        // 8388611 is Gravity.START
        if (activity.drawerLayout != null) {
            activity.drawerLayout.openDrawer(8388611);
        }
    }
}
