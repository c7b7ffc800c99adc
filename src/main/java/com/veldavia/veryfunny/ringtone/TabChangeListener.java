/*
 * Tab listener for the main screen. Selecting any tab posts a tab-change event with its position
 * on the default EventBus. Reselecting the first tab broadcasts refresh_home.
 */
package com.veldavia.veryfunny.ringtone;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.veldavia.veryfunny.ringtone.model.ModelChangeTab;

import org.greenrobot.eventbus.EventBus;

class TabChangeListener implements TabLayout.OnTabSelectedListener {
    final MainActivity activity;

    TabChangeListener(MainActivity owner) {
        activity = owner;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        //Send event to refresh Main Tab
        if (tab.getPosition() == 0) {
            // Only position 0 triggers a refresh, so reselecting other tabs does nothing.
            Intent intent = new Intent("refresh_home");
            activity.sendBroadcast(intent);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // Subscribers get the event name "changtab" together with the new tab index.
        EventBus.getDefault().post(new ModelChangeTab("changtab").position(tab.getPosition()));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }
}
