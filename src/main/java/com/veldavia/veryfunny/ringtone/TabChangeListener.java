package com.veldavia.veryfunny.ringtone;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.veldavia.veryfunny.ringtone.model.ModelChangeTab;

import event.bus.core.EventDispatcher;

class TabChangeListener implements TabLayout.c_2 {
    final MainActivity activity;

    TabChangeListener(MainActivity owner) {
        activity = owner;
    }

    @Override
    public void a(TabLayout.f_2 tab) {
        //Send event to refresh Main Tab
        if (tab.c() == 0) {
            // Only the first tab triggers a refresh_home broadcast.
            Intent intent = new Intent("refresh_home");
            activity.sendBroadcast(intent);
        }
    }

    @Override
    public void b(TabLayout.f_2 tab) {

        // Every tab posts its position on the event bus under the changtab tag.
        EventDispatcher.getInstance().post(new ModelChangeTab("changtab").position(tab.c()));
    }

    @Override
    public void c(TabLayout.f_2 tab) {

    }
}
