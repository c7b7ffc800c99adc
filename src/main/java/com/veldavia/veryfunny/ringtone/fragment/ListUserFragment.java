/*
 * Shows the user's own ringtone lists, either favorites or downloaded (cached) ringtones, in one
 * RecyclerView, depending on the inherited tab value. processCreateView sets up the view, loads
 * the matching list and registers a receiver for "UpdateListView" broadcasts. onResume and that
 * receiver reload the same list, and onDestroy unregisters the receiver. Each list keeps its own
 * adapter, created on first load and fed new data later, and both adapters report "UpdateDownload"
 * or "UpdateFavorite" events back to the shared listener. A ModelChangeTab event on the event bus
 * stops any active playback and redraws the current rows.
 */
package com.veldavia.veryfunny.ringtone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bluesky.veryfunny.ringtone.R;
import com.veldavia.veryfunny.ringtone.Event;
import com.veldavia.veryfunny.ringtone.EventCallback;
import com.veldavia.veryfunny.ringtone.RingtoneUtils;
import com.veldavia.veryfunny.ringtone.RingtonePlayer;

import org.greenrobot.eventbus.Subscribe;
import com.veldavia.veryfunny.ringtone.adapter.ListRingtoneAdapter;
import com.veldavia.veryfunny.ringtone.model.ModelChangeTab;
import com.veldavia.veryfunny.ringtone.model.Ringtone;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListUserFragment extends AdsBaseFragment {
    private RecyclerView lvRingtone;
    private ListRingtoneAdapter adapterListDownload;
    private ListRingtoneAdapter adapterListFavorite;
    /**
     * Passed to each adapter this fragment creates, so row changes in either list refresh
     * whichever adapter the RecyclerView holds at that moment. Events with any other key are
     * ignored.
     */
    public EventCallback<Ringtone> listener = new EventCallback<Ringtone>() {
        @Override
        public void onEvent(Event<Ringtone> event) {
            if (event.getKey().equals("UpdateDownload") || event.getKey().equals("UpdateFavorite")) {
                ((ListRingtoneAdapter) lvRingtone.getAdapter()).ringNotifyDataSetChanged();
            }
        }
    };

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_base_fragment_view, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in processCreateView; failures such as the receiver
        // not being registered are logged, not thrown.
        unregisterReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Subscribe
    public void onEvent(ModelChangeTab modelChangeTab) {
        try {
            RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
            // Playback is stopped before the redraw so no row is left showing a playing state when
            // the tab changes.
            if (ringtonePlayer.isActive()) {
                ringtonePlayer.stop();
            }
            ((ListRingtoneAdapter) lvRingtone.getAdapter()).ringNotifyDataSetChanged();
            lvRingtone.scheduleLayoutAnimation();
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so downloads or favorites changed on other screens show up; a tab
        // that is neither FAVORITE nor DOWNLOAD loads nothing.
        if (this.tab == RingtoneUtils.ListKind.FAVORITE) {
            showListFavorite();
        } else if (this.tab == RingtoneUtils.ListKind.DOWNLOAD) {
            showListDownload();
        }
    }

    @Override
    protected void processCreateView(View view) {
        lvRingtone = view.findViewById(R.id.lv_ringtone);
        lvRingtone.setLayoutManager(new LinearLayoutManager(getContext()));
        showOrHideCollection(false);
        if (this.tab == RingtoneUtils.ListKind.FAVORITE) {
            showListFavorite();
        } else if (this.tab == RingtoneUtils.ListKind.DOWNLOAD) {
            showListDownload();
        }
        // Stays registered until onDestroy, which outlives onDestroyView, so a broadcast can
        // arrive after the view is gone.
        getContext().registerReceiver(update, new IntentFilter("UpdateListView"));
    }

    /**
     * Reloads the list for the current tab on each "UpdateListView" broadcast, using the same
     * branches as onResume.
     */
    private BroadcastReceiver update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ListUserFragment.this.tab == RingtoneUtils.ListKind.FAVORITE) {
                showListFavorite();
            } else if (ListUserFragment.this.tab == RingtoneUtils.ListKind.DOWNLOAD) {
                showListDownload();
            }
        }
    };

    private void showListDownload() {
        List<Ringtone> cacheRingtones = RingtoneUtils.getCachedRingtones();
        // The first call creates the adapter and hooks up the listener; later calls only swap its
        // data, so the listener is added just once per adapter.
        if (adapterListDownload == null) {
            adapterListDownload = new ListRingtoneAdapter(getBaseActivity(), cacheRingtones, lvRingtone);
            adapterListDownload.addUpdateEventListener(listener);
        } else {
            adapterListDownload.setDataChange(cacheRingtones);
        }
        // The animator and adapter are set again on every load, since the other list may have
        // replaced this adapter in the shared RecyclerView.
        lvRingtone.setItemAnimator(new DefaultItemAnimator());
        lvRingtone.setAdapter(adapterListDownload);
    }

    private void showListFavorite() {
        List<Ringtone> favoriteRingtones = RingtoneUtils.getFavorites(getContext());

        // Links the favorites to files stored on the device before sorting, because sorting reads
        // each ringtone's online flag, which setFile clears.
        RingtoneUtils.attachLocalFiles(favoriteRingtones);

        // Offline (downloaded) ringtones first
        Collections.sort(favoriteRingtones, new Comparator<Ringtone>() {
            @Override
            public int compare(Ringtone first, Ringtone second) {
                // Boolean.compareTo orders false before true, so ringtones with online false come
                // first. Collections.sort is stable, so the original order is kept inside each
                // group.
                return first.isOnline().compareTo(second.isOnline());
            }
        });

        if (adapterListFavorite == null) {
            adapterListFavorite = new ListRingtoneAdapter(getBaseActivity(), favoriteRingtones, lvRingtone);
            adapterListFavorite.addUpdateEventListener(listener);
        } else {
            adapterListFavorite.setDataChange(favoriteRingtones);
        }
        lvRingtone.setItemAnimator(new DefaultItemAnimator());
        lvRingtone.setAdapter(adapterListFavorite);
    }

    /**
     * Catches and logs every exception, so a missing registration or a missing context never ends
     * onDestroy with an error.
     */
    private void unregisterReceiver() {
        try {
            getContext().unregisterReceiver(update);
        } catch (Exception e) {
            RingtoneUtils.logError(e);
        }
    }
}
